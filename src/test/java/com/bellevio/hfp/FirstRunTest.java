/*
 * Drives the app through Robolectric from login to the first-run data pull, then through the
 * options menu, the settings screen, the basic menu and the help screen. The tests check stored
 * preferences, downloaded icons, started intents and activity result codes. Each test installs
 * Phone on the current application and calls launchAndLogIn, which keeps the runtime in main for
 * every helper, so the helpers must run after it. Each helper that clicks something then idles the
 * main looper, because the screens post their follow-up work there and the assertions read its
 * outcome. The runtime's menu is only used after the first-run help screen has been closed.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.back;
import static com.bellevio.hfp.UserSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevio.model.D2dPreference;
import com.bellevio.model.D2dUser;
import com.bellevio.model.WhisperConfig;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.FileUtils;

import java.io.File;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 3 to 6: the first-run data pull after login, log out from Settings, the basic menu and the
 * help screen, run from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	/**
	 * The current test's Robolectric application, set again before every test; preferences and
	 * files are read through it.
	 */
	private Application app;
	/**
	 * Set only by launchAndLogIn; optionsMenu, tapPreference, tapBasicMenuRow and closeHelp all
	 * act on it.
	 */
	private MainRuntimeScreen main;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the class rather than once per test, before any activity is built.
		StandInServer.start();
	}

	@Before
	public void installPhone() {
		app = RuntimeEnvironment.getApplication();
		// Installed before any activity exists, on the same application the assertions read from.
		Phone.install(app);
	}

	/** Launches the app, logs in through the login screen and waits for the first-run pull. */
	private void launchAndLogIn() throws Exception {
		main = UserSteps.launchAndLogIn().get();
		// The pull completes asynchronously, so Phone.runUntil waits up to 20000 ms for the flag,
		// and the assertion fails if it never becomes true.
		assertTrue(Phone.runUntil(() -> DeviceUtils.isInitialMetaPullComplete(app), 20000));
		// Drains what the pull left queued on the main looper before the caller inspects views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the runtime's options menu by its caption, as the menu key would. */
	private void optionsMenu(String mCaption) {
		// A fresh menu filled by onPrepareOptionsMenu shows the entries as the runtime prepares
		// them at that moment.
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles are compared with the translated caption, and every matching item is
			// selected; if a caption matches nothing, nothing is selected and no error is raised.
			if (item.getTitle().equals(main.getI18n().t(mCaption))) main.onOptionsItemSelected(item);
		}
	}

	/** Taps the preference with this caption on the settings screen. */
	private void tapPreference(PreferencesScreen mSettings, String mCaption) {
		ListView list = mSettings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every adapter item is cast to Preference, and only the first row whose title matches
			// is clicked.
			if (((Preference) list.getAdapter().getItem(i)).getTitle().equals(main.getI18n().t(mCaption))) {
				shadowOf(list).performItemClick(i);
				// Idling here means a dialog opened by the click is already registered when the
				// caller asks ShadowDialog for it.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Fails loudly so that a caption with no matching row cannot pass as a silent no-op.
		throw new AssertionError("no preference " + mCaption);
	}

	/** Taps a row of the basic menu and returns the caption the row then shows. */
	private String tapBasicMenuRow(int mPosition) {
		// The basic menu is the first child of the main area, and its own first child holds one
		// row per entry, indexed from 0 by mPosition.
		BasicMenu menu = (BasicMenu) ((ViewGroup) main.findViewById(R.id.llMainArea)).getChildAt(0);
		((ViewGroup) menu.getChildAt(0)).getChildAt(mPosition).findViewById(R.id.rlClickableArea).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The menu is looked up again after the click instead of being reused, so the caption read
		// back comes from whatever view now fills the main area.
		menu = (BasicMenu) ((ViewGroup) main.findViewById(R.id.llMainArea)).getChildAt(0);
		return ((TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(mPosition).findViewById(R.id.tvMainMenuItemText)).getText().toString();
	}

	/** Closes the help screen the runtime asked for, hands its result back and checks that result. */
	private void closeHelp() throws Exception {
		HelpScreen help = UserSteps.closeHelp(main);
		assertTrue(help.isFinishing());
		// The result code is read from the help activity itself, and the looper is idled only
		// afterwards so the runtime can act on it.
		assertEquals(5021, shadowOf(help).getResultCode());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunPullsTheDataInBasicThenInBetaMode() throws Exception {
		launchAndLogIn();
		D2dPreference pref = new D2dPreference(app);
		// The captions file is stored as a single preference string, so a key it must contain is
		// searched for as a substring, and the next line checks that I18n resolves that key.
		assertTrue(pref.getPref("pref_key_user_caption_file_en-US").contains("basic_menu_dial"));
		assertEquals("Call the service", main.getI18n().t("basic_menu_dial"));
		// After the first-run pull the stored selected access number is "1".
		assertEquals("1", pref.getPref("pref_key_selected_access_number"));
		// A length above zero shows the icon file was actually written, not merely given a path.
		assertTrue(new File(FileUtils.getIconFullPath(app, "phone_call")).length() > 0);
		assertTrue(new File(FileUtils.getIconFullPath(app, "whisper_green")).length() > 0);
		// In basic mode the main area holds a BasicMenu.
		assertTrue(((ViewGroup) main.findViewById(R.id.llMainArea)).getChildAt(0) instanceof BasicMenu);
		// The help screen must be closed before the options menu can be used.
		closeHelp();

		// Settings, beta mode on: result 1113 runs the pull again for beta mode
		optionsMenu("menu_settings");
		// Settings is expected to be started for request code 500.
		PreferencesScreen settings = open(main, PreferencesScreen.class, 500);
		tapPreference(settings, "pref_toggle_beta_title");
		AlertDialog toggle = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) toggle.findViewById(R.id.checkToggleBeta)).setChecked(true);
		toggle.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The result is checked on settings before back hands it to the runtime.
		assertEquals(1113, shadowOf(settings).getResultCode());
		back(main, settings);
		// Both conditions are awaited together; peek leaves the started intent queued, so the last
		// assertion can still take it.
		assertTrue(Phone.runUntil(() -> DeviceUtils.isInitialMetaPullComplete(app) && shadowOf(main).peekNextStartedActivityForResult() != null, 20000));

		// After the beta pull the main menu has five items, and the beta-only "news" icon is on
		// disk.
		assertEquals(5, main.getSequenceManager().getMainMenu().getMenuItems().size());
		assertTrue(new File(FileUtils.getIconFullPath(app, "news")).length() > 0);
		// The whisper configuration arrives with whispers off but with six subscriptions already
		// listed.
		assertEquals(WhisperConfig.WHISPER_MODE_OFF, WhisperConfig.getWhisperConfig(app).getWhisperMode());
		assertEquals(6, WhisperConfig.getWhisperConfig(app).getSubscriptions().size());
		// the first run of beta mode shows its help screen (closing it starts the voice runtime)
		assertEquals(HelpScreen.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void logOutFromSettingsClearsTheUserAndClosesTheApp() throws Exception {
		launchAndLogIn();
		closeHelp();
		optionsMenu("menu_settings");
		PreferencesScreen settings = open(main, PreferencesScreen.class, 500);
		// Tapping log out makes settings finish by itself; no back press is needed.
		tapPreference(settings, "pref_logout");
		assertTrue(settings.isFinishing());
		// By the time settings has result 5002, the user and the pull flag are already cleared,
		// before the runtime has seen that result.
		assertEquals(5002, shadowOf(settings).getResultCode());
		assertNull(D2dUser.getCurrentUser(app));
		assertFalse(DeviceUtils.isInitialMetaPullComplete(app));
		back(main, settings);
		// The runtime finishes itself once it receives the log-out result.
		assertTrue(main.isFinishing());

		// the next start asks for a login again
		MainRuntimeScreen next = Robolectric.buildActivity(MainRuntimeScreen.class).setup().get();
		// With no user saved, a fresh runtime starts an activity for request code 501.
		assertEquals(501, shadowOf(next).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void basicMenuDialsTheSelectedNumberAndSwitchesReadOut() throws Exception {
		launchAndLogIn();
		closeHelp();
		// Settings: the second access number instead of the default
		optionsMenu("menu_settings");
		PreferencesScreen settings = open(main, PreferencesScreen.class, 500);
		tapPreference(settings, "pref_change_access_number");
		AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog offers exactly two access numbers, and index 0 is picked.
		assertEquals(2, numbers.getListView().getCount());
		shadowOf(numbers.getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		// onBackPressed finishes settings so that back can pass its result to the runtime.
		settings.onBackPressed();
		back(main, settings);

		tapBasicMenuRow(0);
		// Robolectric records the CALL intent instead of dialing; its tel: data is the number
		// chosen in the dialog.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+35315550199", call.getDataString());

		// Row 1's caption names the action the next tap will take. After the first tap read-out is
		// on, so the row shows the "off" caption.
		assertEquals(main.getI18n().t("basic_menu_sms_off"), tapBasicMenuRow(1));
		assertTrue(DeviceUtils.isPlayOutTextsOn(app));
		assertTrue(WhisperConfig.shouldPlaySms(app));
		// A second tap turns read-out off, and the caption changes back to "on".
		assertEquals(main.getI18n().t("basic_menu_sms_on"), tapBasicMenuRow(1));
		assertFalse(WhisperConfig.shouldPlaySms(app));
	}

	@Test
	public void helpOpensOnTheFirstRunAndFromTheMenuThenNotAgain() throws Exception {
		launchAndLogIn();
		// peek, unlike get, leaves the help intent queued; a HelpScreen is built from that intent
		// so its layout can be inspected.
		HelpScreen help = Robolectric.buildActivity(HelpScreen.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup().get();
		// The basic-mode help shows the dial text and hides the mic text.
		assertEquals(View.VISIBLE, help.findViewById(R.id.ll_help_text_dial).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.ll_help_text_mic).getVisibility());
		closeHelp();
		// Closing the first-run help clears the flag, and no other activity is waiting to start.
		assertFalse(DeviceUtils.shouldShowHelpScreen(app));
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		// The menu opens help even though the flag is cleared, and closing it starts nothing
		// further.
		optionsMenu("menu_help");
		closeHelp();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		MainRuntimeScreen next = Robolectric.buildActivity(MainRuntimeScreen.class).setup().get();
		// A new runtime goes straight to the basic menu with no help or login screen.
		assertTrue(((ViewGroup) next.findViewById(R.id.llMainArea)).getChildAt(0) instanceof BasicMenu);
		assertNull(shadowOf(next).getNextStartedActivityForResult());
	}
}
