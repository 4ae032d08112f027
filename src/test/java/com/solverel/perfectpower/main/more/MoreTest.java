/*
 * Drives the More tab of a logged-in MainActivity under Robolectric and checks the screen each row
 * starts: profile editing and saving, log-out, feedback, about and statement, customer service,
 * the two web pages and weather. Rows are clicked through open, which takes the intent the
 * application recorded as started and builds that activity by hand, so each test can pause,
 * resume, recreate or destroy it itself. Profile edits go through edit and leave, and what reached
 * the server is read back through user.
 */
package com.solverel.perfectpower.main.more;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.solverel.perfectpower.R;
import com.solverel.perfectpower.TestApp;
import com.solverel.perfectpower.base.PerfectPowerApplication;
import com.solverel.perfectpower.loginandregister.SelectActivity;
import com.solverel.perfectpower.main.MainActivity;
import com.solverel.perfectpower.standins.WebServiceStandIn.User;
import com.solverel.perfectpower.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/**
	 * Its shadow keeps a queue of started intents, and each getNextStartedActivity call takes the
	 * oldest one; open, edit and started each take exactly one, so a test must read them in the
	 * order the app started them.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity main;

	/** A logged-in user on the More tab. */
	@Before
	public void moreTab() {
		main = TestApp.loggedIn();
		main.findViewById(R.id.main_more_RL).performClick();
		TestApp.run(0);
	}

	/** Every row is listed and opens its screen under its own title. */
	@Test
	public void eachRowOpensItsScreen() {
		// Each row holds the row id, the activity class it must start and a title that must appear
		// both in the More list and on the opened screen; four rows share MoreBaseAvticity, so
		// only the title tells those screens apart.
		Object[][] rows = { { R.id.fragment_more_profile, MoreBaseAvticity.class, "My profile" },
				{ R.id.fragment_more_customer, MoreCustomerActivity.class, "Customer service" },
				{ R.id.fragment_more_accessories, WebBaseAvtivity.class, "Accessories" },
				{ R.id.fragment_more_faq, WebBaseAvtivity.class, "FAQ" },
				{ R.id.fragment_more_feedback, MoreBaseAvticity.class, "Feedback" },
				{ R.id.fragment_more_about, MoreBaseAvticity.class, "About" },
				{ R.id.fragment_more_statement, MoreBaseAvticity.class, "Statement" },
				{ R.id.fragment_more_weather, WeatherActivity.class, "Weather" } };
		for (Object[] r : rows) {
			assertTrue(r[2] + " row", TestApp.texts(main).contains(r[2]));
			// The casts follow the row layout above; open also asserts the started class name, so
			// a row that starts the wrong screen fails there.
			Activity screen = open((Integer) r[0], (Class<? extends Activity>) r[1]).get();
			assertTrue(r[2] + " screen", TestApp.texts(screen).contains(r[2]));
		}
	}

	/** Edits show on the profile; leaving asks; Yes uploads them with the cropped album picture (a cancelled photo crops nothing) and reloads the user. */
	@Test
	public void profileYesSavesTheEditsAndTheCroppedAvatar() throws Exception {
		ActivityController<MoreBaseAvticity> profile = open(R.id.fragment_more_profile, MoreBaseAvticity.class);
		edit(profile.get(), R.id.fragment_more_edit_name, "Ann", "Bob");
		edit(profile.get(), R.id.fragment_more_edit_address, "", "1 Main St");
		// The edit screens are built apart from the profile, so the profile is paused and resumed
		// by hand, as on returning from them, before its texts are checked for both edits.
		profile.pause().resume();
		assertTrue(TestApp.texts(profile.get()).containsAll(Arrays.asList("Bob", "1 Main St")));

		ShadowActivity shadow = shadowOf(profile.get());
		// the camera's answer (request 3), cancelled; Robolectric cannot start the camera with a file output
		shadowOf(app).clearNextStartedActivities();
		// The queue is emptied first so that the assertNull below proves the cancelled result for
		// request 3, sent to the profile's first fragment, started no crop.
		profile.get().getSupportFragmentManager().getFragments().get(0).onActivityResult(3, Activity.RESULT_CANCELED, null);
		assertNull(shadow.getNextStartedActivityForResult());
		profile.get().findViewById(R.id.fragment_more_edit_avatar).performClick();
		// Item 0 of the avatar dialog is the album choice; the next line asserts it started
		// ACTION_PICK.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Delivering the picked image must make the profile start the crop intent for that same
		// uri, which the next three lines check.
		shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		byte[] png = { 1, 2, 3 };
		// The test writes the bytes into the file the crop intent names as EXTRA_OUTPUT, as a crop
		// app would, so the upload must carry exactly {1, 2, 3}, compared with u.avatar below.
		Files.write(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), png);
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", "cropped"));

		AlertDialog ask = leave(profile.get());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Yes closes the profile only once the upload has finished, so the server's user is read
		// after the activity starts finishing.
		TestApp.until(profile.get()::isFinishing);
		User u = user();
		assertEquals("Bob", u.firstName);
		assertEquals("1 Main St", u.address);
		assertArrayEquals(png, u.avatar);
		// The app's own MyInfo must match the server's user after the reload, so the url proves
		// the user was fetched again rather than kept from before.
		assertEquals(u.url, PerfectPowerApplication.getInstance().MyInfo.getUrl());
	}

	/** No puts the saved name back, sends nothing, and the profile then closes without asking. */
	@Test
	public void profileNoRestoresTheSavedName() {
		MoreBaseAvticity profile = open(R.id.fragment_more_profile, MoreBaseAvticity.class).get();
		edit(profile, R.id.fragment_more_edit_name, "Ann", "Bob");
		leave(profile).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The run lets anything posted by No run before the checks, so a delayed upload would show
		// up as a changed firstName.
		TestApp.run(200);
		assertTrue(profile.isFinishing());
		assertEquals("Ann", user().firstName);
		// Reopening shows the name still saved on the server; with no edits, back finishes at once
		// and no question appears.
		MoreBaseAvticity again = open(R.id.fragment_more_profile, MoreBaseAvticity.class).get();
		assertTrue(TestApp.texts(again).contains("Ann"));
		again.findViewById(R.id.part_titlebar_left_imagebtn).performClick();
		assertTrue(again.isFinishing());
	}

	/** The profile may be left at once after Yes; the save still lands. */
	@Test
	public void profileLeftRightAfterSaving() {
		ActivityController<MoreBaseAvticity> profile = open(R.id.fragment_more_profile, MoreBaseAvticity.class);
		edit(profile.get(), R.id.fragment_more_edit_name, "Ann", "Bob");
		leave(profile.get()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The success HUD shows the save was answered; the activity is then destroyed at once, and
		// the name must still reach the server during the 1200 ms run.
		TestApp.until(() -> TestApp.hudShown(app.getString(R.string.edit_savesuc)));
		profile.pause().stop().destroy();
		TestApp.run(1200);
		assertEquals("Bob", user().firstName);
	}

	/** Log out tells the server, forgets the saved log-in and opens the choose screen. */
	@Test
	public void logOutForgetsTheUser() {
		// The token is non-empty beforehand, so the empty token checked after log-out shows
		// log-out cleared it.
		assertFalse(user().pushToken.isEmpty());
		open(R.id.fragment_more_profile, MoreBaseAvticity.class).get().findViewById(R.id.fragment_more_logout_RL)
				.performClick();
		// Item 0 of the log-out dialog confirms; the next screen must be SelectActivity with the
		// task cleared.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		TestApp.assertClearsTask(TestApp.next(SelectActivity.class));
		assertEquals("", user().pushToken);
		assertEquals("", SharedPreferencesUtils.getString(app, "solverelUserId", ""));
		assertEquals("", SharedPreferencesUtils.getString(app, "solverelPwd", ""));
	}

	/** Send waits for text; the feedback is filed and listed under Messages. */
	@Test
	public void feedbackShowsInMessages() {
		MoreBaseAvticity feedback = open(R.id.fragment_more_feedback, MoreBaseAvticity.class).get();
		Button send = (Button) feedback.findViewById(R.id.fragment_feedback_send_btn);
		// Send stays disabled until the field has text; setting the text enables it.
		assertFalse(send.isEnabled());
		((EditText) feedback.findViewById(R.id.fragment_feedback_edit)).setText("Works well");
		send.performClick();
		TestApp.until(feedback::isFinishing);
		// Feedback is checked on the main screen's Messages tab, which must list the filed
		// feedback under its fixed heading.
		main.findViewById(R.id.main_msg_RL).performClick();
		TestApp.until(() -> TestApp.texts(main).containsAll(Arrays.asList("Feedback Submitted", "Works well")));
	}

	/** About shows the name and version; statement, reached by scrolling the rows, its text. */
	@Test
	public void aboutAndStatementShowTheirTexts() {
		View statement = main.findViewById(R.id.fragment_more_statement);
		// With immediate set to true the row list scrolls so the whole statement row fits; the
		// assertion below checks that its full height is visible, not just part of it.
		statement.requestRectangleOnScreen(new Rect(0, 0, statement.getWidth(), statement.getHeight()), true);
		TestApp.run(0);
		Rect shown = new Rect();
		assertTrue(statement.getGlobalVisibleRect(shown) && shown.height() == statement.getHeight());
		List<String> about = TestApp.texts(open(R.id.fragment_more_about, MoreBaseAvticity.class).get());
		assertTrue(about.containsAll(Arrays.asList("Perfect Power", "Version 1.0")));
		List<String> state = TestApp.texts(open(R.id.fragment_more_statement, MoreBaseAvticity.class).get());
		assertTrue(state.contains(app.getString(R.string.state_text)));
	}

	/** Call asks first and dials; email and website open their addresses. */
	@Test
	public void customerServiceCallsMailsAndBrowses() {
		MoreCustomerActivity customer = open(R.id.fragment_more_customer, MoreCustomerActivity.class).get();
		customer.findViewById(R.id.customer_phone_LL).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The question shows customer_phone, while the dial uri uses customer_call_phone, so the
		// shown number and the dialled number are two separate resources.
		assertEquals(app.getString(R.string.customer_phone), shadowOf(ask).getMessage());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestApp.run(0);
		// started compares both the action and the data string of the next started intent.
		started(Intent.ACTION_DIAL, "tel:" + app.getString(R.string.customer_call_phone));
		customer.findViewById(R.id.customer_email_LL).performClick();
		started(Intent.ACTION_SENDTO, "mailto:" + app.getString(R.string.customer_emial));
		customer.findViewById(R.id.customer_web_LL).performClick();
		started(Intent.ACTION_VIEW, app.getString(R.string.customer_web_homepage));
	}

	/** Accessories and FAQ load their addresses, one page after a rotation; back closes. */
	@Test
	public void accessoriesAndFaqLoadTheirPages() {
		int[][] rows = { { R.id.fragment_more_accessories, R.string.more_accessories_url },
				{ R.id.fragment_more_faq, R.string.more_faq_url } };
		for (int[] r : rows) {
			// recreate stands for a rotation; exactly one fragment afterwards shows the web
			// fragment is not added a second time when the activity is rebuilt.
			WebBaseAvtivity web = open(r[0], WebBaseAvtivity.class).recreate().get();
			assertEquals(1, web.getSupportFragmentManager().getFragments().size());
			WebView view = (WebView) web.findViewById(R.id.fragment_web_view);
			// The shadow WebView records the last url passed to it, which must be the row's own
			// address resource.
			assertEquals(app.getString(r[1]), shadowOf(view).getLastLoadedUrl());
			web.findViewById(R.id.part_titlebar_left_imagebtn).performClick();
			assertTrue(web.isFinishing());
		}
	}

	/** A position near London shows its weather: city, today, °F, the rain icon and background; only a shown screen follows the position. */
	@Test
	public void weatherShowsTheNearestPlace() {
		// GPS is enabled before the screen opens so it finds a provider and listens for updates.
		locations().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		ActivityController<WeatherActivity> screen = open(R.id.fragment_more_weather, WeatherActivity.class);
		WeatherActivity weather = screen.get();
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.4);
		here.setLongitude(-0.2);
		// A fix at 51.4, -0.2 must resolve to London; the test waits until that city name shows,
		// then checks the date in the screen's English format, the temperature and the condition.
		locations().simulateLocation(here);
		TestApp.until(() -> TestApp.texts(weather).contains("London"));
		String today = new SimpleDateFormat("EEE, MMM dd", Locale.ENGLISH).format(new Date());
		assertTrue(TestApp.texts(weather).containsAll(Arrays.asList(today, "51.8°F", "Rain")));
		// The icon and the background are matched by the drawable resource each was created from.
		assertEquals(R.drawable.weather_moderate_rain,
				shadowOf(weather.findViewById(R.id.weather_real_weather_iv).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.weather_bg_rain,
				shadowOf(weather.findViewById(R.id.weather_LL).getBackground()).getCreatedFromResId());
		screen.pause();
		// Pausing must remove every location listener, and resuming must add back exactly one, not
		// a second one beside an old one.
		assertTrue(locations().getLocationUpdateListeners().isEmpty());
		screen.resume();
		assertEquals(1, locations().getLocationUpdateListeners().size());
	}

	/** With no location provider it says so and opens the location settings, once. */
	@Test
	public void weatherWithoutLocationOpensTheSettings() {
		locations().setLocationEnabled(false);
		ActivityController<WeatherActivity> screen = open(R.id.fragment_more_weather, WeatherActivity.class);
		// With location off, the screen shows the no-location toast and starts the location
		// settings with no data uri.
		assertEquals(app.getString(R.string.web_no_location), ShadowToast.getTextOfLatestToast());
		started(Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
		screen.pause().resume();
		// A pause and resume must not start the settings a second time, so the queue is empty
		// afterwards.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** Clicks a row on the More tab and builds the screen it starts. */
	private <T extends Activity> ActivityController<T> open(int row, Class<T> screen) {
		main.findViewById(row).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(screen, i).setup();
	}

	/** Edits the profile's name or address row and goes back. */
	private void edit(Activity profile, int row, String old, String text) {
		profile.findViewById(row).performClick();
		Intent i = shadowOf(app).getNextStartedActivity();
		MoreBaseAvticity next = Robolectric.buildActivity(MoreBaseAvticity.class, i).setup().get();
		EditText field = (EditText) next.findViewById(R.id.fragment_more_edit_next_edit);
		assertEquals(old, field.getText().toString());
		field.setText(text);
		next.findViewById(R.id.part_titlebar_left_imagebtn).performClick();
		assertTrue(next.isFinishing());
	}

	/** Goes back from the profile and returns the save question. */
	private static AlertDialog leave(Activity profile) {
		profile.findViewById(R.id.part_titlebar_left_imagebtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save your changes?", shadowOf(ask).getMessage());
		return ask;
	}

	private void started(String action, String data) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(action, i.getAction());
		assertEquals(data, i.getDataString());
	}

	private ShadowLocationManager locations() {
		return shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	}

	/**
	 * The newest user on TestApp's server is taken as the logged-in one whose state the tests
	 * check.
	 */
	private static User user() {
		List<User> users = TestApp.server().users();
		return users.get(users.size() - 1);
	}
}
