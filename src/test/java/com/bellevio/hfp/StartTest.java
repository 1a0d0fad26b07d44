/*
 * Checks the first launch with no user logged in: the runtime starts LoginScreen for result 501,
 * and the login screen opens with a terms dialog. Accepting shows a form whose login button has
 * text and a listener; declining finishes the login screen with 5012, and that result, handed
 * back, finishes the runtime too.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the launcher with no user sends the user to the login screen, which shows the terms first. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Kept in a field so that the decline test can hand the login's result back to the same
	 * runtime.
	 */
	private MainRuntimeScreen main;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	private LoginScreen startLogin() {
		// The phone is installed before the runtime is built, as in every test.
		Phone.install(RuntimeEnvironment.getApplication());
		main = Robolectric.buildActivity(MainRuntimeScreen.class).setup().get();
		// open checks that the runtime asked for LoginScreen with request code 501.
		return open(main, LoginScreen.class, 501);
	}

	@Test
	public void firstRunShowsTermsAndAcceptShowsTheForm() {
		LoginScreen login = startLogin();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		assertTrue(((TextView) terms.findViewById(R.id.tvTerms)).getText().length() > 0);

		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's click handler run before the form is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Button btnLogin = (Button) login.findViewById(R.id.btnLogin);
		assertNotNull(btnLogin.getText());
		assertTrue(btnLogin.getText().length() > 0);
		assertTrue(btnLogin.hasOnClickListeners());
	}

	@Test
	public void declineEndsWith5012AndClosesTheApp() {
		LoginScreen login = startLogin();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(login.isFinishing());
		// 5012 is the code the runtime is then given.
		assertEquals(5012, shadowOf(login).getResultCode());

		// A fresh intent for LoginScreen serves as the child's intent, which is enough for
		// Robolectric to find request 501.
		shadowOf(main).receiveResult(new Intent(main, LoginScreen.class), 5012, null);
		assertTrue(main.isFinishing());
	}
}
