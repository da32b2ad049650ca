/*
 * Shows one tab of news reviews as a list that can be pulled from both ends. The page item and
 * plugin package name come from `newInstance`, or from saved state when the fragment is recreated.
 * Page 1 is first shown from a cache keyed by the MD5 of the page's entry, then requested again.
 * Any response with code 200 is bound to the adapter: page 1 replaces the rows and later pages are
 * appended. Binding also stores the comment, vote and entry URIs. Item clicks use those URIs to
 * open `DetailsActivity` in the plugin, and the thumb buttons use them to post a vote and update
 * the counts in place.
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
import com.mellatra.core.util.SpUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.plugin.domain.News;
import com.mellatra.plugin.domain.PageItem;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 新闻列表
 *
 */
public class ReviewsFragment extends BaseFragment implements AdapterView.OnItemClickListener,View.OnClickListener {
	private ViewHolder holder;
	/**
	 * `setPageinfo` replaces this with the class name plus the page id, e.g. `ReviewsFragment_5`,
	 * so log lines from each tab can be told apart.
	 */
	private String tag = ReviewsFragment.class.getSimpleName();
	private PageItem pageinfo;
	private Context context;
	private Adapter adapter;
	private Type listType;
	/**
	 * Last page that was bound successfully. Pull-up asks for the next page only while it is below
	 * `pageCount`. With `currentPage` 2 and `pageCount` 3, page 3 is loaded; after that, pull-up
	 * just ends the refresh.
	 */
	private int currentPage = 1;
	private int pageCount = 1;
	private HttpUtils httpUtils;
	/**
	 * True from `onPause` until `onResume`; `getItems` sends nothing while it is set.
	 */
	private boolean pause;
	private CacheService cache;
	private String commentEntry;//评论入口
	private SpUtils spUtils;
	private String pluginPackageName;
	private String hash;
	/**
	 * The vote URIs and `entry` come from the latest bound response and are null until the first
	 * bind. `doDigg` reports an error instead of posting while its URI is empty.
	 */
	private String badapi;
	private String goodapi;
	private String entry;
	private Handler handler = new Handler();

	public static ReviewsFragment newInstance(String pluginPackageName,PageItem pageinfo){
		ReviewsFragment fragment = new ReviewsFragment();
		fragment.setPageinfo(pageinfo);
		fragment.setPluginPackageName(pluginPackageName);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(tag,"onCreate");
		// The system recreates fragments through the no-argument constructor, so the values set by
		// `newInstance` are restored here from the bundle written in `onSaveInstanceState`.
		if(savedInstanceState!=null){
			if(savedInstanceState.containsKey("PageItem")){
				this.setPageinfo((PageItem) savedInstanceState.getSerializable("PageItem"));
			}
			if(savedInstanceState.containsKey("pluginPackageName")){
				this.setPluginPackageName(savedInstanceState.getString("pluginPackageName"));
			}
		}
		context = getActivity();
		spUtils = SpUtils.getInstance(context);
		cache = CacheServiceImpl.getInstance(context);
		adapter = new Adapter(context);
		httpUtils = HttpUtils.getInstance(context);
		listType = new TypeToken<List<News>>(){}.getType();
		// Cache key for page 1. `getEntry` dereferences `pageinfo`, so the page item must be set
		// before `onCreate` runs.
		hash = MD5Utils.MD5String(getEntry());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Log.d(tag,"onCreateView");
		View view = inflater.inflate(R.layout.fragment_list, container, false);
		// The holder attaches `adapter`, which `onCreate` has already created.
		holder = new ViewHolder(view);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(tag,"onActivityCreated");
		// Shows the cached first page immediately. The request for page 1 follows 100 ms later; it
		// replaces whatever the kept adapter holds when the view is rebuilt.
		if(this.currentPage==1){
			try {
				String cached = cache.getData(hash);
				if(!TextUtils.isEmpty(cached)){
					DataBind(new Response(cached));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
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
		Log.d(tag,"onPause");
		this.setPause(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag,"onResume");
		this.setPause(false);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(tag,"onDestroy");
	}
	
	private void onRefreshComplete(){
		// Every end of a request passes through here, so the pull indicator is reset about 200 ms
		// later.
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
		Log.d(tag,"onSaveInstanceState");
		outState.putSerializable("PageItem", this.getPageinfo());
		outState.putString("pluginPackageName", getPluginPackageName());
	}

	public PageItem getPageinfo() {
		return pageinfo;
	}

	public void setPageinfo(PageItem pageinfo) {
		this.pageinfo = pageinfo;
		// Calls `getId` on the argument, so a null page item throws here.
		tag = new StringBuilder(ReviewsFragment.class.getSimpleName()).append("_").append(pageinfo.getId()).toString();
	}

	public boolean isPause() {
		return pause;
	}

	public void setPause(boolean pause) {
		this.pause = pause;
	}
	
	public String getEntry(){
		return pageinfo.getEntry();
	}

	public void getItems(final int page) {
		Log.d(tag,"getItems=" + page);
		if(isPause()){
			Log.d(tag,"isPause");
		}else{
			RequestParams data = new RequestParams();
			data.put("page", page);
			// Sends the stored user id along with the page number.
			data.put("userid", this.spUtils.getUserid());
			this.httpUtils.get(new Api("GET",getEntry()), data, new ResponseHandler(){
				@Override
				public void onStart() {
					Log.d(tag,"onStart");
				}

				@Override
				public void onNext(Next next) {
				}
				
				@Override
				public void onSuccess(Response response,String responseBody) {
					try {
						if (response.getCode() == 200) {
							DataBind(response);
							// Set once the page is bound, so a failed request is asked for again.
							// Pull-up computes the next page from this value.
							currentPage = page;
							// Only the first page is cached, keyed by hash.
							if(page==1){
								cache.insert(hash, responseBody);
							}
						}else{
							// A non-200 code only stops the indicator; the rows and `currentPage`
							// stay as they were.
							onRefreshComplete();
						}
					} catch (Exception e) {
						e.printStackTrace();
						onRefreshComplete();
					}
				}
				
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					Log.d(tag,"onFailure");
					onRefreshComplete();
				}
			});
		}
	}
	
	private void DataBind(Response response){
		this.commentEntry = response.getApiUri("commentEntry");
		this.setBadapi(response.getApiUri("badapi"));
		this.setGoodapi(response.getApiUri("goodapi"));
		this.entry = response.getApiUri("entry");
		List<News> list = JsonUtils.fromJson(response.getResult(), listType);
		// The page number in the response chooses the mode. Page 1, from a pull-down or the cache,
		// replaces all rows; page 2 from a pull-up is appended after page 1.
		if(response.getPage()==1){
			adapter.setData(list);
		}else{
			adapter.put(list);
		}
		// Taken from each bound response, so the pull-up limit follows the server's latest count.
		pageCount = response.getPageCount();
		onRefreshComplete();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {		
		News item = (News)parent.getItemAtPosition(position);
		// Opens the detail screen inside the plugin package and passes along the comment and entry
		// URIs from the last bind.
		DLIntent intent = new DLIntent(getPluginPackageName(), DetailsActivity.class);
		intent.putExtra("id", item.getId());
		intent.putExtra("detailUrl", item.getDetailUrl());
		intent.putExtra("commentEntry", commentEntry);
		intent.putExtra("newsTitle", item.getTitle());
		intent.putExtra("entry", entry);
		DLPluginManager.getInstance(context).startPluginActivity(context, intent);
	}

	class Adapter extends BaseAdapter{
		private Context context;
		private DisplayImageOptions options;
		public ImageLoader imageLoader = ImageLoader.getInstance();
		private List<News> list = new ArrayList<News>();

		public Adapter(Context context){
			this.context = context;
			this.options = Config.getImageOption();
		}
		
		public void setData(List<News> data){
			this.list.clear();
			this.list.addAll(data);
			this.notifyDataSetChanged();
		}
		
		public void put(List<News> data){
			this.list.addAll(data);
			this.notifyDataSetChanged();
		}
		
		public void put(News data){
			this.list.add(data);
			this.notifyDataSetChanged();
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
		public View getView(int position, View v, ViewGroup container) {
			News item = getItem(position);
			// A new row stores its `ItemHolder` as the view tag, and a recycled row gets the
			// holder back from that tag instead of looking up its views again.
			if(v == null){
				v = LayoutInflater.from(this.context).inflate(R.layout.news_item1, null);
				new ItemHolder(v).DataBind(item);
			}else{
				((ItemHolder) v.getTag()).DataBind(item);
			}
			return v;
		}

		class ItemHolder{
			private TextView tv_title;
			private TextView tv_intro;
			private ImageView iv_pic;
			private TextView tv_comments;
			private TextView tv_ding;
			private TextView tv_cai;
			
			public ItemHolder(View v){
				v.setTag(this);
				tv_title = ViewUtils.findViewById(v, R.id.tv_title);
				tv_intro = ViewUtils.findViewById(v, R.id.tv_intro);
				iv_pic = ViewUtils.findViewById(v, R.id.iv_pic);
				tv_comments = ViewUtils.findViewById(v, R.id.tv_comments);
				// The picture starts hidden; `DataBind` shows it only when the item has a picture
				// URL.
				iv_pic.setVisibility(View.GONE);
				tv_ding = ViewUtils.findViewById(v, R.id.tv_ding);
				tv_cai = ViewUtils.findViewById(v, R.id.tv_cai);
				tv_ding.setCompoundDrawables(Helper.getMyDrawable(getResources(), R.drawable.lbnews_thumb_up), null, null, null);
				tv_cai.setCompoundDrawables(Helper.getMyDrawable(getResources(), R.drawable.lbnews_thumb_down), null, null, null);
				// Both buttons share the fragment's `onClick`, which finds the news item from the
				// button's tag.
				tv_ding.setOnClickListener(ReviewsFragment.this);
				tv_cai.setOnClickListener(ReviewsFragment.this);
			}
			
			public void DataBind(News item){
				tv_intro.setText(item.getDescription());
				tv_title.setText(Html.fromHtml(item.getTitle()));
				tv_comments.setText(String.format("%1$s评", item.getComments()));
				if(!TextUtils.isEmpty(item.getPicurl())){
					imageLoader.displayImage(item.getPicurl(), iv_pic, options);
					iv_pic.setVisibility(View.VISIBLE);
				}else{
					iv_pic.setVisibility(View.GONE);
				}
				tv_ding.setText(String.valueOf(item.getGoodpost()));
				tv_cai.setText(String.valueOf(item.getBadpost()));
				// The buttons are re-tagged on every bind, so a recycled row votes for the item it
				// shows now and not for the one it showed earlier.
				tv_ding.setTag(item);
				tv_cai.setTag(item);
			}
		}
	}
	
	class ViewHolder{
		private PullToRefreshListView pullToRefreshListView1;
		
		public ViewHolder(View v){
			pullToRefreshListView1 = ViewUtils.findViewById(v, R.id.pullToRefreshListView1);
			pullToRefreshListView1.setEmptyView(v.findViewById(R.id.rl_nodata));
			pullToRefreshListView1.setAdapter(adapter);
			// Pull-down reloads page 1 and pull-up loads the next page.
			pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
			pullToRefreshListView1.setShowBottomIndicator(true);
			pullToRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					getItems(1);
				}
				
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					if(currentPage < pageCount){
						getItems(currentPage+1);
					}else{
						onRefreshComplete();
					}
				}
			});
			pullToRefreshListView1.setOnItemClickListener(ReviewsFragment.this);
		}
	}

	public String getPluginPackageName() {
		return pluginPackageName;
	}

	public void setPluginPackageName(String pluginPackageName) {
		this.pluginPackageName = pluginPackageName;
	}

	@Override
	public void onClick(View view) {
		// Only the two vote buttons are handled; other view ids fall through without doing
		// anything.
		switch (view.getId()) {
		case R.id.tv_ding:
		case R.id.tv_cai:
			News item = (News) view.getTag();
			doDigg(item, view.getId());
			break;
		}
	}
	
	/**
	 * Picks the good or bad URI by button id and posts the news id and user id to it. When the URI
	 * is empty, an error message is shown instead.
	 */
	private void doDigg(final News item,int vid){
		Log.d(tag,JsonUtils.toJson(item));
		RequestParams data = new RequestParams();
		data.put("id", 0);
		data.put("aid", item.getId());
		data.put("userid", app.getUserid());
		String uri = "";
		if(vid == R.id.tv_ding){
			uri = getGoodapi();
		}else if(vid == R.id.tv_cai){
			uri = getBadapi();
		}
		if(!TextUtils.isEmpty(uri)){
			this.GoTo(new Api("post",uri),data, new ResponseHandler(){
				@Override
				public void onSuccess(Response response,String responseBody) {
					Log.d(tag,responseBody);
					if(response.getCode()==200){
						try {
							if(!TextUtils.isEmpty(response.getMessage())){
								showSuccess(response.getMessage());
							}
							// The new counts are read from the `good` and `bad` fields. The
							// default is the current count as text, so a missing field keeps it: a
							// goodpost of 4 with `good` "5" becomes 5. Text that is not a number
							// throws and is caught below.
							item.setGoodpost(Integer.valueOf(response.getCustom("good", String.valueOf(item.getGoodpost()))));
							item.setBadpost(Integer.valueOf(response.getCustom("bad", String.valueOf(item.getBadpost()))));
							// `item` came from the row's tag and is the same object the adapter
							// holds, so a redraw shows the changed counts.
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						showError(response.getMessage());
					}
				}
			});
		}else{
			showError("请等待网络连接");
		}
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

	
}
