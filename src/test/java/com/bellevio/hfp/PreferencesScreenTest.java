/*
 * Walks the settings screen by row position through its dialogs, the account page, the beta-mode
 * switch and the developer options. The tests check what each change stores in D2dPreference, on
 * the server or in the app's files. The row constants fix list positions, so reordering the
 * settings screen breaks every test here. The class-wide server runs on a directory holding an
 * extra French captions file. Each test starts the runtime with startApp and keeps its controller
 * so stopApp can halt and destroy it. Beta mode is reached through toBeta, which returns only once
 * the restarted runtime shows its main menu.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.back;
import static com.bellevio.hfp.UserSteps.closeHelp;
import static com.bellevio.hfp.UserSteps.idle;
import static com.bellevio.hfp.UserSteps.launchAndLogIn;
import static com.bellevio.hfp.UserSteps.open;
import static com.bellevio.hfp.UserSteps.openSettings;
import static com.bellevio.hfp.UserSteps.pick;
import static com.bellevio.hfp.UserSteps.whisperSetupOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellevio.model.AccessNumbers;
import com.bellevio.model.D2dPreference;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.DeviceUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 9: the settings screen, in basic and in beta mode, and its developer options.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

	/**
	 * Positions of rows in the settings ListView; the version and developer rows are instead
	 * counted back from the end of the preference list.
	 */
	private static final int ACCOUNT = 0, ACCESS_NUMBER = 2, BLUETOOTH = 3, VOLUME = 4, BETA = 5, WHISPERS = 6, SENSITIVITY = 7;
	private Application app;
	/**
	 * The controller is kept so that stopApp can drive the activity through pause, stop and
	 * destroy.
	 */
	private ActivityController<MainRuntimeScreen> runtime;
	private MainRuntimeScreen main;
	private D2dPreference prefs;

	/** The server also has French captions (one of them), for the account page's language change. */
	@BeforeClass
	public static void startServer() throws Exception {
		File data = new File("target/preferences-test-data");
		data.mkdirs();
		Files.write(new File(data, "captions_fr-FR.xml").toPath(),
				"<captions><string name=\"pref_account_settings\">Compte</string></captions>".getBytes(StandardCharsets.UTF_8));
		// Stopped first so that the server starts on this directory even if one is already
		// running.
		StandInServer.stop();
		StandInServer.start(data);
	}

	@Before
	public void installPhone() {
		app = RuntimeEnvironment.getApplication();
		Phone.install(app);
		prefs = new D2dPreference(app);
	}

	/** Stops the runtime, so that no listening of it outlives the test. */
	@After
	public void stopApp() {
		// main stays null when a test never started the runtime, and then there is nothing to
		// stop.
		if (main != null) {
			// haltAll runs before the lifecycle teardown.
			main.haltAll();
			runtime.pause().stop().destroy();
		}
	}

	/** Launches the app, logs in and closes the first-run help screen. */
	private void startApp() throws Exception {
		runtime = launchAndLogIn();
		main = runtime.get();
		closeHelp(main);
	}

	/** Taps the row at mPosition and returns the dialog it shows, if any. */
	private static AlertDialog tap(ListView mList, int mPosition) {
		// Clicks with no view; the position also serves as the row id.
		mList.performItemClick(null, mPosition, mPosition);
		idle();
		// Returns null when the latest dialog is not an AlertDialog, or when no dialog has been
		// shown at all.
		return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	private static void press(AlertDialog mDialog, int mButton) {
		mDialog.getButton(mButton).performClick();
		idle();
	}

	/** Answers the beta mode dialog and hands the result to the runtime, which restarts in that mode. */
	private void toggleBeta(PreferencesScreen mSettings, boolean mOn) {
		AlertDialog beta = tap(mSettings.getListView(), BETA);
		CheckBox on = (CheckBox) beta.findViewById(R.id.checkToggleBeta);
		// The checkbox starts in the current mode, so asking for the mode the app is already in
		// fails here.
		assertEquals(!mOn, on.isChecked());
		on.setChecked(mOn);
		press(beta, DialogInterface.BUTTON_POSITIVE);
		assertTrue(mSettings.isFinishing());
		// The result is checked on settings before back hands it to the runtime.
		assertEquals(1113, shadowOf(mSettings).getResultCode());
		back(main, mSettings);
	}

	/** Turns beta mode on in the settings; the runtime restarts in beta, with its own help first. */
	private void toBeta(PreferencesScreen mSettings) throws Exception {
		toggleBeta(mSettings, true);
		assertTrue(DeviceUtils.isInBetaMode(app));
		closeHelp(main);
		// Waits until the restarted runtime has switched to its main menu.
		assertTrue(Phone.runUntil(() -> main.currentUI == BaseRuntimeScreen.CURRENT_UI.UI_MAIN_MENU, 10000));
	}

	@Test
	public void settingsChangeNumberBluetoothVolumeLanguageAndBetaMode() throws Exception {
		startApp();
		PreferencesScreen settings = openSettings(main);
		ListView list = settings.getListView();
		PreferenceScreen root = settings.getPreferenceScreen();
		// In basic mode the whispers and sensitivity rows are disabled.
		assertFalse(root.getPreference(WHISPERS).isEnabled());
		assertFalse(root.getPreference(SENSITIVITY).isEnabled());
		// The version summary is on the last row.
		assertEquals("Version : 1.0", root.getPreference(root.getPreferenceCount() - 1).getSummary());

		AlertDialog numbers = tap(list, ACCESS_NUMBER);
		// The first entry shows a country name and its local number on two lines.
		assertEquals("Ireland\n(01 555 0199)", numbers.getListView().getAdapter().getItem(0).toString());
		numbers.getListView().performItemClick(null, 0, 0);
		idle();
		// Picking index 0 stores that entry's full international number as the selected one.
		assertEquals("+35315550199", new AccessNumbers(app).getSelectedAccessNumber());

		tap(list, BLUETOOTH);
		// The tap flips the checkbox preference, so it reads true afterwards.
		assertTrue(prefs.getBooleanPref("pref_key_user_only_play_via_bluetooth"));

		// the volume dialog plays its test sound; cancel puts the volume back, OK keeps it
		List<byte[]> played = new ArrayList<byte[]>();
		// Collects every buffer the test sound writes to an AudioTrack.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		AlertDialog volume = tap(list, VOLUME);
		SeekBar bar = (SeekBar) volume.findViewById(R.id.sbSeekBar);
		// The volume dialog opens at 85.
		assertEquals(85, bar.getProgress());
		volume.findViewById(R.id.btnTest).performClick();
		// The test button is disabled while the sound plays; its return to enabled marks the end
		// of playback.
		assertTrue(Phone.runUntil(() -> volume.findViewById(R.id.btnTest).isEnabled(), 10000));
		// At least one buffer must be non-empty and not all zeros, so the sound was actually
		// played and not silence.
		assertTrue(played.stream().anyMatch(data -> data.length > 0 && !Arrays.equals(data, new byte[data.length])));
		bar.setProgress(40);
		press(volume, DialogInterface.BUTTON_NEGATIVE);
		// Cancel discards the 40 and leaves the stored volume at 85; the second dialog below keeps
		// 40 with OK.
		assertEquals(85, prefs.getIntPref("pref_key_user_whisper_volume"));
		AlertDialog volumeAgain = tap(list, VOLUME);
		((SeekBar) volumeAgain.findViewById(R.id.sbSeekBar)).setProgress(40);
		press(volumeAgain, DialogInterface.BUTTON_POSITIVE);
		assertEquals(40, prefs.getIntPref("pref_key_user_whisper_volume"));

		// the account page hands back the language chosen there, and the captions are fetched in it
		tap(list, ACCOUNT);
		// The account page is started from settings with request code 503.
		OnlineScreen account = open(settings, OnlineScreen.class, 503);
		WebView web = (WebView) account.findViewById(R.id.web_view);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A page URL with a new_language parameter is loaded through the client as a real
		// navigation would be.
		String page = "http://www.exampleapp.example/settings?new_language=fr-FR";
		client.shouldOverrideUrlLoading(web, page);
		client.onPageStarted(web, page, null);
		client.onPageFinished(web, page);
		account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		account.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back hands result 50002 and the chosen language as the new_language extra to settings.
		assertEquals(50002, shadowOf(account).getResultCode());
		assertEquals("fr-FR", shadowOf(account).getResultIntent().getStringExtra("new_language"));
		back(settings, account);
		// "Compte" comes only from the captions file written in startServer, so it appears once
		// the French captions have been fetched and applied.
		assertTrue(Phone.runUntil(() -> "Compte".equals(settings.getPreferenceScreen().getPreference(ACCOUNT).getTitle()), 10000));
		assertEquals("fr-FR", ((HandsFreePlusBase) app).getI18n().getLocale());

		// beta mode on: the runtime restarts in beta, first pulling the beta data and showing its help
		toBeta(settings);
	}

	@Test
	public void inBetaWhispersFromSettingsReachTheServerSensitivitySticksAndBetaOffResetsWhispers() throws Exception {
		startApp();
		toBeta(openSettings(main));
		PreferencesScreen settings = openSettings(main);
		ListView list = settings.getListView();
		assertTrue(settings.getPreferenceScreen().getPreference(WHISPERS).isEnabled());

		AlertDialog gain = tap(list, SENSITIVITY);
		SeekBar bar = (SeekBar) gain.findViewById(R.id.sbSeekBar);
		// The sensitivity bar starts at 0.
		assertEquals(0, bar.getProgress());
		bar.setProgress(15);
		// Progress 15 is shown as 2.5, and OK stores that label value as a float, not the bar
		// position.
		assertEquals("2.5", ((TextView) gain.findViewById(R.id.tvLabelCenter)).getText().toString());
		press(gain, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2.5f, prefs.getFloatPref("pref_key_user_sensitivity", 0), 0.001f);

		tap(list, WHISPERS);
		// The whisper settings screen is started from settings with request code 5003.
		WhisperPreferencesScreen whispers = open(settings, WhisperPreferencesScreen.class, 5003);
		whispers.findViewById(R.id.ibWhisperModeLong).performClick();
		// The subscription list stays disabled until the mode change has been applied, so the test
		// waits for it before clicking.
		assertTrue(Phone.runUntil(() -> ((ListView) whispers.findViewById(R.id.lvSubscriptionSettings)).isEnabled(), 10000));
		ListView subscriptions = (ListView) whispers.findViewById(R.id.lvSubscriptionSettings);
		// Builds row 2 through the adapter and clicks its checkbox.
		subscriptions.getAdapter().getView(2, null, subscriptions).findViewById(R.id.ckSubscriptionValue).performClick();
		whispers.onBackPressed();
		back(settings, whispers);
		// After Back, the runtime sends the changes, and the server's setup then shows whisper
		// mode 2 with news allowed.
		assertTrue(Phone.runUntil(() -> whisperSetupOnServer(app).contains("whisper_mode=\"2\""), 10000));
		assertTrue(whisperSetupOnServer(app).contains("id=\"news\" name=\"News\" icon=\"news\" allow_whispers=\"true\""));

		// beta off: whispers are turned off on the server too, and the basic menu is back
		toggleBeta(settings, false);
		// Turning beta off also sets whisper mode 0 on the server and clears every allowed
		// subscription.
		assertTrue(Phone.runUntil(() -> whisperSetupOnServer(app).contains("whisper_mode=\"0\""), 10000));
		assertFalse(whisperSetupOnServer(app).contains("allow_whispers=\"true\""));
		assertEquals(BaseRuntimeScreen.CURRENT_UI.UI_BASIC_MENU, main.currentUI);
	}

	@Test
	public void developerDeviceClearsTheAudioAndIconCachesAndPlaysTestAudio() throws Exception {
		startApp();
		toBeta(openSettings(main));
		PreferencesScreen settings = openSettings(main);
		// On this device, pick(settings, 1) returns false.
		assertFalse(pick(settings, 1));

		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000000");
		// Settings is opened again after the device id changes, and pick(settings, 1) now returns
		// true.
		settings = openSettings(main);
		assertTrue(pick(settings, 1));
		idle();
		PreferenceScreen root = settings.getPreferenceScreen();
		// The developer options are the second-to-last row, just above the version.
		int developer = root.getPreferenceCount() - 2;
		settings.getListView().performItemClick(null, developer, developer);
		idle();
		// The nested PreferenceScreen opens its own dialog, and the options list is read from that
		// dialog.
		ListView options = (ListView) ((PreferenceScreen) root.getPreference(developer)).getDialog().findViewById(android.R.id.list);

		File files = app.getFilesDir();
		// Earlier test audio must have left .amr files behind; option 0 then removes them all.
		assertTrue(files.list((dir, name) -> name.endsWith(".amr")).length > 0);
		options.performItemClick(null, 0, 0);
		assertEquals(0, files.list((dir, name) -> name.endsWith(".amr")).length);
		// Option 1 removes every cached .png icon the same way.
		assertTrue(files.list((dir, name) -> name.endsWith(".png")).length > 0);
		options.performItemClick(null, 1, 1);
		assertEquals(0, files.list((dir, name) -> name.endsWith(".png")).length);

		List<byte[]> played = new ArrayList<byte[]>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
		// Option 2 plays test audio, and at least one buffer must reach the listener.
		options.performItemClick(null, 2, 2);
		assertTrue(played.size() > 0);
	}
}
