/*
 * Shows the logged-in user a row of tabs, each a list of news reviews. The tab list is read first
 * from a JSON file in the app's files directory, which is copied from a bundled asset when it is
 * missing. One second later it is fetched from the entry URL. The remote copy replaces the tabs
 * and the file only when its version is higher than the local one. Each tab entry is turned into a
 * fragment, and the pager adapter reads the `pageitems` and `fragments` lists that `InitFragments`
 * fills.
 */
package com.mellatra.plugin.news;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;

import com.viewpagerindicator.TabPageIndicator;
import com.mellatra.core.activity.BasePluginFragmentActivity;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.AssetUtils;
import com.mellatra.core.util.FileUtils;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.PackageUtils;
import com.mellatra.core.util.SpUtils;
import com.mellatra.plugin.domain.PageItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReviewsActivity extends BasePluginFragmentActivity implements ViewPager.OnPageChangeListener {
	private ViewHolder holder;
	private Adapter adapter;
	/**
	 * Kept index-aligned with `fragments`: `getCount` and `getPageTitle` read this list, while
	 * `getItem` reads the other, so both must be rebuilt together.
	 */
	private List<PageItem> pageitems = new ArrayList<PageItem>();
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Base for pager item ids, so the tab at `position` has id `firstItemId + position`. With
	 * three tabs the ids start as 0, 1, 2; after a rebind `firstItemId` is 3 and the ids are 3, 4,
	 * 5.
	 */
	private long firstItemId = 0;
	private AssetUtils asset;
	/**
	 * Version of the locally stored tab data. It stays 0 when the local file is missing or
	 * unreadable, so any positive remote version is accepted.
	 */
	private int ver = 0;
	private SpUtils spUtils;
	private HttpUtils httpUtils;
	private String entry;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.spUtils = SpUtils.getInstance(that);
		// A user id below 1 counts as not logged in; the activity closes without building any
		// views.
		if(spUtils.getUserid()<1){
			showError("请先登录");
			that.finish();
		}else{
			setContentView(R.layout.activity_reviews);
			httpUtils = HttpUtils.getInstance(that);
			this.asset = AssetUtils.getInstance(that);
			this.setEntry(IntentUtils.getString(this.getIntent(), "entry"));
			adapter = new Adapter(this.getSupportFragmentManager());
			holder = new ViewHolder();
			// Must run after `adapter` and `holder` exist, because `DataBind` notifies both.
			initLocal();
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getRemote();
				}
			}, 1000);
		}
	}
	//新闻评论服务器
	private void getRemote(){
		RequestParams data = new RequestParams();
		httpUtils.get(new Api("get",getEntry()), data, new ResponseHandler(){
			@Override
			public void onSuccess(String responseBody) {
				try {
					Result result = JsonUtils.fromJson(responseBody, Result.class);
					// Only a strictly higher version rebinds; an equal or older remote version
					// leaves the local tabs and file as they are.
					if(result.version > ver){
						DataBind(result);
						// Saves the raw response text, so the next launch reads it through
						// `initLocal`.
						FileUtils.writeTxtFile(responseBody, getEntryPath());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	//本地
	private void initLocal(){
		File fileName = this.getEntryPath();
		// A failed asset copy is only printed; the second `exists` check then skips reading.
		if(!fileName.exists()){
			try {
				asset.copyTo("reviewspage.json", fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if(fileName.exists()){
			try {
				String text = FileUtils.readTxtFile(fileName);
				Result result = JsonUtils.fromJson(text,Result.class);
				this.ver = result.version;
				DataBind(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public File getEntryPath(){
		File dir = new File(that.getFilesDir(), "repo");
		if(!dir.exists()){
			dir.mkdirs();
		}
		// The app's `versionCode` is part of the file name, e.g. version 12 gives
		// `news_reviews_page12.json`, so each new app version starts again from the bundled asset.
		return new File(dir,"news_reviews_page" + PackageUtils.getPackageInfo(that).versionCode + ".json");
	}
	
	/**
	 * Shape that the tab JSON is parsed into: a status code, the list of page items and a data
	 * version.
	 */
	class Result{
		private int code;
		private List<PageItem> result;
		private int version;
	}
	
	private void DataBind(Result result){
		// Any code other than 200 leaves the current tabs unchanged.
		if(result.code == 200){
			this.pageitems.clear();
			this.pageitems.addAll(result.result);
			InitFragments();
			this.adapter.notifyDataSetChanged();
			// The indicator keeps its own tab views, so it needs a separate notify to redraw the
			// titles.
			this.holder.indicator.notifyDataSetChanged();
		}
	}
	
	class ViewHolder{
		private TabPageIndicator indicator;
		private ViewPager pager;
		
		public ViewHolder(){
			this.indicator = findViewById(R.id.tabPageIndicator1);
			this.pager = findViewById(R.id.pager);
			this.pager.setAdapter(adapter);
			this.indicator.setViewPager(this.pager);
			// The activity's page-change callbacks are all empty.
			this.indicator.setOnPageChangeListener(ReviewsActivity.this);
		}
	}
	
	private void InitFragments(){
		// New fragments get new item ids, so the pager makes them instead of reusing the old ones.
		firstItemId += fragments.size();
		fragments.clear();
		for (PageItem item : pageitems) {
			// The page id picks the fragment class: 2 and 3 have their own lists, and any other id
			// gets the generic `ReviewsFragment`.
			if(item.getId()==2){
				fragments.add(ReviewsFromFragment.newInstance(getPackageName(), item));
			}else if(item.getId()==3){
				fragments.add(ReviewsToFragment.newInstance(getPackageName(), item));
			}else{
				fragments.add(ReviewsFragment.newInstance(getPackageName(), item));
			}
		}
	}
	
	class Adapter extends FragmentPagerAdapter{
		public Adapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		@Override
		public long getItemId(int position) {
			return firstItemId + position;
		}
		@Override
		public int getItemPosition(Object object) {
			// Fragments from before a rebind are no longer in the list, so they get
			// `POSITION_NONE` and the pager removes them.
			int position = fragments.indexOf(object);
			return position < 0 ? POSITION_NONE : position;
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return pageitems.get(position).getTitle();
		}
		@Override
		public int getCount() {
			return pageitems.size();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {}

	public String getEntry() {
		// A null or empty entry extra falls back to the built-in default URL.
		return TextUtils.isEmpty(entry)?"http://api.newsportal.example/reviews_entry.php":entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}
}
