/*
 * Checks through StartApp.launch that starting the app lands on ReminderTabs with four tabs, with
 * ChooseReminderType as the current tab's activity.
 */
package com.ixlavan.callreminder.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startOpensTheTabsWithChooseReminderTypeShowing() {
		Activity screen = StartApp.launch();

		assertTrue(screen instanceof ReminderTabs);
		ReminderTabs tabs = (ReminderTabs) screen;
		assertEquals(4, tabs.getTabWidget().getTabCount());
		assertTrue(tabs.getCurrentActivity() instanceof ChooseReminderType);
	}
}
