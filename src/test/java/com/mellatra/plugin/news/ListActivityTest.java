package com.mellatra.plugin.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.util.FileUtils;
import com.mellatra.plugin.domain.News;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** The news tabs, a tab's news list with its cache, and votes on its rows. */
@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {
	private static final String ENTRY = "http://api.newsplugin.example/entry.php";

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	/**
	 * Without a user id the activity finishes at once with a "please log in" tip.
	 */
	static ListActivity open(boolean loggedIn) {
		if (loggedIn) {
			((BaseApplication) RuntimeEnvironment.getApplication()).setUserid(120860L);
		}
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListActivity.class).putExtra("entry", ENTRY);
		return Robolectric.buildActivity(ListActivity.class, intent).setup().get();
	}

	/** Writes a local tab file (files/repo/<name>) of the given version: tabs 1, 2, ... with the given entries. */
	static void localTabs(String name, int version, String... entries) throws IOException {
		StringBuilder tabs = new StringBuilder("{\"version\":" + version + ",\"code\":200,\"result\":[");
		for (int i = 0; i < entries.length; i++) {
			// A comma goes before every tab except the first, keeping the array valid for any
			// number of entries, including none.
			tabs.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"title\":\"t").append(i + 1)
					.append("\",\"entry\":\"http://api.newsplugin.example").append(entries[i]).append("\"}");
		}
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "repo/" + name);
		// The repo folder may not exist yet in a fresh test's files directory.
		file.getParentFile().mkdirs();
		FileUtils.writeTxtFile(tabs.append("]}").toString(), file);
	}

	/** The news tabs from a local tab file as new as the server's three tabs, so the pager keeps its pages. */
	static ListActivity openAsServed() throws IOException {
		// Version 2 is the version of the served tab file (the first test finds it written with
		// "version":2), so a newer remote file is not adopted and the three pages are not rebuilt
		// mid-test.
		localTabs("news_pageitems1.json", 2, "/news/list.php?cat=1", "/news/list.php?cat=2", "/news/list.php?cat=3");
		return open(true);
	}

	static PagerAdapter tabs(ListActivity activity) {
		return ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
	}

	/** The list of the first tab the pager holds now, once its first page has arrived. */
	static ListView firstList(ListActivity activity) {
		// Waits first for the fragment's view and then for at least one row, so callers get a list
		// whose first page has been shown.
		Fragment first = ((FragmentPagerAdapter) tabs(activity)).getItem(0);
		StandIn.idleUntil(() -> first.getView() != null);
		PullToRefreshListView pull = first.getView().findViewById(R.id.pullToRefreshListView1);
		StandIn.idleUntil(() -> rows(pull.getRefreshableView()) > 0);
		return pull.getRefreshableView();
	}

	/** A finger drag on the list's pull-to-refresh view, after scrolling the list to the end it pulls from. */
	static void drag(ListView list, float fromY, float toY) {
		// An upward drag (fromY > toY) is a pull-up for the next page and needs the list at its
		// last row; a downward drag reloads and needs it at row 0, since the pull only engages at
		// the matching end.
		list.setSelection(fromY > toY ? rows(list) - 1 : 0);
		StandIn.settle();
		// The ListView's parent is the pull-to-refresh view that handles the drag.
		View pull = (View) list.getParent();
		// Down, two moves and up, 10 ms apart; drag(list, 300, 100) touches down at 300, moves to
		// 200 then 100, and lifts at 100.
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, (fromY + toY) / 2, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 10, toY, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 10, toY, 0));
		StandIn.settle();
	}

	/** A pull-up that fails on the network, then another once the stand-in answers again. */
	static void pullUpFailingOnce(ListView list) throws IOException {
		StandIn.start().stop();
		drag(list, 300, 100);
		// The second pull-up must wait until the failed one has ended its refresh, or the pull
		// view would ignore it.
		StandIn.idleUntil(() -> !((PullToRefreshListView) list.getParent()).isRefreshing());
		StandIn.start();
		drag(list, 300, 100);
	}

	/** The rows the app's adapter holds, without the loading footer. */
	static int rows(ListView list) {
		// The footer is counted by getCount() but is not a news row, so it is subtracted.
		return list.getCount() - list.getFooterViewsCount();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void tabsComeFromTheAssetThenFromANewerRemoteFile() throws Exception {
		// The asset gives two tabs at first; once the server's three-tab file arrives the pager is
		// rebuilt and the first tab's old fragment loses its view.
		ListActivity activity = open(true);
		assertEquals(2, tabs(activity).getCount());
		assertEquals("法治", tabs(activity).getPageTitle(1));
		Fragment local = ((FragmentPagerAdapter) tabs(activity)).getItem(0);
		firstList(activity);

		StandIn.idleUntil(() -> tabs(activity).getCount() == 3);
		assertEquals("民生", tabs(activity).getPageTitle(2));
		firstList(activity);
		assertNull(local.getView());
		// The adopted remote tab file is written to the activity's entry path.
		assertTrue(FileUtils.readTxtFile(activity.getEntryPath()).contains("\"version\":2"));

		// The first back press only shows "press again to exit"; the second one finishes.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusesWithoutUserAndKeepsTabsWhenRemoteIsNotNewer() throws Exception {
		ListActivity refused = open(false);
		assertTrue(refused.isFinishing());
		assertEquals("请先登录", StandIn.tips());

		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "repo/news_pageitems1.json");
		// A local tab file of the same version as the server's, with one tab, must be kept as it
		// is.
		String local = "{\"version\":2,\"code\":200,\"result\":[{\"id\":1,\"title\":\"本地\",\"entry\":\""
				+ "http://api.newsplugin.example/news/list.php?cat=1\"}]}";
		file.getParentFile().mkdirs();
		FileUtils.writeTxtFile(local, file);
		ListActivity activity = open(true);
		firstList(activity);
		// Waits for the one entry request and lets its answer be handled before checking that
		// neither the tabs nor the file changed.
		StandIn.idleUntil(() -> StandIn.count("/entry.php") == 1);
		StandIn.settle();
		assertEquals(1, tabs(activity).getCount());
		assertEquals("本地", tabs(activity).getPageTitle(0));
		assertEquals(local, FileUtils.readTxtFile(file));
	}

	@Test
	public void listShowsRowsPagesAndOpensDetails() throws Exception {
		ListActivity activity = openAsServed();
		ListView list = firstList(activity);
		// A page holds 10 rows; the row at index 3 is the fourth item, with its comment count
		// shown with the suffix "评".
		assertEquals(10, rows(list));
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("要闻：物业费争议（第4期）", text(row, R.id.tv_title));
		assertEquals("律师解读物业费争议中的常见问题与应对办法。", text(row, R.id.tv_intro));
		assertEquals("1评", text(row, R.id.tv_comments));
		ImageView pic = row.findViewById(R.id.iv_pic);
		assertEquals(View.VISIBLE, pic.getVisibility());
		// The picture loads asynchronously, so the test waits for the drawable before checking the
		// vote counts.
		StandIn.idleUntil(() -> pic.getDrawable() != null);
		assertEquals("4", text(row, R.id.tv_ding));
		assertEquals("1", text(row, R.id.tv_cai));

		// Pull-ups give 10, then 20, then 25 rows; the last page holds only 5, and a third pull-up
		// sends no page=4 request because no page is left.
		drag(list, 300, 100);
		StandIn.idleUntil(() -> rows(list) == 20);
		drag(list, 300, 100);
		StandIn.idleUntil(() -> rows(list) == 25);
		drag(list, 300, 100);
		assertEquals(0, StandIn.count("page=4"));
		// A pull-down asks for page 1 again (the second such request) and replaces the 25 rows
		// with 10.
		drag(list, 100, 300);
		StandIn.idleUntil(() -> StandIn.count("cat=1&pagesize=10&page=1") == 2);
		StandIn.idleUntil(() -> rows(list) == 10);

		// Position 1 holds the item with id 2; the row's details URL, title and details entry go
		// into the intent as extras.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent details = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(2L, details.getSerializableExtra("id"));
		assertEquals("http://api.newsplugin.example/news/detail.php?id=2", details.getStringExtra("detailUrl"));
		assertEquals("要闻：劳动合同续签（第2期）", details.getStringExtra("newsTitle"));
		assertEquals("http://api.newsplugin.example/news/details_entry.php", details.getStringExtra("entry"));
	}

	@Test
	public void votesShowTheServersCountsAndWaitForTheList() throws Exception {
		ListActivity activity = openAsServed();
		// A vote clicked before the list has loaded gives "please wait for the network" instead of
		// sending a request.
		ListFragment fragment = (ListFragment) activity.getSupportFragmentManager().getFragments().get(0);
		View early = new View(activity);
		early.setId(R.id.tv_ding);
		early.setTag(new News());
		fragment.onClick(early);
		assertEquals("请等待网络连接", StandIn.tips());

		ListView list = firstList(activity);
		// After each vote the row shows the count from the server's answer, 2 here, not a local
		// increment.
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_ding).performClick();
		StandIn.idleUntil(() -> text(list.getAdapter().getView(0, null, list), R.id.tv_ding).equals("2"));
		assertEquals("点赞成功", StandIn.tips());
		list.getAdapter().getView(0, null, list).findViewById(R.id.tv_cai).performClick();
		StandIn.idleUntil(() -> text(list.getAdapter().getView(0, null, list), R.id.tv_cai).equals("2"));
		assertEquals("已踩", StandIn.tips());
		// A down-vote is a POST to bad.php carrying the row's id, aid and the user id.
		assertEquals(1, StandIn.count("POST /news/bad.php?id=0&aid=1&userid=120860"));
	}

	@Test
	public void aFailedPageIsAskedAgainARebuiltViewStartsAtPageOneAndAnErrorEndsThePull() throws Exception {
		// A failed pull-up is asked for again, so the next pull-up still reaches 20 rows; moving
		// the pager two pages away and back rebuilds the first page's view, which starts again at
		// 10 rows.
		ListActivity activity = openAsServed();
		ListView list = firstList(activity);
		pullUpFailingOnce(list);
		StandIn.idleUntil(() -> rows(list) == 20);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(0, false);
		ListView rebuilt = firstList(activity);
		StandIn.idleUntil(() -> rows(rebuilt) == 10);

		// Version 9 beats the server's file, so this new activity keeps a tab whose entry answers
		// with an error.
		localTabs("news_pageitems1.json", 9, "/comments/list.php");
		Fragment error = ((FragmentPagerAdapter) tabs(open(true))).getItem(0);
		StandIn.idleUntil(() -> error.getView() != null);
		PullToRefreshListView pull = error.getView().findViewById(R.id.pullToRefreshListView1);
		StandIn.settle();
		drag(pull.getRefreshableView(), 100, 300);
		StandIn.idleUntil(() -> !pull.isRefreshing());
		// Two requests: the first load and the pull-down, which must end despite the error answer.
		assertEquals(2, StandIn.count("/comments/list.php"));
	}

	@Test
	public void cachedFirstPageShowsAndAFailedReloadEndsTheRefresh() throws Exception {
		firstList(open(true));
		StandIn.start().stop();

		ListView list = firstList(open(true));
		assertEquals(10, rows(list));
		PullToRefreshListView pull = (PullToRefreshListView) list.getParent();
		drag(list, 100, 300);
		StandIn.idleUntil(() -> !pull.isRefreshing());
		assertEquals(10, rows(list));
	}

	@Test
	public void responseDefaultsForMissingApisAndCustomKeys() {
		// getApiUri returns null for a name missing from "apis" or when there is no "apis" at all;
		// getCustom returns the given default for a missing key.
		Response response = new Response("{\"code\":200,\"apis\":{\"goodapi\":\"u\"},\"custom\":{\"good\":\"3\"}}");
		assertEquals("u", response.getApiUri("goodapi"));
		assertNull(response.getApiUri("badapi"));
		assertEquals("3", response.getCustom("good", "0"));
		assertEquals("0", response.getCustom("bad", "0"));
		assertNull(new Response("{\"code\":404}").getApiUri("goodapi"));
	}
}
