/*
 * Shows news categories as tabs over a ViewPager, each tab a ListFragment built from one PageItem.
 * The tab list is read first from a cached JSON file seeded from a bundled asset. A second later
 * it is fetched from the entry API, and that reply is used and cached only if its version is
 * higher. DataBind rebuilds the fragments, and the Adapter's ids, positions and titles follow
 * pageitems. Back must be pressed twice within two seconds to leave.
 */
package com.mellatra.plugin.news;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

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

public class ListActivity extends BasePluginFragmentActivity implements
		ViewPager.OnPageChangeListener {
	private String tag = ListActivity.class.getSimpleName();

	/**
	 * Shape of both the cache file and the remote reply: a version, a status code and the page
	 * items.
	 */
	class Result {
		private int version;
		private int code;
		private List<PageItem> result;
	}

	private List<PageItem> pageitems = new ArrayList<PageItem>();
	private List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Offset added to every pager item id. It is raised on each rebuild so ids never repeat.
	 */
	private long firstItemId = 0;
	private Adapter adapter;
	private ViewHolder holder;
	private AssetUtils asset;
	/**
	 * Version of the data currently bound. It stays 0 if the cache could not be read, so any
	 * remote version above 0 replaces it.
	 */
	private int ver = 0;
	private HttpUtils httpUtils;
	private SpUtils spUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		spUtils = SpUtils.getInstance(that);
		//确保能进到这个界面，已经是登录了的。
		if (spUtils.getUserid() < 1) {
			showError("请先登录");
			that.finish();
		} else {
			setEntry(IntentUtils.getString(getIntent(), "entry"));
			Log.d(tag, "onCreate");
			setContentView(R.layout.activity_list);

			asset = AssetUtils.getInstance(that);
			httpUtils = HttpUtils.getInstance(that);
			// Removes ListFragments the manager restored after re-creation, because InitFragments
			// builds new ones for the adapter.
			if (getSupportFragmentManager().getFragments() != null) {
				try {
					for (Fragment f : getSupportFragmentManager().getFragments()) {
						if (f instanceof ListFragment) {
							FragmentTransaction ft = getSupportFragmentManager()
									.beginTransaction();
							ft.remove(f);
							ft.commit();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			adapter = new Adapter(getSupportFragmentManager());
			holder = new ViewHolder();
			initLocal();

			// The remote fetch starts one second after the cached tabs are bound.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getRemote();
				}
			}, 1000);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(tag, "onConfigurationChanged");

		switch (newConfig.orientation) {

		}
	}

	/**
	 * Copies the bundled pageitems.json into place if the cache file is missing, then binds it.
	 * Read or parse errors are only printed and leave the pager empty.
	 */
	private void initLocal() {
		File fileName = getEntryPath();

		if (!fileName.exists()) {
			try {
				asset.copyTo("pageitems.json", fileName);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (fileName.exists()) {
			try {

				String str = FileUtils.readTxtFile(fileName);
				Result result = JsonUtils.fromJson(str, Result.class);

				ver = result.version;
				DataBind(result);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The name carries the app's versionCode, so versionCode 12 gives repo/news_pageitems12.json.
	 * A new app version therefore starts again from the bundled asset.
	 */
	public File getEntryPath() {
		File dir = new File(that.getFilesDir(), "repo");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, "news_pageitems"
				+ PackageUtils.getPackageInfo(that).versionCode + ".json");
	}

	/**
	 * Fragments are rebuilt before the adapter and indicator are notified, so getItemPosition can
	 * drop the old ones.
	 */
	private void DataBind(Result result) {
		if (result.code == 200) {
			pageitems.clear();
			pageitems.addAll(result.result);
			InitFragments();
			adapter.notifyDataSetChanged();
			holder.indicator.notifyDataSetChanged();
		}
	}

	private void getRemote() {
		RequestParams data = new RequestParams();
		httpUtils.get(new Api("get", getEntry()), data, new ResponseHandler() {
			public void onSuccess(String responseBody) {
				try {

					Result result = JsonUtils.fromJson(responseBody,
							Result.class);
					// For example, with cached version 3, a reply of version 3 is ignored and a
					// reply of version 4 is bound.
					if (result.version > ver) {
						DataBind(result);
						// The cache is written after binding, so the next start reads this newer
						// data.
						FileUtils.writeTxtFile(responseBody, getEntryPath());
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			};

		});
	}

	/**
	 * With three old fragments holding ids 0, 1 and 2, the rebuilt ones get 3, 4 and 5.
	 */
	private void InitFragments() {
		// New fragments get new item ids, so the pager makes them instead of reusing the old ones.
		firstItemId += fragments.size();
		fragments.clear();
		for (PageItem item : pageitems) {
			fragments.add(ListFragment.newInstance(getPackageName(),item));
		}
	}

	class ViewHolder {
		private TabPageIndicator indicator;
		private ViewPager pager;

		public ViewHolder() {
			indicator = findViewById(R.id.tabPageIndicator1);
			pager = findViewById(R.id.pager);
			pager.setAdapter(adapter);
			indicator.setViewPager(pager);
			indicator.setOnPageChangeListener(ListActivity.this);
		}
	}

	/**
	 * Time window in milliseconds for the second Back press.
	 */
	long waitTime = 2000;
	long touchTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			long currentTime = System.currentTimeMillis();
			// With a first press at 10000 ms and a second at 11500 ms, the gap is 1500, below
			// 2000, so the activity finishes.
			if ((currentTime - touchTime) >= waitTime) {
				Toast.makeText(that, "再按一次退出", Toast.LENGTH_SHORT).show();
				touchTime = currentTime;
			} else {
				this.finish();
			}
			// Both presses return false instead of reaching the default Back handling.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

	}

	class Adapter extends FragmentPagerAdapter {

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
			int position = fragments.indexOf(object);
			// Fragments no longer in the list get POSITION_NONE, so the pager removes them after
			// notifyDataSetChanged.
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

		public Adapter(FragmentManager fm) {
			super(fm);
		}
	}

	public String getEntry() {
		return entry;
	}

	public void setEntry(String entry) {
		this.entry = entry;
	}

	private String entry;

}
