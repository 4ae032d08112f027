package com.solverel.perfectpower.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cn.jpush.android.api.JPushInterface;

import com.solverel.perfectpower.R;
import com.solverel.perfectpower.TestApp;
import com.solverel.perfectpower.standins.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen's tabs and unread badge. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

	static final int[] TABS = {R.id.main_home_RL, R.id.main_history_RL, R.id.main_msg_RL, R.id.main_more_RL};
	static final int[] ICONS = {R.id.main_home, R.id.main_history, R.id.main_msg, R.id.main_more};
	static final int[] TEXTS = {R.id.main_home_text, R.id.main_history_text, R.id.main_msg_text, R.id.main_more_text};

	/** Exactly tab x's fragment shows, its icon is selected and its text blue; the others are not. */
	static void assertTab(MainActivity main, int x) {
		TestApp.run(0);
		for (int i = 0; i < 4; i++) {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag("Main_" + i);
			// A fragment that was never added counts as not shown, so tabs that have not been
			// visited still pass the check.
			assertEquals("tab " + i, i == x, f != null && f.isVisible());
			assertEquals(i == x, main.findViewById(ICONS[i]).isSelected());
			assertEquals(main.getResources().getColor(i == x ? R.color.blue_normal : R.color.white_hint_b),
					((TextView) main.findViewById(TEXTS[i])).getCurrentTextColor());
		}
	}

	/** Each tab shows its own fragment only and colours itself. */
	@Test
	public void tabsSwapFragmentsAndColourTheirTab() {
		MainActivity main = TestApp.loggedIn();
		assertTab(main, 0);
		// This order visits every tab, goes back to Home, then jumps to a tab that is not next to
		// it, so each switch must hide whichever tab was open before.
		for (int x : new int[] {1, 2, 3, 0, 2}) {
			main.findViewById(TABS[x]).performClick();
			assertTab(main, x);
		}
	}

	/** A digit in a circle, 10-99 in an oval, more as "99+", hidden at 0; the count is asked for on each resume. */
	@Test
	public void badgeFollowsTheServersUnreadCount() {
		MainActivity main = TestApp.loggedIn();
		TextView badge = (TextView) main.findViewById(R.id.main_msg_noread_num);
		String userId = TestApp.server().users().get(TestApp.server().users().size() - 1).userId;
		// filed carries over between rounds, so only the difference is added each time: going from
		// 3 to 42 files 39 more messages, and going from 99 to 120 files 21 more.
		int filed = 0;
		for (int count : new int[] {3, 42, 99, 120, 0}) {
			for (; filed < count; filed++) {
				TestApp.server().addMessage(userId, "Alert " + filed, "text", "1");
			}
			for (WebServiceStandIn.Msg m : TestApp.server().messages()) {
				// Only the count-0 round marks this user's messages read; in the other rounds
				// every filed message stays as it was.
				m.isRead = count == 0 && m.userId.equals(userId) ? "1" : m.isRead;
			}
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
			// For example, 3 gives "3", 99 gives "99", 120 gives "99+", and 0 gives "", meaning
			// the badge is hidden.
			String want = count == 0 ? "" : count > 99 ? "99+" : String.valueOf(count);
			TestApp.until(() -> want.equals(badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : ""));
			if (count > 0) {
				// A count of 3 expects the circle; 42, 99 and 120 expect the oval.
				assertEquals(count < 10 ? R.drawable.message_circle : R.drawable.message_ovalcircle,
						shadowOf(badge.getBackground()).getCreatedFromResId());
			}
		}
	}

	/** A tap on a push notification opens the Messages tab; other extras leave Home; resuming again works. */
	@Test
	public void pushNotificationOpensMessages() {
		TestApp.loggedIn();
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).addCategory(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_EXTRA, "{}"));
		// This is a one-element array so the lambda can store the started intent.
		Intent[] opened = new Intent[1];
		TestApp.until(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(MainActivity.class.getName(), opened[0].getComponent().getClassName());
		ActivityController<MainActivity> push = Robolectric.buildActivity(MainActivity.class, opened[0]).setup();
		assertTab(push.get(), 2);
		// Pausing and resuming again must keep the Messages tab shown.
		push.pause().resume();
		assertTab(push.get(), 2);
		// An intent whose extras are not the notification's should open on Home.
		MainActivity other = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("x", "y")).setup().get();
		assertTab(other, 0);
	}
}
