package com.mellatra.plugin.news;

import static com.mellatra.plugin.news.ListActivityTest.drag;
import static com.mellatra.plugin.news.ListActivityTest.pullUpFailingOnce;
import static com.mellatra.plugin.news.ListActivityTest.rows;
import static com.mellatra.plugin.news.ListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.core.BaseApplication;
import com.mellatra.core.service.impl.CacheServiceImpl;
import com.mellatra.core.util.MD5Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** The review tabs and their lists; a vote and a details page opened from a review row. */
@RunWith(RobolectricTestRunner.class)
public class ReviewsActivityTest {
	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	private static ReviewsActivity open(String entry) {
		((BaseApplication) RuntimeEnvironment.getApplication()).setUserid(120860L);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReviewsActivity.class).putExtra("entry", entry);
		return Robolectric.buildActivity(ReviewsActivity.class, intent).setup().get();
	}

	private static FragmentPagerAdapter tabs(ReviewsActivity activity) {
		return (FragmentPagerAdapter) ((ViewPager) activity.findViewById(R.id.pager)).getAdapter();
	}

	/** The list of the page whose fragment has the given class, once it has rows. */
	private static ListView list(ReviewsActivity activity, Class<?> page) {
		// A one-element array lets the lambda store the list it finds; the wait ends only once
		// that list also has rows.
		ListView[] list = new ListView[1];
		StandIn.idleUntil(() -> {
			List<Fragment> all = activity.getSupportFragmentManager().getFragments();
			// getFragments() can return null before any fragment is added, so an empty list is
			// used instead.
			for (Fragment f : all == null ? List.<Fragment>of() : all) {
				// When more than one fragment matches, the last one in the manager's order wins.
				if (page.isInstance(f) && f.getView() != null) {
					list[0] = ((PullToRefreshListView) f.getView().findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
				}
			}
			return list[0] != null && rows(list[0]) > 0;
		});
		return list[0];
	}

	/** The list of the page at the given position, once the pager shows it. */
	private static ListView page(ReviewsActivity activity, int position) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position, false);
		// setCurrentItem without animation makes the pager create the page at once; the wait then
		// covers the fragment's view.
		Fragment fragment = tabs(activity).getItem(position);
		StandIn.idleUntil(() -> fragment.getView() != null);
		return ((PullToRefreshListView) fragment.getView().findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
	}

	/** A local tab file newer than the server's: tabs 1, 2 and 3 with the given entries. */
	private static void localTabs(String... entries) throws Exception {
		// The shared writer is reused under the review tabs' file name, so tab titles are "t1" to
		// "t3".
		ListActivityTest.localTabs("news_reviews_page1.json", 9, entries);
	}

	@Test
	public void tabsComeFromTheAssetThenTheServerWithTheirPages() {
		ReviewsActivity activity = open("http://api.newsplugin.example/reviews_entry.php");
		// The asset gives three tabs; the server's tab file then renames them and picks one
		// fragment class per position.
		assertEquals(3, tabs(activity).getCount());
		assertEquals("收到的评论", tabs(activity).getPageTitle(2));
		page(activity, 0);
		Fragment local = tabs(activity).getItem(0);
		StandIn.idleUntil(() -> "热点".equals(tabs(activity).getPageTitle(0)));
		page(activity, 0);
		assertNull(local.getView());
		assertEquals("我的评论", tabs(activity).getPageTitle(1));
		assertEquals("评论我的", tabs(activity).getPageTitle(2));
		assertEquals(ReviewsFragment.class, tabs(activity).getItem(0).getClass());
		assertEquals(ReviewsFromFragment.class, tabs(activity).getItem(1).getClass());
		assertEquals(ReviewsToFragment.class, tabs(activity).getItem(2).getClass());
	}

	@Test
	public void refusesWithoutUserAndAnEmptyEntryFallsBack() {
		// Without a user id or an entry the activity finishes with the "please log in" tip.
		assertTrue(Robolectric.buildActivity(ReviewsActivity.class).setup().get().isFinishing());
		assertEquals("请先登录", StandIn.tips());

		// An empty entry falls back to the default reviews_entry.php, which is requested exactly
		// once.
		ReviewsActivity activity = open("");
		StandIn.idleUntil(() -> "热点".equals(tabs(activity).getPageTitle(0)));
		assertEquals(1, StandIn.count("GET /reviews_entry.php"));
	}

	@Test
	public void listsVoteAndARowOpensDetailsThatPostWithItsTitle() throws Exception {
		localTabs("/news/list.php?cat=1", "/reviews/from.php", "/reviews/to.php");
		ReviewsActivity activity = open("http://api.newsplugin.example/reviews_entry.php");
		ListView news = list(activity, ReviewsFragment.class);
		assertEquals("要闻：房屋租赁纠纷（第1期）", text(news.getAdapter().getView(0, null, news), R.id.tv_title));
		ListView from = list(activity, ReviewsFromFragment.class);
		String title = "要闻：劳动合同续签（第12期）";
		View row = from.getAdapter().getView(0, null, from);
		assertEquals(title, text(row, R.id.tv_title));
		// The subject wraps the news title as 评论《title》.
		assertEquals("评论《" + title + "》", text(row, R.id.tv_subject));
		assertEquals("我觉得这条交通新规解读很有用（12-0）", text(row, R.id.tv_intro));
		// The expected time comes from the same pattern in the JVM's time zone, so the check holds
		// in any zone.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700012000000L)), text(row, R.id.tv_time));
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		ListView to = list(activity, ReviewsToFragment.class);
		assertEquals("我觉得这条房屋租赁纠纷很有用（9-1）", text(to.getAdapter().getView(1, null, to), R.id.tv_intro));

		row.findViewById(R.id.tv_ding).performClick();
		StandIn.idleUntil(() -> text(from.getAdapter().getView(0, null, from), R.id.tv_ding).equals("1"));
		// A vote on a review row goes to comments/good.php with the review's id (40) and its news
		// id as aid (12).
		assertEquals(1, StandIn.count("/comments/good.php?id=40&aid=12"));
		assertEquals("点赞成功", StandIn.tips());

		from.performItemClick(row, 0, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(12L, intent.getSerializableExtra("id"));
		assertEquals("http://api.newsplugin.example/news/detail.php?id=12", intent.getStringExtra("detailUrl"));
		assertEquals("http://api.newsplugin.example/news/details_entry.php", intent.getStringExtra("entry"));
		assertEquals(title, intent.getStringExtra("newsTitle"));

		// The same intent opens details; once the entry has answered, the comment dialog posts the
		// text with typeid 900 and the news title.
		DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
		StandIn.idleUntil(() -> details.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
		details.findViewById(R.id.tv_comment).performClick();
		StandIn.settle();
		View dialog = ((CommentDialog) details.getFragmentManager().findFragmentByTag("commentDialog")).getView();
		((EditText) dialog.findViewById(R.id.editText1)).setText("好文");
		dialog.findViewById(R.id.button1).performClick();
		StandIn.idleUntil(() -> "评论成功".equals(StandIn.tips()));
		assertEquals(1, StandIn.count("comment=好文&typeid=900&title=" + title));
	}

	@Test
	public void aFailedNextPageIsAskedForAgainAndARebuiltViewStartsFromPageOne() throws Exception {
		localTabs("/news/list.php?cat=1", "/reviews/from.php", "/reviews/from.php");
		ReviewsActivity activity = open("http://api.newsplugin.example/reviews_entry.php");
		// Expected rows after two pull-ups, the first failing: 20 for the news list, and 12 for
		// each review list, whose second page holds 2 rows.
		int[] paged = { 20, 12, 12 };
		for (int position = 0; position < 3; position++) {
			ListView list = page(activity, position);
			StandIn.idleUntil(() -> rows(list) == 10);
			// Lets the first page's answer settle so the pull-up is not swallowed by a refresh
			// still in progress.
			StandIn.settle();
			pullUpFailingOnce(list);
			int rows = paged[position];
			StandIn.idleUntil(() -> rows(list) == rows);
		}
		// Returning to pages 0 and 2 rebuilds their views, which start again at page one with 10
		// rows.
		ListView first = page(activity, 0);
		StandIn.idleUntil(() -> rows(first) == 10);
		ListView last = page(activity, 2);
		StandIn.idleUntil(() -> rows(last) == 10);
	}

	@Test
	public void anErrorAnswerEndsThePullAndRecycledRowsDropEmptyText() throws Exception {
		// All three tabs use an entry that answers with an error, so only the seeded cache
		// supplies rows.
		localTabs("/comments/list.php", "/comments/list.php", "/comments/list.php");
		String cached = "{\"code\":200,\"page\":1,\"pagecount\":1,\"result\":[{\"id\":1,\"title\":\"标题\","
				+ "\"subject\":\"主题\",\"body\":\"内容\"},{\"id\":2,\"title\":\"\",\"subject\":\"\",\"body\":\"\"}]}";
		// The cache key is the MD5String of the list URL; the cached answer has two rows, the
		// second with empty title, subject and body.
		CacheServiceImpl.getInstance(RuntimeEnvironment.getApplication())
				.insert(MD5Utils.MD5String("http://api.newsplugin.example/comments/list.php"), cached);
		ReviewsActivity activity = open("http://api.newsplugin.example/reviews_entry.php");
		for (int position = 0; position < 3; position++) {
			ListView list = page(activity, position);
			StandIn.settle();
			drag(list, 100, 300);
			StandIn.idleUntil(() -> !((PullToRefreshListView) list.getParent()).isRefreshing());
			// After the failed pull-down ends, each page still holds its two cached rows.
			assertEquals(2, rows(list));
			if (position > 0) {
				// Row 0's view is passed in as the convert view, so row 1 must overwrite the texts
				// left by row 0 with empty strings.
				View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
				assertEquals("", text(row, R.id.tv_title) + text(row, R.id.tv_subject) + text(row, R.id.tv_intro));
			}
		}
	}
}
