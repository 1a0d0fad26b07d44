package com.bellevio.hfp;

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
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 3 to 6: the first-run data pull after login, log out from Settings, the basic menu and the
 * help screen, run from the launcher against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	private Application app;
	private MainRuntimeScreen main;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void installPhone() {
		app = RuntimeEnvironment.getApplication();
		Phone.install(app);
	}

	/** Launches the app, logs in through the login screen and waits for the first-run pull. */
	private void launchAndLogIn() throws Exception {
		main = Robolectric.buildActivity(MainRuntimeScreen.class).setup().get();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		LoginScreen login = Robolectric.buildActivity(LoginScreen.class, request.intent).setup().get();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) login.findViewById(R.id.edit_login_email)).setText("tester@example.com");
		((EditText) login.findViewById(R.id.edit_login_password)).setText("hands-free");
		login.findViewById(R.id.btnLogin).performClick();
		assertTrue(Phone.runUntil(login::isFinishing, 20000));
		shadowOf(main).receiveResult(request.intent, shadowOf(login).getResultCode(), null);
		assertTrue(Phone.runUntil(() -> DeviceUtils.isInitialMetaPullComplete(app), 20000));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks an entry of the runtime's options menu by its caption, as the menu key would. */
	private ShadowActivity.IntentForResult optionsMenu(String mCaption) {
		RoboMenu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().equals(main.getI18n().t(mCaption))) main.onOptionsItemSelected(item);
		}
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Taps the preference with this caption on the settings screen. */
	private void tapPreference(PreferencesScreen mSettings, String mCaption) {
		ListView list = mSettings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Preference) list.getAdapter().getItem(i)).getTitle().equals(main.getI18n().t(mCaption))) {
				shadowOf(list).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no preference " + mCaption);
	}

	/** Taps a row of the basic menu and returns the caption the row then shows. */
	private String tapBasicMenuRow(int mPosition) {
		BasicMenu menu = (BasicMenu) ((ViewGroup) main.findViewById(R.id.llMainArea)).getChildAt(0);
		((ViewGroup) menu.getChildAt(0)).getChildAt(mPosition).findViewById(R.id.rlClickableArea).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		menu = (BasicMenu) ((ViewGroup) main.findViewById(R.id.llMainArea)).getChildAt(0);
		return ((TextView) ((ViewGroup) menu.getChildAt(0)).getChildAt(mPosition).findViewById(R.id.tvMainMenuItemText)).getText().toString();
	}

	/** Closes the help screen the runtime asked for and hands its result back. */
	private void closeHelp(ShadowActivity.IntentForResult mRequest) throws Exception {
		assertEquals(HelpScreen.class.getName(), mRequest.intent.getComponent().getClassName());
		assertEquals(502, mRequest.requestCode);
		HelpScreen help = Robolectric.buildActivity(HelpScreen.class, mRequest.intent).setup().get();
		help.onBackPressed();
		assertTrue(help.isFinishing());
		assertEquals(5021, shadowOf(help).getResultCode());
		shadowOf(main).receiveResult(mRequest.intent, 5021, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunPullsTheDataInBasicThenInBetaMode() throws Exception {
		launchAndLogIn();
		D2dPreference pref = new D2dPreference(app);
		assertTrue(pref.getPref("pref_key_user_caption_file_en-US").contains("basic_menu_dial"));
		assertEquals("Call the service", main.getI18n().t("basic_menu_dial"));
		assertEquals("1", pref.getPref("pref_key_selected_access_number"));
		assertTrue(new File(FileUtils.getIconFullPath(app, "phone_call")).length() > 0);
		assertTrue(new File(FileUtils.getIconFullPath(app, "whisper_green")).length() > 0);
		assertTrue(((ViewGroup) main.findViewById(R.id.llMainArea)).getChildAt(0) instanceof BasicMenu);
		closeHelp(shadowOf(main).getNextStartedActivityForResult());

		// Settings, beta mode on: result 1113 runs the pull again for beta mode
		ShadowActivity.IntentForResult request = optionsMenu("menu_settings");
		PreferencesScreen settings = Robolectric.buildActivity(PreferencesScreen.class, request.intent).setup().get();
		tapPreference(settings, "pref_toggle_beta_title");
		AlertDialog toggle = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) toggle.findViewById(R.id.checkToggleBeta)).setChecked(true);
		toggle.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1113, shadowOf(settings).getResultCode());
		shadowOf(main).receiveResult(request.intent, 1113, null);
		assertTrue(Phone.runUntil(() -> DeviceUtils.isInitialMetaPullComplete(app) && shadowOf(main).peekNextStartedActivityForResult() != null, 20000));

		assertEquals(5, main.getSequenceManager().getMainMenu().getMenuItems().size());
		assertTrue(new File(FileUtils.getIconFullPath(app, "news")).length() > 0);
		assertEquals(WhisperConfig.WHISPER_MODE_OFF, WhisperConfig.getWhisperConfig(app).getWhisperMode());
		assertEquals(6, WhisperConfig.getWhisperConfig(app).getSubscriptions().size());
		// the first run of beta mode shows its help screen (closing it starts the voice runtime)
		assertEquals(HelpScreen.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void logOutFromSettingsClearsTheUserAndClosesTheApp() throws Exception {
		launchAndLogIn();
		closeHelp(shadowOf(main).getNextStartedActivityForResult());
		ShadowActivity.IntentForResult request = optionsMenu("menu_settings");
		assertEquals(500, request.requestCode);
		PreferencesScreen settings = Robolectric.buildActivity(PreferencesScreen.class, request.intent).setup().get();
		tapPreference(settings, "pref_logout");
		assertTrue(settings.isFinishing());
		assertEquals(5002, shadowOf(settings).getResultCode());
		assertNull(D2dUser.getCurrentUser(app));
		assertFalse(DeviceUtils.isInitialMetaPullComplete(app));
		shadowOf(main).receiveResult(request.intent, 5002, null);
		assertTrue(main.isFinishing());

		// the next start asks for a login again
		MainRuntimeScreen next = Robolectric.buildActivity(MainRuntimeScreen.class).setup().get();
		assertEquals(501, shadowOf(next).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void basicMenuDialsTheSelectedNumberAndSwitchesReadOut() throws Exception {
		launchAndLogIn();
		closeHelp(shadowOf(main).getNextStartedActivityForResult());
		// Settings: the second access number instead of the default
		ShadowActivity.IntentForResult request = optionsMenu("menu_settings");
		PreferencesScreen settings = Robolectric.buildActivity(PreferencesScreen.class, request.intent).setup().get();
		tapPreference(settings, "pref_change_access_number");
		AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, numbers.getListView().getCount());
		shadowOf(numbers.getListView()).performItemClick(0);
		shadowOf(Looper.getMainLooper()).idle();
		settings.onBackPressed();
		shadowOf(main).receiveResult(request.intent, shadowOf(settings).getResultCode(), null);

		tapBasicMenuRow(0);
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:+35315550199", call.getDataString());

		assertEquals(main.getI18n().t("basic_menu_sms_off"), tapBasicMenuRow(1));
		assertTrue(DeviceUtils.isPlayOutTextsOn(app));
		assertTrue(WhisperConfig.shouldPlaySms(app));
		assertEquals(main.getI18n().t("basic_menu_sms_on"), tapBasicMenuRow(1));
		assertFalse(WhisperConfig.shouldPlaySms(app));
	}

	@Test
	public void helpOpensOnTheFirstRunAndFromTheMenuThenNotAgain() throws Exception {
		launchAndLogIn();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		HelpScreen help = Robolectric.buildActivity(HelpScreen.class, request.intent).setup().get();
		assertEquals(View.VISIBLE, help.findViewById(R.id.ll_help_text_dial).getVisibility());
		assertEquals(View.GONE, help.findViewById(R.id.ll_help_text_mic).getVisibility());
		closeHelp(request);
		assertFalse(DeviceUtils.shouldShowHelpScreen(app));
		assertNull(shadowOf(main).getNextStartedActivityForResult());

		closeHelp(optionsMenu("menu_help"));
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		MainRuntimeScreen next = Robolectric.buildActivity(MainRuntimeScreen.class).setup().get();
		assertTrue(((ViewGroup) next.findViewById(R.id.llMainArea)).getChildAt(0) instanceof BasicMenu);
		assertNull(shadowOf(next).getNextStartedActivityForResult());
	}
}
