/*
 * Shows one paged news list in a pull-to-refresh view for a plugin page. When the activity is
 * created, it first shows any cached first page, keyed by an MD5 of the page's entry URI, and then
 * asks the network for page 1. Pulling down reloads page 1, and pulling up asks for the next page
 * while currentPage is below pageCount. Every response that is bound goes through DataBind, which
 * stores the API URIs the server returns, replaces or appends rows, and ends the refresh
 * indicator. Row taps open the details screen, and thumb taps post a vote and update that row.
 */
package com.mellatra.plugin.news;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;
import com.mellatra.core.Config;
import com.mellatra.core.activity.BaseFragment;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.service.CacheService;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.MD5Utils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.plugin.domain.News;
import com.mellatra.plugin.domain.PageItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ListFragment extends BaseFragment implements AdapterView.OnItemClickListener,
		View.OnClickListener {
	/**
	 * Static, so each setPageinfo call changes the log tag shared by every instance of this class.
	 */
	private static String tag = ListFragment.class.getSimpleName();
	private PageItem pageinfo;
	private Context context;
	private CacheService cache;
	/**
	 * Set by onPause and cleared by onResume; getItems sends nothing while it is true.
	 */
	private boolean pause;
	/**
	 * Cache key for the first-page body, built in onCreate from the entry URI.
	 */
	private String hash;
	/**
	 * currentPage is the last page that loaded successfully, and pageCount is the total from the
	 * latest bound response. Both start at 1, so pulling up fetches nothing until a response
	 * reports more pages.
	 */
	private int currentPage = 1, pageCount = 1;
	private Handler handler = new Handler();
	private Adapter adapter;
	private ViewHolder holder;
	private HttpUtils httpUtils;
	private Type listType;
	/**
	 * Filled from each bound response; they stay null until the first bind, so a vote before then
	 * shows the wait message.
	 */
	private String entry, commentEntry, badapi, goodapi;
	private String pluginPackageName;

	/**
	 * pageinfo must be set before onCreate runs, because onCreate calls getEntry() to build the
	 * cache key.
	 */
	public static ListFragment newInstance(String pname, PageItem item) {
		Log.d(tag, "newInstance");
		ListFragment fragment = new ListFragment();
		fragment.setPageinfo(item);
		fragment.setPluginPackageName(pname);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");
		// Restores the two values newInstance set, using the keys written in onSaveInstanceState.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("PageItem")) {
				setPageinfo((PageItem) savedInstanceState
						.getSerializable("PageItem"));
			}
			if (savedInstanceState.containsKey("pluginPackageName")) {
				setPluginPackageName(savedInstanceState
						.getString("pluginPackageName"));
			}
		}
		context = getActivity();
		cache = CacheServiceImpl.getInstance(context);
		adapter = new Adapter(context);
		httpUtils = HttpUtils.getInstance(context);
		listType = new TypeToken<List<News>>() {
		}.getType();
		// One key per entry URI, so each page keeps its own cached first page.
		hash = MD5Utils.MD5String(getEntry());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(tag, "onSaveInstanceState");
		outState.putSerializable("PageItem", getPageinfo());
		outState.putString("pluginPackageName", getPluginPackageName());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		View view = inflater
				.inflate(R.layout.fragment_list, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
		// Only while no later page has loaded, the cached first page, if there is one, is bound
		// before the network replies. Read or parse errors are only printed.
		if (currentPage == 1) {// 载入数据
			try {
				String cached = cache.getData(hash);
				if (!TextUtils.isEmpty(cached)) {
					DataBind(new Response(cached));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Fetches page 1 after 100 ms; a successful reply replaces the cached rows, because page 1
		// takes the setData path.
		handler.postDelayed(new Runnable() {
			public void run() {
				getItems(1);
			}
		}, 100);
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(tag, "onPause");
		setPause(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
		setPause(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag, "onDestroy");
	}

	/**
	 * Ends the pull indicator 200 ms later; it is called on success, failure and non-200 replies.
	 */
	private void onRefreshComplete() {
		handler.postDelayed(new Runnable() {
			public void run() {
				holder.pullToRefreshListView1.onRefreshComplete();
			}
		}, 200);
	}

	public PageItem getPageinfo() {
		return pageinfo;
	}

	public void setPageinfo(PageItem item) {
		this.pageinfo = item;
		// Adds the page id to the tag, so log lines name their page.
		tag = ListFragment.class.getSimpleName() + "_" + item.getId();// id也设置为tag
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}

	public String getEntry() {
		return pageinfo.getEntry();
	}

	public void getItems(final int page) {
		Log.d(tag, "getItems=" + page);
		if (isPause()) {
			Log.d(tag, "isPause");
			return;
		}
		RequestParams data = new RequestParams();
		// Ten items are requested per page.
		data.put("pagesize", 10);
		data.put("page", page);
		httpUtils.get(new Api("GET", getEntry()), data,
				new ResponseHandler() {
					public void onStart() {
						Log.d(tag, "onStart");
					}

					public void onNext(Next next) {
					}

					public void onSuccess(Response response, String responseBody) {
						try {
							if (response.getCode() == 200) {
								DataBind(response);
								// currentPage advances only on success. If a request for page 3
								// fails, currentPage stays 2 and the next pull-up asks for page 3
								// again.
								currentPage = page;
								// Only first-page bodies are cached, under the hash from onCreate.
								if (page == 1) { // 缓存数据
									cache.insert(hash, responseBody);
								}
							} else {
								// A non-200 code leaves the rows unchanged and only stops the
								// indicator.
								onRefreshComplete();
							}
						} catch (Exception e) {
							e.printStackTrace();
							onRefreshComplete();
						}

					}

					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						Log.d(tag, "onFailure");
						onRefreshComplete();
					}
				});
	}

	/**
	 * Used for both cached and live bodies. It branches on the page number in the response, not
	 * the page that was asked for: page 1 replaces the rows, and any other page appends. For
	 * example, after pages 1 and 2 there are 20 rows; a pull-down that returns page 1 leaves 10.
	 */
	private void DataBind(Response response) {
		commentEntry = response.getApiUri("commentEntry");
		entry = response.getApiUri("entry");
		setBadapi(response.getApiUri("badapi"));
		setGoodapi(response.getApiUri("goodapi"));

		List<News> list = JsonUtils.fromJson(response.getResult(), listType);
		if (response.getPage() == 1) {
			adapter.setData(list);
		} else {
			adapter.put(list);
		}
		// The server's page count decides whether pull-up fetches more.
		pageCount = response.getPageCount();
		onRefreshComplete();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		News item = (News) parent.getItemAtPosition(position);
		DLIntent intent = new DLIntent(getPluginPackageName(), DetailsActivity.class);
		intent.putExtra("id", item.getId());
		intent.putExtra("detailUrl", item.getDetailUrl());
		// commentEntry and entry come from the last bound response, not from the tapped item.
		intent.putExtra("commentEntry", commentEntry);
		intent.putExtra("newsTitle", item.getTitle());
		intent.putExtra("entry", entry);
		DLPluginManager.getInstance(context).startPluginActivity(context, intent);
	}

	/**
	 * Wires the list once per created view: the empty view shows when there are no rows, and both
	 * pull directions are enabled.
	 */
	class ViewHolder {
		private PullToRefreshListView pullToRefreshListView1;

		public ViewHolder(View v) {
			pullToRefreshListView1 = ViewUtils.findViewById(v,
					R.id.pullToRefreshListView1);
			pullToRefreshListView1.setEmptyView(v.findViewById(R.id.rl_nodata));
			pullToRefreshListView1.setAdapter(adapter);
			pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
			pullToRefreshListView1.setShowBottomIndicator(true);
			pullToRefreshListView1
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							getItems(1);
						}

						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// For example, with currentPage 2 and pageCount 3, it asks for page 3;
							// at page 3 of 3 it only stops the indicator.
							if (currentPage < pageCount) {
								getItems(currentPage + 1);
							} else {
								onRefreshComplete();
							}
						}
					});
			pullToRefreshListView1.setOnItemClickListener(ListFragment.this);
		}

	}

	/**
	 * Keeps rows in server order. setData replaces the rows and put appends; each change redraws
	 * the list.
	 */
	class Adapter extends BaseAdapter {
		private List<News> list = new ArrayList<News>();
		public ImageLoader imageLoader = ImageLoader.getInstance();
		private Context context;
		private DisplayImageOptions options;

		public Adapter(Context context) {
			this.context = context;
			this.options = Config.getImageOption();
		}

		public void setData(List<News> data) {
			list.clear();
			list.addAll(data);
			notifyDataSetChanged();
		}

		public void put(List<News> data) {
			list.addAll(data);
			notifyDataSetChanged();
		}

		public void put(News item) {
			list.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public News getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			News item = getItem(position);
			// A new row builds an ItemHolder, which stores itself as the view's tag; a recycled
			// row gets its holder back from that tag.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.news_item1, null);
				new ItemHolder(view).DataBind(item);
			} else {
				((ItemHolder) view.getTag()).DataBind(item);
			}
			return view;
		}

		class ItemHolder {
			private TextView tv_title, tv_intro, tv_comments, tv_ding, tv_cai;
			private ImageView iv_pic;

			public ItemHolder(View v) {
				v.setTag(this);
				tv_title = ViewUtils.findViewById(v, R.id.tv_title);
				tv_intro = ViewUtils.findViewById(v, R.id.tv_intro);
				iv_pic = ViewUtils.findViewById(v, R.id.iv_pic);
				tv_comments = ViewUtils.findViewById(v, R.id.tv_comments);
				// The picture starts hidden; DataBind shows it only when the item has a picture
				// URL.
				iv_pic.setVisibility(View.GONE);

				tv_ding = ViewUtils.findViewById(v, R.id.tv_ding);
				tv_cai = ViewUtils.findViewById(v, R.id.tv_cai);
				tv_ding.setCompoundDrawables(Helper.getMyDrawable(
						getResources(),
						R.drawable.lbnews_thumb_up), null, null, null);
				tv_cai.setCompoundDrawables(Helper.getMyDrawable(
						getResources(),
						R.drawable.lbnews_thumb_down), null, null, null);
				// Both thumb views route to the fragment's onClick, which reads the News from the
				// tag that DataBind sets.
				tv_ding.setOnClickListener(ListFragment.this);
				tv_cai.setOnClickListener(ListFragment.this);
			}

			public void DataBind(News item) {
				tv_intro.setText(item.getDescription());
				tv_title.setText(Html.fromHtml(item.getTitle()));
				// Shows the comment count followed by a fixed suffix.
				tv_comments.setText(String.format("%1$s评", item.getComments()));
				if (!TextUtils.isEmpty(item.getPicurl())) {
					imageLoader.displayImage(item.getPicurl(), iv_pic, options);
					iv_pic.setVisibility(View.VISIBLE);
				} else {
					iv_pic.setVisibility(View.GONE);
				}
				tv_ding.setText(String.valueOf(item.getGoodpost()));
				tv_cai.setText(String.valueOf(item.getBadpost()));
				// The tags are reset on every bind, so a recycled row votes for the item it now
				// shows.
				tv_ding.setTag(item);
				tv_cai.setTag(item);
			}

		}

	}

	public String getPluginPackageName() {
		return pluginPackageName;
	}

	public void setPluginPackageName(String pluginPackageName) {
		this.pluginPackageName = pluginPackageName;
	}

	public String getBadapi() {
		return badapi;
	}

	public void setBadapi(String badapi) {
		this.badapi = badapi;
	}

	public String getGoodapi() {
		return goodapi;
	}

	public void setGoodapi(String goodapi) {
		this.goodapi = goodapi;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ding:
		case R.id.tv_cai:
			// The item comes from the tag set in ItemHolder.DataBind.
			News item = (News) v.getTag();
			doDigg(item, v.getId());
			break;
		default:
			break;
		}
	}

	/**
	 * Posts a vote with id 0, the article id and the app's user id. A thumbs-up uses goodapi and a
	 * thumbs-down uses badapi.
	 */
	private void doDigg(final News item, final int vid) {
		Log.d(tag, JsonUtils.toJson(item));
		RequestParams data = new RequestParams();
		data.put("id", 0);
		data.put("aid", item.getId());
		data.put("userid",  app.getUserid());
		String uri = "";
		if (vid == R.id.tv_ding) {
			uri = getGoodapi();
		} else if (vid== R.id.tv_cai) {
			uri = getBadapi();
		}
		// The URI stays empty until a response has been bound, so the user is told to wait.
		if (TextUtils.isEmpty(uri)) {
			showError("请等待网络连接");
			return;
		}
		GoTo(new Api("post", uri), data,
				new ResponseHandler() {
					public void onSuccess(Response response, String responseBody) {
						Log.d(tag, responseBody);
						if (response.getCode() == 200) {
							try {
								if (!TextUtils.isEmpty(response.getMessage())) {
									showSuccess(response.getMessage());
								}
								// New counts come from the response's "good" and "bad" fields,
								// falling back to the current values so a missing field keeps its
								// count. A value Integer.valueOf cannot parse throws, is printed,
								// and skips the redraw.
								item.setGoodpost(Integer.valueOf(response.getCustom("good",
										String.valueOf(item.getGoodpost()))));
								item.setBadpost(Integer.valueOf(response.getCustom("bad",
										String.valueOf(item.getBadpost()))));
								// item is the same object the adapter holds, so the redraw shows
								// the new counts.
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							showError(response.getMessage());
						}
					}
				});
	}
}
