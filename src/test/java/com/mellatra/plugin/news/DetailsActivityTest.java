package com.mellatra.plugin.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mellatra.core.BaseApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The details page, its page bridge "lbnews", and sharing a news item. */
@RunWith(RobolectricTestRunner.class)
public class DetailsActivityTest {
	static final String HOST = "http://api.newsplugin.example";
	static final String TITLE = "要闻：劳动合同续签（第2期）";

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	/** DetailsActivity with the intent ListFragment sends, once its entry has answered. */
	static DetailsActivity open(long id) {
		return start(id).get();
	}

	/**
	 * The user id must be set before the activity starts, because it is sent with the entry
	 * request (userid=120860 in the details test).
	 */
	static ActivityController<DetailsActivity> start(long id) {
		((BaseApplication) RuntimeEnvironment.getApplication()).setUserid(120860L);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class).putExtra("id", id)
				.putExtra("detailUrl", HOST + "/news/detail.php?id=" + id)
				.putExtra("entry", HOST + "/news/details_entry.php").putExtra("newsTitle", TITLE);
		// setup() runs the activity through create, start and resume, so the web view and bridge
		// exist when it returns.
		ActivityController<DetailsActivity> controller = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
		// The bottom bar turns visible only after the entry answer has been handled; idleUntil
		// fails after ten seconds.
		StandIn.idleUntil(() -> controller.get().findViewById(R.id.ll_bottom).getVisibility() == View.VISIBLE);
		return controller;
	}

	static Intent next(Activity activity, Class<?> screen, long id) {
		// getNextStartedActivity removes the intent it returns, so successive calls see successive
		// starts.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// The id is autoboxed to Long, so the extra must have been put as a long; a String or
		// Integer "id" would fail here.
		assertEquals(id, intent.getSerializableExtra("id"));
		return intent;
	}

	/** The share chooser's ACTION_SEND carries the news title and its share URL. */
	static void assertShared(Activity activity, String title, long id) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(title, send.getStringExtra(Intent.EXTRA_SUBJECT));
		// Only the tail of the text is checked, so the app may put words before the share URL.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(HOST + "/share/" + id + ".html"));
	}

	@Test
	public void detailsLoadPageAndEntryThenBarOpensCommentsAndCloses() {
		DetailsActivity activity = open(2);
		WebView web = activity.findViewById(R.id.webView1);
		// The page loads detailUrl with "&debug=true" appended.
		assertEquals(HOST + "/news/detail.php?id=2&debug=true", shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getJavascriptInterface("lbnews") instanceof RemoteInvokeService);
		assertEquals(1, StandIn.count("GET /news/details_entry.php?primarykey=2&userid=120860"));

		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link on the API host stays in the web view; a link on another host leaves the web view
		// URL unchanged and starts an ACTION_VIEW intent instead.
		client.shouldOverrideUrlLoading(web, HOST + "/news/detail.php?id=3");
		assertEquals(HOST + "/news/detail.php?id=3", shadowOf(web).getLastLoadedUrl());
		client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page");
		assertEquals(HOST + "/news/detail.php?id=3", shadowOf(web).getLastLoadedUrl());
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://elsewhere.example/page", outside.getDataString());

		activity.findViewById(R.id.iv_comment).performClick();
		assertEquals(HOST + "/comments/entry.php", next(activity, CommentListActivity.class, 2L).getStringExtra("entry"));
		activity.findViewById(R.id.iv_back).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void shareShowsOnlyOnceTheEntryGaveAShareUrl() {
		DetailsActivity activity = open(2);
		View share = activity.findViewById(R.id.iv_share);
		assertEquals(View.VISIBLE, share.getVisibility());
		share.performClick();
		assertShared(activity, TITLE, 2);

		// For id 5 the share icon stays GONE, and the action-bar logo still closes the screen.
		DetailsActivity none = open(5);
		assertEquals(View.GONE, none.findViewById(R.id.iv_share).getVisibility());
		none.findViewById(R.id.actionbar_home_logo).performClick();
		assertTrue(none.isFinishing());

		// CommentListActivity is built directly for id 3; its share icon appears only after its
		// own answer arrives, hence the wait.
		Intent intent = new Intent(activity, CommentListActivity.class).putExtra("id", 3L)
				.putExtra("entry", HOST + "/comments/entry.php");
		CommentListActivity list = Robolectric.buildActivity(CommentListActivity.class, intent).setup().get();
		View listShare = list.findViewById(R.id.iv_share);
		StandIn.idleUntil(() -> listShare.getVisibility() == View.VISIBLE);
		listShare.performClick();
		// The subject comes from the comment list's own data for id 3, not from TITLE.
		assertShared(list, "要闻：网购退货维权（第3期）", 3);
	}

	@Test
	public void bridgeCallsFromThePageReachTheScreen() {
		DetailsActivity activity = open(2);
		WebView web = activity.findViewById(R.id.webView1);
		RemoteInvokeService bridge = (RemoteInvokeService) shadowOf(web).getJavascriptInterface("lbnews");
		// showSuccess and showError show a tips toast (icon plus text, read by StandIn.tips),
		// while alert shows a plain toast.
		bridge.showSuccess("已收藏");
		assertEquals("已收藏", StandIn.tips());
		bridge.showError("收藏失败");
		assertEquals("收藏失败", StandIn.tips());
		bridge.alert("提示");
		assertEquals("提示", ShadowToast.getTextOfLatestToast());

		// The page passes ids as strings; the started intent carries them as Long (2L here, 3L
		// below).
		bridge.doOpenLawyerComments("2");
		assertEquals(HOST + "/comments/entry.php", next(activity, CommentListActivity.class, 2L).getStringExtra("entry"));
		bridge.doOpenDetails("3", "相关", HOST + "/news/detail.php?id=3");
		Intent details = next(activity, DetailsActivity.class, 3L);
		assertEquals(HOST + "/news/detail.php?id=3", details.getStringExtra("detailUrl"));
		assertEquals(HOST + "/news/details_entry.php", details.getStringExtra("entry"));
		assertEquals("相关", details.getStringExtra("newsTitle"));

		// The activity starts only after the looper runs, hence settle(); the JSON object's keys
		// become string extras and the intent is limited to the app's own package.
		bridge.doOpenActivity(null, "com.example.OPEN", "{\"k\":\"v\"}");
		StandIn.settle();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.OPEN", opened.getAction());
		assertEquals(activity.getPackageName(), opened.getPackage());
		assertEquals("v", opened.getStringExtra("k"));
		bridge.goNetSetting();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		// reload() loads detailUrl as given, without the "&debug=true" of the first load.
		bridge.reload();
		assertEquals(HOST + "/news/detail.php?id=2", shadowOf(web).getLastLoadedUrl());
		bridge.setResult(Activity.RESULT_OK);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		bridge.finish();
		assertTrue(activity.isFinishing());
	}
}
