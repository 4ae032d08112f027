package com.solverel.perfectpower.main.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.solverel.perfectpower.R;
import com.solverel.perfectpower.TestApp;
import com.solverel.perfectpower.base.PerfectPowerApplication;
import com.solverel.perfectpower.main.MainActivity;
import com.solverel.perfectpower.standins.WebServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** The message list and a message's detail, against the web-service stand-in (a tall screen shows every row). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MessagesTest {

	/**
	 * The tall screen lays out every row, since rows() reads only laid-out children.
	 */
	MainActivity main;
	String userId;
	View tab;

	/** Logs in, files the messages (even ones function notices, odd ones official, all unread), opens the Messages tab. */
	ListView messages(String... titles) {
		main = TestApp.loggedIn();
		userId = TestApp.server().users().get(TestApp.server().users().size() - 1).userId;
		for (int i = 0; i < titles.length; i++) {
			file(titles[i], i);
		}
		main.findViewById(R.id.main_msg_RL).performClick();
		TestApp.run(0);
		tab = main.getSupportFragmentManager().findFragmentByTag("Main_2").getView();
		// The first page holds at most ten rows.
		TestApp.until(() -> rows().size() == Math.min(titles.length, 10));
		return list();
	}

	void file(String title, int i) {
		// Even indexes are filed as type "1" and odd ones as "2".
		TestApp.server().addMessage(userId, title, "Text " + title, i % 2 == 0 ? "1" : "2");
	}

	static String[] notes(int n) {
		String[] out = new String[n];
		for (int i = 0; i < n; i++) {
			out[i] = "Note " + i;
		}
		return out;
	}

	/** The rows "Note <from>" down to "Note <to>" as filed by messages(notes(n)), unread. */
	static List<String> notes(int from, int to) {
		List<String> out = new ArrayList<String>();
		// Newest first, so counts down.
		for (int i = from; i >= to; i--) {
			out.add("Note " + i + (i % 2 == 0 ? " f*" : " o*"));
		}
		return out;
	}

	WebServiceStandIn.Msg msg(String title) {
		for (WebServiceStandIn.Msg m : TestApp.server().messages()) {
			if (m.userId.equals(userId) && m.title.equals(title)) {
				return m;
			}
		}
		return null;
	}

	ListView list() {
		return ((PullToRefreshListView) tab.findViewById(R.id.fragment_msg_pulllist)).getRefreshableView();
	}

	/** The shown rows as "<title> <icon>", icon f (function notice) or o (official), "*" when unread. */
	List<String> rows() {
		TestApp.run(0);
		ListView list = list();
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.part_msg_title);
			// Children without a title are the list's header or footer and are skipped.
			if (title != null) {
				int icon = shadowOf(list.getChildAt(i).findViewById(R.id.part_msg_image).getBackground()).getCreatedFromResId();
				out.add(title.getText() + " " + (icon == R.drawable.message_function ? "f" : icon == R.drawable.message_function_noread ? "f*"
						: icon == R.drawable.message_official ? "o" : icon == R.drawable.message_official_noread ? "o*" : "?"));
			}
		}
		return out;
	}

	int count() {
		// The header makes getAdapter a wrapper; the wrapped count holds messages only.
		return ((HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter().getCount();
	}

	String badge() {
		TextView b = (TextView) main.findViewById(R.id.main_msg_noread_num);
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
	}

	/** Drags the list by dy pixels and lets go: down (dy > 0) pulls to refresh, up loads more. */
	void drag(float dy) {
		View ptr = tab.findViewById(R.id.fragment_msg_pulllist);
		long t = SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f, y = ptr.getHeight() / 2f;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Forty moves of dy/40 each, so the library sees a gradual drag.
		for (int i = 1; i <= 40; i++) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + dy * i / 40, 0));
		}
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 41, MotionEvent.ACTION_UP, x, y + dy, 0));
	}

	/** The first page with read and unread icons; pull down reloads it, pull up adds the next page. */
	@Test
	public void listPagesAndRefreshes() {
		messages(notes(12));
		// Of 12 filed, the first page shows the ten newest, Note 11 to Note 2.
		assertEquals(notes(11, 2), rows());
		// The badge counts every unread message, not just the page.
		assertEquals("12", badge());
		msg("Note 11").isRead = "1";
		// Index 12 is even, so it is filed as a function notice.
		file("Note 12", 12);
		drag(600);
		TestApp.until(() -> rows().get(0).equals("Note 12 f*"));
		List<String> page = notes(12, 3);
		// After the refresh, Note 11 is the second row and is read.
		page.set(1, "Note 11 o");
		assertEquals(page, rows());
		drag(-600);
		// Ten from the refreshed page plus the three left.
		TestApp.until(() -> count() == 13);
		assertEquals("Note 0 f*", rows().get(12));
	}

	/** A tap shows the message (feedback under "Your comments:") and the server marks it read; back on the list its row reads and the badge drops. */
	@Test
	public void detailShowsAndMarksRead() {
		ListView list = messages("Note 0", "Feedback Submitted");
		assertEquals("2", badge());
		// Child 0 is the header, so position 1 is the newest message.
		list.performItemClick(list.getChildAt(1), 1, 0);
		MessageDetailActivity detail = TestApp.next(MessageDetailActivity.class);
		assertEquals(List.of("Details", "Feedback Submitted", msg("Note 0").createDate, "Your comments: \n\nText Feedback Submitted"),
				TestApp.texts(detail));
		// Both the server's flag and the application's isRead must be set.
		TestApp.until(() -> msg("Feedback Submitted").isRead.equals("1") && PerfectPowerApplication.getInstance().isRead);
		detail.finish();
		// Resume is driven by hand so the list and badge reload.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		TestApp.until(() -> rows().get(0).equals("Feedback Submitted o"));
		// One of the two unread messages is left.
		assertEquals("1", badge());
		list.performItemClick(list.getChildAt(2), 2, 1);
		assertTrue(TestApp.texts(TestApp.next(MessageDetailActivity.class)).contains("Text Note 0"));
	}

	/** Leaving the app while the list loads: its answer comes to no screen and is dropped. */
	@Test
	public void listAnswerAfterLeaving() {
		main = TestApp.loggedIn();
		main.findViewById(R.id.main_msg_RL).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		Instrumentation app = InstrumentationRegistry.getInstrumentation();
		app.callActivityOnPause(main);
		app.callActivityOnStop(main);
		app.callActivityOnDestroy(main);
		// Passes if the late answer, arriving after destroy, throws nothing.
		TestApp.run(500);
	}

	/** After paging on: a long press and Delete removes the message on the server and the list; "Mark as read" marks all read. */
	@Test
	public void deleteAndMarkAllRead() {
		ListView list = messages(notes(12));
		drag(-600);
		// Ten plus the two left from the next page.
		TestApp.until(() -> count() == 12);
		// Position 7 is the seventh-newest message, Note 5.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(7), 7, 6);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.until(() -> msg("Note 5") == null && TestApp.hudShown("Delete Success!"));
		List<String> left = notes(11, 1);
		// Note 5 is odd, so its row reads "o*".
		left.remove("Note 5 o*");
		TestApp.until(() -> rows().equals(left));
		tab.findViewById(R.id.part_titlebar_right_text).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.until(() -> rows().get(0).equals("Note 11 o"));
		assertEquals(left.toString().replace("*", ""), rows().toString());
		assertEquals("", badge());
		// Even the oldest message, reached only by paging, is marked read on the server.
		assertEquals("1", msg("Note 0").isRead);
	}
}
