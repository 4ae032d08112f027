/*
 * Starts the app from its manifest launcher activity under Robolectric with the local server
 * running. It then opens each activity the app starts, in turn, until none is pending. Finally it
 * prints the class and visible texts of the last screen and saves a PNG of its window. main runs
 * this as a JUnit class and turns the outcome into the exit status.
 */
package com.solverel.perfectpower;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start (not a test): launches the manifest's launcher under Robolectric with the stand-ins, follows what it opens, prints the screen and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(AppStart.class);
		if (!result.wasSuccessful()) {
			result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		}
		// The exit status is 0 on success and 1 on any failure, so scripts can test the outcome.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		TestApp.server();
		// The launch intent comes from the manifest, so changing the launcher activity there
		// changes where this starts.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity shown = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		for (Intent next; ; ) {
			// Each round lets 1.5 s of looper time pass, so delayed posts and server replies can
			// start the next activity before the check.
			TestApp.run(1500);
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next == null) {
				break;
			}
			shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName());
		for (String text : TestApp.texts(shown)) {
			System.out.println("  " + text);
		}
		View decor = shown.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The output path comes from the start.png system property, defaulting to
		// target/start.png; its directory must already exist.
		try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Picture: " + System.getProperty("start.png", "target/start.png"));
	}
}
