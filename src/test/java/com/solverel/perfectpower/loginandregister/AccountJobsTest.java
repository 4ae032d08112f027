package com.solverel.perfectpower.loginandregister;

import static com.solverel.perfectpower.TestApp.next;
import static com.solverel.perfectpower.TestApp.server;
import static com.solverel.perfectpower.TestApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.login.LoginApi;

import com.solverel.perfectpower.R;
import com.solverel.perfectpower.TestApp;
import com.solverel.perfectpower.base.PerfectPowerApplication;
import com.solverel.perfectpower.main.MainActivity;
import com.solverel.perfectpower.model.DB_BLE_DataModel;
import com.solverel.perfectpower.util.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

/** Launch, choose, log in, sign up, reset password, through the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	@Before
	public void pointAtServer() {
		// Runs before each test, so a test that pointed the app elsewhere does not affect the
		// next.
		server();
	}

	/** Saved email and password open the main screen; a history record kept in the DB is uploaded, then deleted. */
	@Test
	public void savedPasswordOpensMainAndUploadsKeptHistory() throws Exception {
		// A unique serial lets the check find this record among those other tests leave on the
		// shared server.
		String serial = "SN" + System.nanoTime();
		DB_BLE_DataModel kept = new DB_BLE_DataModel();
		// The id is the upload body itself: a history line in tohistory's order, then the device
		// address and serial.
		kept.setId("[{str:\"25,100,2024-05-01 10:20:30,12.5,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,1,3,2,AA:BB:CC:DD:EE:FF,"
				+ serial + "\",userId:1}]");
		PerfectPowerApplication.getInstance().MyDB.save(kept);
		TestApp.loggedIn();
		// Both must hold: the record is on the server and the kept row is deleted.
		until(() -> server().records().stream().anyMatch(r -> serial.equals(r.serial)) && kept().isEmpty());
	}

	/** A wrong saved password shows the error, then the choose screen. */
	@Test
	public void wrongSavedPasswordShowsErrorThenChooseScreen() {
		String email = newUser();
		pref("solverelEmail", email);
		pref("solverelPwd", "wrong");
		Robolectric.buildActivity(AutoLoginActivity.class).setup();
		// The error shows in the HUD before the choose screen opens.
		until(() -> "Incorrect email or password".equals(TestApp.hud()));
		next(SelectActivity.class);
	}

	/** Facebook without a picture fails; with one it opens the main screen, and the saved token logs in at the next launch. */
	@Test
	public void facebookSignInOpensMainAndIsRememberedAtLaunch() {
		String id = "fb" + System.nanoTime();
		HashMap<String, Object> profile = new HashMap<String, Object>();
		profile.put("id", id);
		profile.put("first_name", "Bo");
		profile.put("last_name", "Ng");
		LoginApi.setAccount(profile);
		SelectActivity select = Robolectric.buildActivity(SelectActivity.class).setup().get();
		select.findViewById(R.id.select_bottom_facebook_RL).performClick();
		// Without a picture the sign-in ends with this toast, and the progress dialog must be
		// closed.
		until(() -> "Longin failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		profile.put("picture", "{data={url=http://example.com/bo.jpg}}");
		select.findViewById(R.id.select_bottom_facebook_RL).performClick();
		next(MainActivity.class);
		// The Facebook id is saved as the login token, which the next launch uses without a
		// password.
		assertEquals(id, pref("solverelLoginToken"));
		Robolectric.buildActivity(AutoLoginActivity.class).setup();
		next(MainActivity.class);
	}

	/** Log in needs a valid email; a wrong password shows the error; the right one opens the main screen and is saved. */
	@Test
	public void logInFromChooseScreen() {
		String email = newUser();
		LoginActivity login = from(R.id.select_bottom_left_btn, LoginActivity.class);
		type(login, R.id.login_email_edit, "abc");
		type(login, R.id.login_pwd_edit, "wrong");
		// abc is not an email, so the button stays disabled even with a password.
		assertFalse(login.findViewById(R.id.login_login_btn).isEnabled());
		type(login, R.id.login_email_edit, email);
		login.findViewById(R.id.login_login_btn).performClick();
		until(() -> "Incorrect email or password".equals(TestApp.hud()));
		type(login, R.id.login_pwd_edit, "secret1");
		login.findViewById(R.id.login_login_btn).performClick();
		TestApp.assertClearsTask(next(MainActivity.class));
		assertEquals(email, pref("solverelEmail"));
		assertEquals("secret1", pref("solverelPwd"));
		// The saved user id must match the newest user, the one newUser just added.
		assertEquals(server().users().get(server().users().size() - 1).userId, pref("solverelUserId"));
	}

	/** Sign up needs a valid email, a password and both names; it opens the main screen and the server has the user; the same address again shows the error. */
	@Test
	public void signUpFromChooseScreen() {
		RegisterActivity form = from(R.id.select_bottom_right_btn, RegisterActivity.class);
		assertFalse(form.findViewById(R.id.register_sign_btn).isEnabled());
		fill(form, "not-an-email");
		assertFalse(form.findViewById(R.id.register_sign_btn).isEnabled());
		String email = "new" + System.nanoTime() + "@example.com";
		signUp(email);
		TestApp.assertClearsTask(next(MainActivity.class));
		// The server stores the email as the user's name.
		assertTrue(server().users().stream().anyMatch(u -> email.equals(u.name) && "Cy".equals(u.firstName)));
		assertEquals(email, pref("solverelEmail"));
		signUp(email);
		until(() -> "This email is already registered".equals(TestApp.hud()));
	}

	/** From the forgot link; Send only for a valid email; unknown email -> error; known one -> mail, tip 2 and the login button. */
	@Test
	public void resetPasswordFromForgotLink() {
		String email = newUser();
		LoginActivity login = from(R.id.select_bottom_left_btn, LoginActivity.class);
		login.findViewById(R.id.login_forget_text).performClick();
		ResetActivity reset = next(ResetActivity.class);
		View send = reset.findViewById(R.id.reset_send_btn);
		type(reset, R.id.reset_email_edit, "abc");
		assertFalse(send.isEnabled());
		type(reset, R.id.reset_email_edit, "nobody" + System.nanoTime() + "@example.com");
		assertTrue(send.isEnabled());
		send.performClick();
		until(() -> "This account does not exist".equals(TestApp.hud()));
		// Counted before sending, so the check reads the mail this send adds.
		int mails = server().mails().size();
		type(reset, R.id.reset_email_edit, email);
		send.performClick();
		until(() -> reset.findViewById(R.id.reset_tologin_btn).getVisibility() == View.VISIBLE);
		assertEquals(reset.getString(R.string.login_register_reset_tip2),
				((TextView) reset.findViewById(R.id.reset_text)).getText().toString());
		assertTrue(server().mails().get(mails).startsWith("to " + email));
	}

	/** An answer that is not the service's shows the network error, then a launch goes on to the choose screen. */
	@Test
	public void unreadableAnswersShowTheNetworkError() throws Exception {
		// Every call until the finally block gets the HTML page.
		TestApp.serverGarbled();
		try {
			pref("solverelEmail", "ann@example.com");
			pref("solverelPwd", "secret1");
			launchEndsOnChooseScreen();
			pref("solverelPwd", "");
			pref("solverelLoginToken", "fb1");
			pref("solverelLoginPicture", "http://example.com/a.jpg");
			launchEndsOnChooseScreen();
			ResetActivity reset = Robolectric.buildActivity(ResetActivity.class).setup().get();
			type(reset, R.id.reset_email_edit, "ann@example.com");
			reset.findViewById(R.id.reset_send_btn).performClick();
			until(() -> "Network error, please try again".equals(TestApp.hud()));
		} finally {
			// Restores the server even when the test fails.
			server();
		}
	}

	private static void launchEndsOnChooseScreen() {
		Robolectric.buildActivity(AutoLoginActivity.class).setup();
		until(() -> "Network error, please try again".equals(TestApp.hud()));
		next(SelectActivity.class);
	}

	private static String newUser() {
		String email = "user" + System.nanoTime() + "@example.com";
		server().addUser(email, "secret1", "Ann", "Lee");
		return email;
	}

	private static void signUp(String email) {
		RegisterActivity reg = from(R.id.select_bottom_right_btn, RegisterActivity.class);
		fill(reg, email);
		assertTrue(reg.findViewById(R.id.register_sign_btn).isEnabled());
		reg.findViewById(R.id.register_sign_btn).performClick();
	}

	private static void fill(RegisterActivity reg, String email) {
		type(reg, R.id.register_email_edit, email);
		type(reg, R.id.register_pwd_edit, "pw1");
		type(reg, R.id.register_firstname_edit, "Cy");
		type(reg, R.id.register_lastname_edit, "Do");
	}

	/** The screen a button of the choose screen opens. */
	private static <T extends Activity> T from(int button, Class<T> screen) {
		Robolectric.buildActivity(SelectActivity.class).setup().get().findViewById(button).performClick();
		return next(screen);
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String pref(String key) {
		// Gives "" when the key is missing.
		return SharedPreferencesUtils.getString(RuntimeEnvironment.getApplication(), key, "");
	}

	private static void pref(String key, String value) {
		SharedPreferencesUtils.putString(RuntimeEnvironment.getApplication(), key, value);
	}

	private static java.util.List<DB_BLE_DataModel> kept() {
		try {
			// Wrapped as an AssertionError so kept() can be called inside the until lambda.
			return PerfectPowerApplication.getInstance().MyDB.findAll(DB_BLE_DataModel.class);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
