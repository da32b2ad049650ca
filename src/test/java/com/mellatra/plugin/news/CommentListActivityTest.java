/*
 * Robolectric tests of the comment list screen, opened for news 1 with a stored user id and a
 * comment entry URI, as the details page would open it. Each case waits until the first page has
 * arrived, eleven rows counting the review head row, then checks row text, avatar loading, paging
 * by drag, a failed next page, a vote and the expand toggle of a comment's text.
 */
package com.mellatra.plugin.news;

import static com.mellatra.plugin.news.ListActivityTest.drag;
import static com.mellatra.plugin.news.ListActivityTest.pullUpFailingOnce;
import static com.mellatra.plugin.news.ListActivityTest.rows;
import static com.mellatra.plugin.news.ListActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.core.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

/** A news item's comment list (head row, paging, rows) and votes on its comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentListActivityTest {
	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	/** News 1's comment list, opened as DetailsActivity opens it, once its first page has arrived. */
	private static ListView open() {
		((BaseApplication) RuntimeEnvironment.getApplication()).setUserid(120860L);
		// The id and entry extras are what the screen reads to know which item's comments to
		// request and from where.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class)
				.putExtra("id", 1L).putExtra("entry", "http://api.newsplugin.example/comments/entry.php");
		CommentListActivity activity = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
		ListView list = ((PullToRefreshListView) activity.findViewById(R.id.pullToRefreshListView1)).getRefreshableView();
		// Eleven rows means the head row plus the first page has been bound.
		StandIn.idleUntil(() -> rows(list) == 11);
		return list;
	}

	@Test
	public void showsTheReviewThenCommentsPageByPage() {
		ListView list = open();
		// Position 0 is the review head row, not a comment.
		View head = list.getAdapter().getView(0, null, list);
		assertEquals("李律师的点评", text(head, R.id.tv_userName));
		assertEquals("律师解读房屋租赁纠纷中的常见问题与应对办法。", text(head, R.id.tv_intro));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("周律师的评价", text(row, R.id.tv_userName));
		// Formatted in the default zone as the screen does, so the check holds in any time zone;
		// the milliseconds are the created seconds times 1000.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700001110000L)), text(row, R.id.tv_time));
		assertEquals("我觉得这条房屋租赁纠纷很有用（1-11）", text(row, R.id.tv_intro));
		ImageView avatar = row.findViewById(R.id.iv_head);
		// The image loader fills the avatar asynchronously, so the drawable appears only after
		// idling.
		StandIn.idleUntil(() -> avatar.getDrawable() != null);

		// Dragging from y 300 up to 100 pulls up for the next page, which adds two rows.
		drag(list, 300, 100);
		StandIn.idleUntil(() -> rows(list) == 13);
		drag(list, 300, 100);
		// A further pull-up sends no page=3 request, so paging stops at the page count.
		assertEquals(0, StandIn.count("page=3"));
		// Dragging down from 100 to 300 refreshes: page 1 is requested a second time and the list
		// drops back to eleven rows.
		drag(list, 100, 300);
		StandIn.idleUntil(() -> StandIn.count("page=1") == 2);
		StandIn.idleUntil(() -> rows(list) == 11);
	}

	@Test
	public void aFailedNextPageEndsThePullAndIsAskedForAgain() throws Exception {
		ListView list = open();
		// One next-page request fails; the pull must end and the same page be asked for again
		// until two more rows arrive.
		pullUpFailingOnce(list);
		StandIn.idleUntil(() -> rows(list) == 13);
	}

	@Test
	public void voteShowsTheServersCount() {
		ListView list = open();
		list.getAdapter().getView(1, null, list).findViewById(R.id.tv_ding).performClick();
		StandIn.idleUntil(() -> text(list.getAdapter().getView(1, null, list), R.id.tv_ding).equals("1"));
		// The vote request names comment 12 and item 1, and the shown count comes from the
		// server's answer.
		assertEquals(1, StandIn.count("/comments/good.php?id=12&aid=1"));
		assertEquals("点赞成功", StandIn.tips());
	}

	@Test
	public void tapTogglesTheTextAndTheRowKeepsItsState() {
		ListView list = open();
		View row = list.getAdapter().getView(1, null, list);
		TextView intro = row.findViewById(R.id.tv_intro);
		// Collapsed text allows three lines, MoreTextView's collapsed limit.
		assertEquals(3, intro.getMaxLines());
		intro.performClick();
		assertEquals(Integer.MAX_VALUE, intro.getMaxLines());
		// Rebinding the same view as convertView must keep the expanded state stored for that
		// comment.
		list.getAdapter().getView(1, row, list);
		assertEquals(Integer.MAX_VALUE, intro.getMaxLines());
		intro.performClick();
		assertEquals(3, intro.getMaxLines());
	}
}
