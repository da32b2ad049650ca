/*
 * Robolectric tests of the details page's comment dialog, run against StandIn, which each case
 * starts and then queries for recorded request counts and the latest tip text. The static helpers
 * open the dialog by tapping the comment bar, read its text box and tap its views. The cases cover
 * a draft kept across closing and reopening, a dialog rebuilt with its activity, and empty or
 * refused comments, checked through SpUtils and recorded requests.
 */
package com.mellatra.plugin.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import com.mellatra.core.util.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Commenting from the details page, the draft kept under news_comment_<id>, refused comments. */
@RunWith(RobolectricTestRunner.class)
public class CommentDialogTest {
	/**
	 * Every case opens news 2, so this is the one draft key they check.
	 */
	private static final String KEY = "news_comment_2";
	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	/** Taps tv_comment and returns the dialog once shown. */
	static CommentDialog dialog(DetailsActivity activity) {
		activity.findViewById(R.id.tv_comment).performClick();
		// Commits the pending show transaction now, so the tag lookup can find the dialog.
		activity.getFragmentManager().executePendingTransactions();
		StandIn.settle();
		return (CommentDialog) activity.getFragmentManager().findFragmentByTag("commentDialog");
	}

	static EditText edit(CommentDialog dialog) {
		return dialog.getView().findViewById(R.id.editText1);
	}

	static void tap(CommentDialog dialog, int id) {
		dialog.getView().findViewById(id).performClick();
		StandIn.settle();
	}

	@Test
	public void draftIsKeptOnCloseRestoredAndDroppedAfterPosting() {
		DetailsActivity activity = DetailsActivityTest.open(2);
		SpUtils sp = SpUtils.getInstance(activity);
		CommentDialog dialog = dialog(activity);
		edit(dialog).setText("好文");
		// Tapping rl_m closes the dialog without sending; the typed text must be saved as the
		// draft.
		tap(dialog, R.id.rl_m);
		assertNull(activity.getFragmentManager().findFragmentByTag("commentDialog"));
		assertEquals("好文", sp.get(KEY));

		dialog = dialog(activity);
		// Reopening fills the box from the saved draft.
		assertEquals("好文", edit(dialog).getText().toString());
		dialog.getView().findViewById(R.id.button1).performClick();
		// Waits until the draft key is cleared, the sign this test uses for a finished post.
		StandIn.idleUntil(() -> sp.get(KEY) == null);
		assertEquals("评论成功", StandIn.tips());
		// The recorded request carries the user id, an empty realName since none is stored, the
		// comment text, the type and the item's title; a count of 1 means it was sent once.
		assertEquals(1, StandIn.count("POST /comments/post.php?id=2&userid=120860&realName=&comment=好文&typeid=900&title="
				+ DetailsActivityTest.TITLE));
	}

	@Test
	public void theSystemReCreatesAnOpenDialogWithItsTextAndItStillSends() {
		ActivityController<DetailsActivity> controller = DetailsActivityTest.start(2);
		edit(dialog(controller.get())).setText("好文");
		// recreate destroys and rebuilds the activity as a configuration change would; the dialog
		// fragment must return with its typed text.
		controller.recreate();
		DetailsActivity activity = controller.get();
		// The bottom bar becoming visible marks the rebuilt page as loaded before the restored
		// dialog is looked up.
		StandIn.idleUntil(() -> activity.findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
		CommentDialog dialog = (CommentDialog) activity.getFragmentManager().findFragmentByTag("commentDialog");
		assertEquals("好文", edit(dialog).getText().toString());
		dialog.getView().findViewById(R.id.button1).performClick();
		StandIn.idleUntil(() -> SpUtils.getInstance(activity).get(KEY) == null);
		assertEquals("评论成功", StandIn.tips());
	}

	@Test
	public void emptyIsRefusedAndARefusedPostShowsItsMessageAndKeepsTheDraft() {
		DetailsActivity activity = DetailsActivityTest.open(2);
		CommentDialog dialog = dialog(activity);
		tap(dialog, R.id.button1);
		// An empty box is refused locally with a plain toast and no request.
		assertEquals("说点什么吧", ShadowToast.getTextOfLatestToast());
		assertEquals(0, StandIn.count("/comments/post.php"));

		edit(dialog).setText("   ");
		// Whitespace passes the local check, so the request is sent and the refusal shows as the
		// second toast.
		tap(dialog, R.id.button1);
		StandIn.idleUntil(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("评论内容不能为空", StandIn.tips());
		// A refused post keeps the draft exactly as typed, spaces included.
		assertEquals("   ", SpUtils.getInstance(activity).get(KEY));
	}
}
