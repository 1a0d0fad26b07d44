/*
 * Opens the whisper preferences from the main runtime's header, after turning beta mode on through
 * the settings dialog. It checks how the whisper mode buttons, the per-service check boxes and the
 * server's copy of the setup work together. Turning whispers on registers the device and stores a
 * push id. The ticks and the mode reach the StandInServer after the screen is left. Check boxes
 * are mostly read from freshly built rows, so the asserts see the adapter's data rather than views
 * on screen.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.back;
import static com.bellevio.hfp.UserSteps.closeHelp;
import static com.bellevio.hfp.UserSteps.idle;
import static com.bellevio.hfp.UserSteps.launchAndLogIn;
import static com.bellevio.hfp.UserSteps.open;
import static com.bellevio.hfp.UserSteps.openSettings;
import static com.bellevio.hfp.UserSteps.whisperSetupOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.bellevio.model.D2dUser;
import com.bellevio.model.Subscription;
import com.bellevio.model.WhisperConfig;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.FileUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 12: whisper preferences, opened from the whisper icon of the beta runtime's header.
 */
@RunWith(RobolectricTestRunner.class)
public class WhisperPreferencesTest {

	private Application app;
	private ActivityController<MainRuntimeScreen> runtime;
	private MainRuntimeScreen main;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	/** Logs in, turns beta mode on in the settings and closes the help screens, up to the main menu. */
	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.install(app);
		// The controller is kept so that stopApp can take the activity through the end of its
		// lifecycle.
		runtime = launchAndLogIn();
		main = runtime.get();
		closeHelp(main);
		PreferencesScreen settings = openSettings(main);
		// The sixth row of the settings list opens the beta dialog read below; no row view is
		// needed for the item click.
		settings.getListView().performItemClick(null, 5, 5);
		idle();
		AlertDialog beta = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) beta.findViewById(R.id.checkToggleBeta)).setChecked(true);
		beta.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		back(main, settings);
		closeHelp(main);
		// Waits on the runtime's UI state rather than on text, for up to 10 s.
		assertTrue(Phone.runUntil(() -> main.currentUI == BaseRuntimeScreen.CURRENT_UI.UI_MAIN_MENU, 10000));
	}

	/** Stops the runtime, so that no listening of it outlives the test. */
	@After
	public void stopApp() {
		main.haltAll();
		// Lifecycle order is pause, stop, destroy, after haltAll has stopped the audio.
		runtime.pause().stop().destroy();
	}

	private WhisperPreferencesScreen openWhispers() {
		View icon = main.findViewById(R.id.ivWhisperMode);
		// The icon must be visible, as startApp turned beta mode on.
		assertEquals(View.VISIBLE, icon.getVisibility());
		icon.performClick();
		idle();
		return open(main, WhisperPreferencesScreen.class, 5003);
	}

	/** The check box of the subscription at mRow, as the list shows it now. */
	private static CheckBox box(WhisperPreferencesScreen mScreen, int mRow) {
		ListView list = (ListView) mScreen.findViewById(R.id.lvSubscriptionSettings);
		// A null convert view builds a new row from the adapter's current data, and a click on its
		// box acts through the listener bound in getView.
		return (CheckBox) list.getAdapter().getView(mRow, null, list).findViewById(R.id.ckSubscriptionValue);
	}

	@Test
	public void turningWhispersOnRegistersTheDeviceAndTheTickedServicesGoToTheServer() throws Exception {
		WhisperPreferencesScreen whispers = openWhispers();
		// The service rows stay disabled while whispers are off.
		assertFalse(box(whispers, 1).isEnabled());

		whispers.findViewById(R.id.ibWhisperModeLong).performClick();
		assertTrue(Phone.runUntil(() -> WhisperConfig.areWhispersOn(app), 10000));
		String push = D2dUser.getCurrentUser(app).getDeviceGuid();
		// The push id that the registration stored must carry this prefix.
		assertTrue(push.startsWith("c2dm-"));
		// The server's device record joins the IMEI, the account, the platform and the push id
		// with bars.
		assertTrue(StandInServer.devices().contains(Phone.IMEI + "|tester@example.com|android|" + push));
		assertTrue(box(whispers, 1).isEnabled());

		// rows: text messages, then the services of the main menu as the server has them
		boolean messages = box(whispers, 1).isChecked();
		// Row 0 is the texts row and row 1 is Messages; after the click on row 0 the read-out
		// switch is on.
		box(whispers, 0).performClick();
		box(whispers, 1).performClick();
		assertTrue(DeviceUtils.isPlayOutTextsOn(app));
		whispers.onBackPressed();
		// The result code the screen sets on back; back below hands it to the main screen.
		assertEquals(9999, shadowOf(whispers).getResultCode());
		back(main, whispers);
		// The Messages row must carry allow_whispers opposite to what it was.
		String flipped = "<subscription id=\"messages\" name=\"Messages\" icon=\"messages\" allow_whispers=\"" + !messages + "\"/>";
		// Polled, because the setup reaches the server only after back.
		assertTrue(Phone.runUntil(() -> whisperSetupOnServer(app).contains(flipped), 10000));
		assertTrue(whisperSetupOnServer(app).contains("whisper_mode=\"2\""));
	}

	@Test
	public void offGreysTheServicesOutAndOnAgainNeedsNoNewRegistration() throws Exception {
		WhisperPreferencesScreen whispers = openWhispers();
		whispers.findViewById(R.id.ibWhisperModeLong).performClick();
		assertTrue(Phone.runUntil(() -> WhisperConfig.areWhispersOn(app), 10000));
		String push = D2dUser.getCurrentUser(app).getDeviceGuid();

		whispers.findViewById(R.id.ibWhisperModeOff).performClick();
		// Off is applied at once, with no wait.
		assertEquals(WhisperConfig.WHISPER_MODE_OFF, WhisperConfig.getCurrentWhisperStatus(app));
		assertFalse(box(whispers, 1).isEnabled());
		whispers.findViewById(R.id.ibWhisperModeLong).performClick();
		// No wait here: on again takes effect at once, and the push id stays the same.
		assertTrue(WhisperConfig.areWhispersOn(app));
		assertEquals(push, D2dUser.getCurrentUser(app).getDeviceGuid());
	}

	/**
	 * On a screen of a few rows: icons fetched while other rows are bound each land on their own
	 * row, and the rows scrolled off, reused for the services scrolled on, leave the ticks alone.
	 */
	@Test
	@Config(qualifiers = "h300dp")
	public void eachServiceRowKeepsItsOwnIconAndTick() throws Exception {
		WhisperPreferencesScreen whispers = openWhispers();
		whispers.findViewById(R.id.ibWhisperModeLong).performClick();
		// Also waits for the text icon file, so clearing the cache next forces a new fetch.
		assertTrue(Phone.runUntil(() -> WhisperConfig.areWhispersOn(app) && new File(FileUtils.getIconFullPath(app, "text")).exists(), 10000));
		ListView list = whispers.lvSubscriptions;
		FileUtils.clearIconCache(app);
		// Row 0 is bound, then row 2 is bound while row 0's icon is still being fetched; the icon
		// must still land on row 0's view.
		ImageView text = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ivSubscriptionIcon);
		list.getAdapter().getView(2, null, list);
		// The drawable before the fetch; the wait ends when it is replaced.
		Drawable unknown = text.getDrawable();
		assertTrue(Phone.runUntil(() -> text.getDrawable() != unknown, 10000));

		((CheckBox) list.getChildAt(0).findViewById(R.id.ckSubscriptionValue)).performClick();
		String first = ((Subscription) list.getAdapter().getItem(0)).getSubId();
		while (list.getLastVisiblePosition() < list.getCount() - 1) list.scrollListBy(10);
		// Shows that row 0 has left the screen.
		assertTrue(list.getFirstVisiblePosition() > 0);
		// The stored config still holds the tick for the first service.
		assertEquals("true", WhisperConfig.getSubscription(WhisperConfig.getWhisperConfig(app), first).getAllowWhispers());
	}
}
