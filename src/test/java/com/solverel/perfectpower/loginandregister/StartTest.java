/*
 * With nothing saved, the launcher is expected to finish itself at once and open the choose screen
 * showing the log in, sign up and Facebook buttons.
 */
package com.solverel.perfectpower.loginandregister;

import static org.junit.Assert.assertTrue;

import com.solverel.perfectpower.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The launcher with nothing saved opens the choose screen with its three ways in. */
	@Test
	public void launcherWithNothingSavedShowsTheChooseScreen() {
		AutoLoginActivity launcher = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
		assertTrue(launcher.isFinishing());
		SelectActivity select = TestApp.next(SelectActivity.class);
		// containsAll only checks that the three labels are there, so other text on the screen
		// does not fail the test.
		assertTrue(TestApp.texts(select).containsAll(java.util.Arrays.asList("Log in", "Sign up", "Continue with Facebook")));
	}
}
