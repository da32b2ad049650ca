/*
 * Tests that MainActivity's two buttons start ListActivity and ReviewsActivity with their entry
 * URLs, and that the first button stores user id 120860.
 */
package com.mellatra.plugin.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mellatra.core.util.SpUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start screen opens the news tabs and the review tabs for user 120860. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@Test
	public void buttonsOpenTheTabScreensWithTheirEntries() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);

		// Clicking the first button also saves the user id that the tab screens require.
		main.findViewById(R.id.button1).performClick();
		Intent news = shadowOf(main).getNextStartedActivity();
		assertEquals(ListActivity.class.getName(), news.getComponent().getClassName());
		assertEquals("http://api.newsplugin.example/entry.php", news.getStringExtra("entry"));
		// The user id is read back from SpUtils, so it must have been saved before the activity
		// was started.
		assertEquals(120860L, SpUtils.getInstance(main).getUserid());

		main.findViewById(R.id.button2).performClick();
		// The intent is the second one started, because the first was taken by the earlier call.
		Intent reviews = shadowOf(main).getNextStartedActivity();
		assertEquals(ReviewsActivity.class.getName(), reviews.getComponent().getClassName());
		assertEquals("http://api.newsplugin.example/reviews_entry.php", reviews.getStringExtra("entry"));
	}
}
