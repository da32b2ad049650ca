/*
 * Shows a paged list of comments in a pull-to-refresh list, loaded from the entry URI of the
 * PageItem the fragment is built with. onCreate sets up the services and hashes that URI into a
 * cache key. onActivityCreated binds any cached first page and then requests page 1. Each
 * successful response goes through DataBind, which replaces or extends the adapter, records the
 * page count and the vote URIs, and caches page 1. Pulling down reloads page 1, and pulling up
 * asks for the next page until the count is reached. The thumb buttons post votes to the URIs from
 * the latest response, and tapping a row opens DetailsActivity in the plugin.
 */
package com.mellatra.plugin.news;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.CircleImageView;
import com.mellatra.core.widget.MoreTextView;
import com.mellatra.plugin.domain.Comment;
import com.mellatra.plugin.domain.PageItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class ReviewsToFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	private ViewHolder holder;
	private String tag = ReviewsToFragment.class.getSimpleName();
	private Adapter adapter;
	/**
	 * currentPage is the last page that bound successfully, and pageCount is the count from the
	 * last bound response. Together they decide whether pulling up fetches another page.
	 */
	private int currentPage = 1;
	private int pageCount = 1;

	private String pluginPackageName;
	private PageItem pageinfo;
	private CacheService cache;
	private HttpUtils httpUtils;
	/**
	 * The "entry" URI from the last bound response, which is passed on to the details screen. It
	 * stays null until the first bind and is separate from getEntry(), which reads pageinfo.
	 */
	private String entry;
    private SpUtils spUtils;
	/**
	 * While this is true, getItems returns without sending a request.
	 */
	private boolean pause;
	private Type listType;
	/**
	 * MD5 of the pageinfo entry URI, used as the cache key for the raw page-1 body.
	 */
	private String hash;
	private Context context;

	/**
	 * Created with no looper argument, so it is bound to the looper of the thread that constructs
	 * the fragment, and the posted runnables run there.
	 */
	private Handler handler = new Handler();

	public ReviewsToFragment() {

	}

	/**
	 * setPageinfo also builds the log tag from item.getId(), so item must be non-null.
	 */
	public static ReviewsToFragment newInstance(String pluginPackageName,
			PageItem item) {
		ReviewsToFragment fragment = new ReviewsToFragment();
		fragment.setPageinfo(item);
		fragment.setPluginPackageName(pluginPackageName);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag, "onCreate");
		// Restores the fields written in onSaveInstanceState, because the no-argument constructor
		// leaves pageinfo null and getEntry() below would fail.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("PageItem")) {
				setPageinfo((PageItem) savedInstanceState.getSerializable("PageItem"));
			}
			if (savedInstanceState.containsKey("pluginPackageName")) {
				setPluginPackageName(savedInstanceState.getString("pluginPackageName"));
			}
		}
		context = getActivity();
        spUtils = SpUtils.getInstance(context);

		cache = CacheServiceImpl.getInstance(context);
		adapter = new Adapter(context);
		httpUtils = HttpUtils.getInstance(context);

		// The anonymous TypeToken subclass keeps the generic List<Comment> type so Gson can
		// deserialize into it.
		listType = new TypeToken<List<Comment>>() {
		}.getType();
		
		// Any instance whose entry URI is the same reads and writes the same cache slot.
		hash=MD5Utils.MD5String(getEntry());

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(tag, "onCreateView");
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		holder = new ViewHolder(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag, "onActivityCreated");
		// On first show, the cached first page is bound at once so the list is not empty while the
		// network request runs. That request is for page 1, which replaces what the kept adapter
		// holds when the view is rebuilt.
		if (currentPage == 1) {
			try {
				String cached = cache.getData(hash);
				if (!TextUtils.isEmpty(cached))
					DataBind(new Response(cached));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The fresh page-1 request runs 100 ms later. If the fragment has been paused by then,
		// getItems skips it.
		handler.postDelayed(new Runnable() {
			@Override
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
	 * Called after success, failure and the last-page case, so the pull indicator always stops;
	 * the stop itself runs 200 ms later on the handler.
	 */
	private void onRefreshComplete() {

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				holder.pullToRefreshListView1.onRefreshComplete();
			}
		}, 200);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(tag, "onSaveInstanceState");
		outState.putSerializable("PageItem", getPageinfo());
		outState.putString("pluginPackageName", getPluginPackageName());
	}

	public PageItem getPageinfo() {
		return pageinfo;
	}

	public void setPageinfo(PageItem item) {
		this.pageinfo = item;
		// For an item whose id is 5, the tag becomes "ReviewsToFragment_5", which keeps the logs
		// of several instances apart.
		tag = ReviewsToFragment.class.getSimpleName() + "_" + item.getId();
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

	/**
	 * Sends the page and the stored user id to the pageinfo entry URI. A non-200 code or an
	 * exception only stops the refresh indicator, leaving currentPage and the list untouched.
	 */
	public void getItems(final int page) {
		Log.d(tag, "getItems=" + page);
		if (isPause()) {
			Log.d(tag, "isPause");
			return;
		}
		final RequestParams data = new RequestParams();
		data.put("page", page);
		data.put("userid", spUtils.getUserid());
		httpUtils.get(new Api("GET", getEntry()), data, new ResponseHandler() {
			@Override
			public void onStart() {
				Log.d(tag, "onStart");

			}

			@Override
			public void onNext(Next next) {
			}

			@Override
			public void onSuccess(Response response, String responseBody) {
				try {
					if (response.getCode() == 200) {
						DataBind(response);
						// Set once the page is bound, so a failed request is asked for again.
						currentPage = page;
						// Only page 1 is cached, which matches what onActivityCreated reads back.
						if (page == 1)
							cache.insert(hash, responseBody);
					} else {
						onRefreshComplete();
					}
				} catch (Exception e) {
					e.printStackTrace();
					onRefreshComplete();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				Log.d(tag, "onFailure");
				onRefreshComplete();
			}

		});
	}

	/**
	 * Whether to replace or append is decided by the page number inside the response, not by the
	 * page that was requested. A cached response binds here too, so it also supplies the vote URIs
	 * before the network answers.
	 */
	private void DataBind(Response response) {
		entry = response.getApiUri("entry");
		setBadapi(response.getApiUri("badapi"));
		setGoodapi(response.getApiUri("goodapi"));
		List<Comment> list = JsonUtils.fromJson(response.getResult(), listType);
		if (response.getPage() == 1) {
			adapter.setData(list);
		} else {
			adapter.put(list);
		}
		// For example, with pageCount 3 and currentPage 3, pull-up completes without any request.
		pageCount = response.getPageCount();
		onRefreshComplete();

	}

	/**
	 * setCompoundDrawables draws with the drawable's own bounds, so they are set here to the
	 * rectangle from (1,1) to (36,36).
	 */
	private Drawable getMyDrawable(int resid) {
		Drawable drawable = getResources().getDrawable(resid);
		drawable.setBounds(1, 1, 36, 36);
		return drawable;
	}
	public String getAvatarUri(Long userid) {
		// replaceAll takes a regex, so the braces are escaped to match the literal {userid}
		// placeholder.
		return Config.getAvatarUri().replaceAll("\\{userid\\}",
				String.valueOf(userid));
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Resolved through the parent rather than adapter.getItem, so any header rows the list
		// adds are counted.
		Comment item = (Comment) parent.getItemAtPosition(position);

		DLIntent intent = new DLIntent(getPluginPackageName(), DetailsActivity.class);
		intent.putExtra("id", item.getItemId());
		intent.putExtra("detailUrl", item.getDetailUrl());
		intent.putExtra("newsTitle", item.getTitle());
		// This is null if no response has been bound yet.
		intent.putExtra("entry", entry);
		DLPluginManager.getInstance(context).startPluginActivity(context, intent);
	
	}

	public String getPluginPackageName() {
		return pluginPackageName;
	}

	public void setPluginPackageName(String pluginPackageName) {
		this.pluginPackageName = pluginPackageName;
	}
	private String badapi;
	private String goodapi;
	@Override
	public void onClick(View v) {
		// Both vote buttons carry their row's Comment as the tag set in ItemHolder.DataBind.
		switch(v.getId()){
		case R.id.tv_ding:
		case R.id.tv_cai:
			Comment item=(Comment)v.getTag();
			doDigg(item,v.getId());
		default:
			break;
			
		}
		
	}
	/**
	 * Posts the comment id, its item id and the app's user id to either the good or the bad URI.
	 * If no response has supplied that URI yet, it shows an error and sends nothing.
	 */
	private void doDigg(final Comment item, final int vid) {
		Log.d(tag,JsonUtils.toJson(item));
		final RequestParams data = new RequestParams();
		data.put("id",item.getId());
		data.put("aid", item.getItemId());
		data.put("userid", app.getUserid());

		String uri = "";
		if (vid==R.id.tv_ding) {
			uri=getGoodapi();
		}else if(vid==R.id.tv_cai){
			uri=getBadapi();
		}
		if(TextUtils.isEmpty(uri)){
			showError("请等待网络连接");
			return;
		}

		GoTo(new Api("post", uri), data, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag, responseBody);
				if (response.getCode() == 200) {
					try {
						if(!TextUtils.isEmpty(response.getMessage()))
							showSuccess(response.getMessage());
						// Each count is taken from the response's "good" or "bad" field and falls
						// back to the current value. For example, good 4 with no "good" field
						// stays 4. A non-numeric value throws inside the try and is only logged.
						item.setGood(Integer.valueOf(response.getCustom("good",String.valueOf(item.getGood()))));
						item.setBad(Integer.valueOf(response.getCustom("bad",String.valueOf(item.getBad()))));
						// item is the same object held in the adapter's list, so redrawing shows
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
	/**
	 * Built in onCreateView after onCreate has created the adapter, so the adapter is set here
	 * non-null.
	 */
	class ViewHolder {
		private PullToRefreshListView pullToRefreshListView1;

		public ViewHolder(View v) {
			pullToRefreshListView1 = ViewUtils
					.findViewById(v, R.id.pullToRefreshListView1);
			pullToRefreshListView1.setEmptyView(v
					.findViewById(R.id.rl_nodata));
			pullToRefreshListView1.setAdapter(adapter);
			// BOTH enables both pull-down and pull-up gestures, which map to the two callbacks
			// below.
			pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
			pullToRefreshListView1.setShowBottomIndicator(true);

			pullToRefreshListView1
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							getItems(1);
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// For example, with currentPage 2 and pageCount 2, no request is made
							// and only the indicator is stopped.
							if (currentPage < pageCount) {

								getItems(currentPage + 1);

							} else {
								onRefreshComplete();
							}
						}
					});
			pullToRefreshListView1.setOnItemClickListener(ReviewsToFragment.this);
		}
	}
	
	 class Items {
	  private int pagecount;
	  private List<Comment> rows;
	}

	/**
	 * setData clears and refills the list for page 1, and put appends later pages. Each change
	 * notifies the list view.
	 */
	class Adapter extends BaseAdapter {
		private List<Comment> list = new ArrayList<Comment>();
		public ImageLoader imageLoader = ImageLoader.getInstance();
		private Context context;

		public Adapter(Context context) {
			this.context = context;
		}

		public void setData(List<Comment> data) {
			list.clear();
			list.addAll(data);
			notifyDataSetChanged();
		}

		public void put(List<Comment> data) {
			list.addAll(data);
			notifyDataSetChanged();
		}

		public void put(Comment item) {
			list.add(item);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return list.size();

		}

		@Override
		public Comment getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so onItemClick finds the item by position.
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Comment item = getItem(position);

			// Recycled rows already carry their ItemHolder as the tag, which the ItemHolder
			// constructor sets, so only new rows look up their child views.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.reviews_item3, null);
				new ItemHolder(view).DataBind(item);
			} else {
				((ItemHolder) view.getTag()).DataBind(item);
			}

			return view;

		}

		class ItemHolder {
			private TextView tv_time;
			private TextView tv_title;
			private MoreTextView tv_intro;
			private CircleImageView iv_head;
			private TextView tv_subject;
			private TextView tv_ding;
			private TextView tv_cai;

			/**
			 * The intro text's expand state is written back into the Comment found through the
			 * tag. Recycled rows then restore it via item.getState() in DataBind.
			 */
			public ItemHolder(View v) {
				v.setTag(this);
				tv_time = ViewUtils.findViewById(v, R.id.tv_time);
				tv_title = ViewUtils.findViewById(v, R.id.tv_title);
				tv_intro = ViewUtils.findViewById(v, R.id.tv_intro);
				tv_intro.setOnSwitchListener(new MoreTextView.OnSwitchListener(){

					@Override
					public void onSwitch(int state) {
						Comment item=(Comment)tv_intro.getTag();
						item.setState(state);						
					}
				});
				iv_head = ViewUtils.findViewById(v, R.id.iv_head);
				tv_subject = ViewUtils.findViewById(v, R.id.tv_subject);
				tv_ding = ViewUtils.findViewById(v, R.id.tv_ding);
				tv_cai = ViewUtils.findViewById(v, R.id.tv_cai);
				tv_ding.setCompoundDrawables(getMyDrawable(R.drawable.lbnews_thumb_up), null, null, null);
				tv_cai.setCompoundDrawables(getMyDrawable(R.drawable.lbnews_thumb_down), null, null, null);
				tv_ding.setOnClickListener(ReviewsToFragment.this);
				tv_cai.setOnClickListener(ReviewsToFragment.this);
			}

			public void DataBind(Comment item) {
				tv_time.setText(TimeUtils.toString(item.getCreated(), "yyyy-MM-dd HH:mm"));
				if (!TextUtils.isEmpty(item.getSubject())) {
					tv_subject.setText(Html.fromHtml(item.getSubject()));
				} else {
					tv_subject.setText("");
				}
				if (!TextUtils.isEmpty(item.getBody())) {
					tv_intro.setText(Html.fromHtml(item.getBody()),item.getState());
				} else {
					tv_intro.setText("", item.getState());
				}
				// Must be kept in step with the bound item, because the switch listener reads the
				// Comment from this tag.
				tv_intro.setTag(item);
				if (!TextUtils.isEmpty(item.getTitle())) {
					tv_title.setText(Html.fromHtml(item.getTitle()));
				} else {
					tv_title.setText("");
				}
				iv_head.setTag(item.getUserid());
				// A failure to start the avatar load is only logged, so the rest of the row still
				// binds.
				try {
					imageLoader.displayImage(getAvatarUri(item.getUserid()), iv_head, HeadOption);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The tags let onClick find the Comment for the button that was tapped.
				tv_ding.setTag(item);
				tv_cai.setTag(item);
				tv_ding.setText(String.valueOf(item.getGood()));
				tv_cai.setText(String.valueOf(item.getBad()));
				
			}

		}
	}

}
