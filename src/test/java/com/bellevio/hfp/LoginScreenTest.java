/*
 * Exercises the login screen against the server started once for the class, and the HTTP response
 * wrapper on its own. A successful login must finish the screen with result 5011, save the user
 * with a normalised e-mail, a phone number and a token, and register the device on the server. A
 * failed login must keep the form open and show the translated toast. The last test builds
 * HttpResponseObj directly from hand-made streams to fix how a broken body and a body without
 * error text are reported.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.fillLogin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.http.UrlFactory;
import com.bellevio.model.D2dUser;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.I18n;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 2: logging in through LoginScreen against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void installPhone() {
		app = RuntimeEnvironment.getApplication();
		Phone.install(app);
	}

	@Test
	public void knownUserIsSavedAndTheDeviceRegistered() throws Exception {
		LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
		// The leading space and capital letters test that the e-mail is trimmed and lower-cased
		// before it is saved.
		fillLogin(screen, " Tester@Example.com", "hands-free");
		screen.findViewById(R.id.btnLogin).performClick();

		// The request goes to the server off the main thread, so the test waits up to 20000 ms for
		// the screen to finish.
		assertTrue(Phone.runUntil(screen::isFinishing, 20000));
		assertEquals(5011, shadowOf(screen).getResultCode());
		D2dUser user = D2dUser.getCurrentUser(app);
		assertEquals("tester@example.com", user.getEmail());
		assertEquals("+15550100", user.getPhoneNumber());
		assertTrue(user.getToken().length() > 0);
		// The registration entry joins Phone.IMEI, the e-mail and the platform with "|" and ends
		// with a trailing separator.
		assertTrue(StandInServer.devices().contains(Phone.IMEI + "|tester@example.com|android|"));
	}

	@Test
	public void missingOrWrongPasswordShowsItsToastAndKeepsTheForm() throws Exception {
		LoginScreen screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
		fillLogin(screen, "tester@example.com", "");
		I18n texts = ((HandsFreePlusBase) app).getI18n();
		screen.findViewById(R.id.btnLogin).performClick();
		// This is checked with no wait: an empty password is rejected at once, before any request
		// is made.
		assertEquals(texts.t("toast_login_auth_no_password"), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.edit_login_password)).setText("wrong");
		screen.findViewById(R.id.btnLogin).performClick();
		String error = texts.t("toast_login_auth_error");
		// A wrong password needs a server round trip, so the test waits for its toast.
		assertTrue(Phone.runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertFalse(screen.isFinishing());
		// The form stays usable after the failure: the login button is visible again and no user
		// is saved.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.btnLogin).getVisibility());
		assertEquals(null, D2dUser.getCurrentUser(app));
	}

	@Test
	public void answerBrokenOffIsAFailureAndOneWithoutErrorTextIsReadAsSent() {
		HttpPostObj post = new HttpPostObj(app, UrlFactory.API_AUTHENTICATE_USER);
		// A stream whose first read throws, as happens when a connection is dropped in the middle
		// of an answer.
		InputStream brokenOff = new InputStream() {
			@Override
			public int read() throws IOException {
				throw new IOException("Connection reset");
			}
		};
		// Although the status is 200, a body that cannot be read is reported as 500.
		assertEquals(500, new HttpResponseObj(app, post, 200, brokenOff).getResponseCode());
		HttpResponseObj accepted = new HttpResponseObj(app, post, 202, new ByteArrayInputStream("<hfp_response>queued</hfp_response>".getBytes()));
		// A 202 whose body has no error text keeps its code, and its message is empty.
		assertEquals(202, accepted.getResponseCode());
		assertEquals("", accepted.getResponseMessage());
	}
}
