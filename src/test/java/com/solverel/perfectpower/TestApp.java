package com.solverel.perfectpower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solverel.perfectpower.loginandregister.AutoLoginActivity;
import com.solverel.perfectpower.main.MainActivity;
import com.solverel.perfectpower.standins.WebServiceStandIn;
import com.solverel.perfectpower.util.SharedPreferencesUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Drives the app under Robolectric as a person would: starts activities, lets the main looper run, reads the screen. */
public class TestApp {

	/** The web-service stand-in, started once for the JVM; the proxy setting points the app at it. */
	public static WebServiceStandIn server() {
		return WebServiceStandIn.started();
	}

	/** Points the app at a closed port, as when the server is away; server() brings it back. */
	public static void serverAway() throws IOException {
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket closes on leaving try, so connections to that port are refused.
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
	}

	/** Points the app at a server that answers every call with a web page, as a network's sign-in page does; server() brings the stand-in back. */
	public static void serverGarbled() throws IOException {
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/", ex -> {
			// Status 200 with HTML, so the app gets a success with a body that is not the
			// service's JSON.
			byte[] body = "<html>Sign in to this network</html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		page.start();
		System.setProperty("http.proxyPort", String.valueOf(page.getAddress().getPort()));
	}

	/** Saves a new user's email and password as a past log-in, launches the app and returns the main screen it opens. */
	public static MainActivity loggedIn() {
		// nanoTime keeps addresses distinct among tests sharing one server for the JVM.
		String email = "user" + System.nanoTime() + "@example.com";
		server().addUser(email, "secret1", "Ann", "Lee");
		SharedPreferencesUtils.putString(RuntimeEnvironment.getApplication(), "solverelEmail", email);
		SharedPreferencesUtils.putString(RuntimeEnvironment.getApplication(), "solverelPwd", "secret1");
		Robolectric.buildActivity(AutoLoginActivity.class).setup();
		return next(MainActivity.class);
	}

	/** The activity was opened so that the screens behind it are gone. */
	public static void assertClearsTask(Activity a) {
		// Both flags must be set; either one alone fails.
		int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		if ((a.getIntent().getFlags() & flags) != flags) {
			throw new AssertionError("flags " + Integer.toHexString(a.getIntent().getFlags()));
		}
	}

	/** Runs the main looper for the given simulated time, letting background answers in first. */
	public static void run(long millis) {
		long step = 50;
		// Steps of 50 ms with t running up to millis inclusive, so 1500 gives 31 steps.
		for (long t = 0; t <= millis; t += step) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			// The real sleep between steps lets background threads post their results to the
			// looper.
			sleep(5);
		}
	}

	/** Lets the main looper run until the condition holds, failing after 10 s of real time. */
	public static void until(BooleanSupplier condition) {
		// Wall-clock time, not looper time, so a condition that never holds fails after 10 s.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(10);
		}
	}

	/** The next activity the app started (waiting for it), created and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Class<T> expected) {
		final Intent[] next = new Intent[1];
		// Each call takes the oldest started intent not yet taken, so a test must take them in the
		// order they were started.
		until(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		if (!expected.getName().equals(next[0].getComponent().getClassName())) {
			throw new AssertionError("started " + next[0].getComponent().getClassName());
		}
		// setup() drives the activity through create, start, resume and visible.
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	/** The texts shown on the screen of an activity, top to bottom. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	/** The status text of the latest HUD; "" for the spinner, another dialog or none. */
	public static String hud() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a showing dialog counts; a latest dialog that has closed gives "".
		return d != null && d.isShowing() ? hudText(d) : "";
	}

	/** Whether a HUD with this status has shown in this test, even if it has closed since. */
	public static boolean hudShown(String status) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (status.equals(hudText(d))) {
				return true;
			}
		}
		return false;
	}

	private static String hudText(Dialog d) {
		// Reads the first child of the content frame only when it is a TextView; any other layout
		// gives "".
		View v = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	private static void collect(View view, List<String> out) {
		// An invisible or gone view hides its whole subtree, so its children are skipped too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
