/*
 * Drives the logged-in runtime screen with events from outside (pushes, incoming SMS, headset and
 * phone-state broadcasts, and version strings as the server sends them) and checks what the app
 * starts, stores, plays or sends in reply. StandInServer is started once for the class, so every
 * test shares its state. startRuntime builds the runtime, leaves it on the main menu and keeps its
 * controller in a field so that closeRuntime can halt and destroy it, after each test or midway
 * through one. Waits go through Phone.runUntil with a 20 s limit, and the main looper is idled
 * after each broadcast so the receivers have run before anything is asserted.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.back;
import static com.bellevio.hfp.UserSteps.logIn;
import static com.bellevio.hfp.UserSteps.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.internal.telephony.GsmAlphabet;
import com.bellevio.audio.Recognizer;
import com.bellevio.hfp_message.MainMenu;
import com.bellevio.model.D2dPreference;
import com.bellevio.model.HfpVersion;
import com.bellevio.model.HfpVersionData;
import com.bellevio.model.IncomingMessage;
import com.bellevio.model.SentLog;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Jobs 16, 17, 18 and 20: what reaches the running app from outside (pushes, incoming SMS, a call)
 * in beta mode, against the stand-in server and phone.
 */
@RunWith(RobolectricTestRunner.class)
public class RuntimeEventsTest {

	private Application app;
	/**
	 * Reassigned when a test builds a fresh runtime from a launch intent, so the teardown always
	 * reaches the latest one.
	 */
	private ActivityController<MainRuntimeScreen> runtime;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@After
	public void closeRuntime() {
		// The first test calls closeRuntime itself midway and later builds a new runtime, so a
		// destroyed activity must be skipped here; the field is null when startRuntime failed
		// before building one.
		if (runtime != null && !runtime.get().isDestroyed()) {
			// haltAll runs first, while the activity is still resumed, and only then is the
			// lifecycle walked down to destroy.
			runtime.get().haltAll();
			runtime.pause().stop().destroy();
		}
	}

	/**
	 * Logs in, turns beta mode on, starts the runtime and presses Back while the main menu listens,
	 * so the runtime rests on the main menu; with whispers, switches them on in the
	 * whisper preferences (push registration first) with every subscription ticked, SMS included.
	 */
	private MainRuntimeScreen startRuntime(boolean mWhispers) throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.install(app);
		logIn(Robolectric.buildActivity(LoginScreen.class).setup().get());
		// Both flags are written before the runtime activity is built.
		DeviceUtils.setBetaModeOn(app, true);
		DeviceUtils.setShouldShowHelpScreen(app, false);
		runtime = Robolectric.buildActivity(MainRuntimeScreen.class).setup();
		MainRuntimeScreen main = runtime.get();
		// Back is pressed only once the main menu is current and the recognizer is listening, as
		// the javadoc requires.
		assertTrue(Phone.runUntil(() -> main.currentUI == BaseRuntimeScreen.CURRENT_UI.UI_MAIN_MENU && main.getRecognizer().isCurrentlyWorking(), 20000));
		main.onBackPressed();
		if (mWhispers) {
			main.findViewById(R.id.ivWhisperMode).performClick();
			// Idling lets the click's startActivityForResult be recorded, so that open can check
			// that it carries request code 5003.
			shadowOf(Looper.getMainLooper()).idle();
			WhisperPreferencesScreen whisper = open(main, WhisperPreferencesScreen.class, 5003);
			whisper.findViewById(R.id.ibWhisperModeLong).performClick();
			// The subscription rows are ticked below, so this waits both for the registration flag
			// and for the list to be enabled.
			assertTrue(Phone.runUntil(() -> DeviceUtils.isRegisteredWithBelleVio(app) && whisper.lvSubscriptions.isEnabled(), 20000));
			ListView rows = whisper.lvSubscriptions;
			// populateItems turns the adapter's items into child views; without it getChildCount
			// is 0 and nothing would be ticked.
			shadowOf(rows).populateItems();
			for (int i = 0; i < rows.getChildCount(); i++) ((CheckBox) rows.getChildAt(i).findViewById(R.id.ckSubscriptionValue)).setChecked(true);
			whisper.onBackPressed();
			back(main, whisper);
		}
		// Clears the started-activity queue so that nextStartedActivity only sees activities
		// started by the event under test.
		shadowOf(app).clearNextStartedActivities();
		return main;
	}

	/** The next activity the app starts, as the phone runs it. */
	private Intent nextStartedActivity() throws Exception {
		Intent[] next = new Intent[1];
		// A one-element array lets the lambda keep the intent it polled, since a captured local
		// must be effectively final; each poll consumes an entry of the queue.
		assertTrue(Phone.runUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 20000));
		return next[0];
	}

	/**
	 * An SMS-DELIVER PDU as the network hands it to the phone: no service centre, the sender's
	 * number in semi-octets, 7-bit text, and a concatenation header when the text comes in parts.
	 */
	private static byte[] pdu(String mFrom, String mText, int mPart, int mParts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String number = mFrom.replace("+", "");
		// Four header bytes: a zero, a first octet chosen by whether there are several parts, the
		// digit count (taken before padding, and without the "+") and an address type chosen by
		// the leading "+".
		out.write(new byte[] { 0, (byte) (mParts > 1 ? 0x44 : 0x04), (byte) number.length(), (byte) (mFrom.startsWith("+") ? 0x91 : 0x81) });
		// An odd digit count is padded with F so the digits pair up; "80088" becomes "80088F"
		// while its length byte stays 5.
		number += number.length() % 2 == 1 ? "F" : "";
		// Semi-octets swap each pair, low digit first: "15550101" gives 0x51 0x55 0x10 0x10, since
		// digit '5' goes to the high nibble and '1' to the low one.
		for (int i = 0; i < number.length(); i += 2) out.write(Character.digit(number.charAt(i + 1), 16) << 4 | Character.digit(number.charAt(i), 16));
		out.write(new byte[] { 0, 0, 0x21, 0x40, 0x51, 0x21, 0x43, 0x65, 0 });
		// The header's last two bytes are mParts and mPart, so all parts of one message share the
		// rest of the header.
		out.write(mParts > 1 ? GsmAlphabet.stringToGsm7BitPackedWithHeader(mText, new byte[] { 0, 3, 7, (byte) mParts, (byte) mPart })
				: GsmAlphabet.stringToGsm7BitPacked(mText));
		return out.toByteArray();
	}

	private void receiveSms(String mFrom, String... mParts) throws Exception {
		Object[] pdus = new Object[mParts.length];
		// Parts are numbered from 1, and all of them travel in one broadcast as an array of PDUs.
		for (int i = 0; i < mParts.length; i++) pdus[i] = pdu(mFrom, mParts[i], i + 1, mParts.length);
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void whisperPushOpensTheAppAndPlaysAndSubscriptionUpdateIsCleaned() throws Exception {
		// The menu object is kept so that a later identity check can show it was rebuilt.
		MainMenu menu = startRuntime(true).getSequenceManager().getMainMenu();
		// the whisper settings update brings a subscription_update push; the idle timer refreshes the menu
		assertTrue(Phone.runUntil(() -> !new HfpVersionData(app, "s").isDirty() && !new HfpVersionData(app, "s").getPendingValue().equals("0"), 20000));
		assertTrue(menu != runtime.get().getSequenceManager().getMainMenu());

		// a push for another device is ignored
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.bellevio.hfp").putExtra("push_guid", "c2dm-other-device")
				.putExtra("whisper_sequence", "<sequence><play say_audio=\"news_intro\"/></sequence>"));
		shadowOf(Looper.getMainLooper()).idle();
		// A push_guid that is not this device's must start nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		// the app is closed; another user sends a voice message to this one
		closeRuntime();
		// The regex keeps only the token attribute of the authentication reply.
		String token = StandInServer.post("/hapi/authenticate_user.xml", "email=second%40example.com&password=second-pass").replaceAll("(?s).*token=\"(\\w+)\".*", "$1");
		StandInServer.post("/hapi/upload_contacts.xml", "user_token=" + token + "&full_update=true&contact_list="
				+ URLEncoder.encode("<contacts><contact remote_id=\"9\"><display_name>Tester</display_name><email>tester@example.com</email></contact></contacts>", "UTF-8"));
		// The second user uploads a contact matching the tester's email, then takes the id the
		// server gave that contact.
		String id = StandInServer.post("/hapi/get_contacts.xml", "user_token=" + token).replaceAll("(?s).*<contact id=\"(\\d+)\".*", "$1");
		// This activity is what makes the server push to the tester's device while the app is
		// closed.
		StandInServer.post("/hapi/new_activity.xml", "user_token=" + token + "&sub_id=messages&service=voice_message&contact_id=" + id);

		Intent open = nextStartedActivity();
		assertEquals("whisper", open.getStringExtra("init_source_key"));
		String whisper = open.getStringExtra("whisper_sequence_key");
		// The sequence is URL-encoded, hence the plus signs between words.
		assertTrue(whisper, whisper.contains("Message+from+Second+User"));
		// The new runtime is built from the launch intent and stored in the field, so the teardown
		// closes it.
		runtime = Robolectric.buildActivity(MainRuntimeScreen.class, open).setup();
		MainRuntimeScreen main = runtime.get();
		// The greedy regex takes the last say_audio name in the sequence.
		File audio = new File(FileUtils.getAudioFullPath(app, whisper.replaceAll(".*say_audio=\"(\\w+)\".*", "$1")));
		assertTrue(Phone.runUntil(() -> audio.exists() && main.currentUI == BaseRuntimeScreen.CURRENT_UI.UI_MAIN_MENU, 20000));

		// an intent marked as a whisper that carries no sequence leaves nothing pending
		runtime.newIntent(new Intent(app, MainRuntimeScreen.class).putExtra("init_source_key", "whisper"));
		assertFalse(main.getSequenceManager().isThereAWhisperPending());
		assertEquals(BaseRuntimeScreen.CURRENT_UI.UI_MAIN_MENU, main.currentUI);
	}

	@Test
	public void incomingSmsIsReadOutInTheApp() throws Exception {
		MainRuntimeScreen main = startRuntime(true);
		// read out only through a headset, and none is connected: the SMS is left alone
		new D2dPreference(app).setPref("pref_key_user_only_play_via_bluetooth", true);
		receiveSms("+15550101", "Are you on your way?");
		// Nothing was stored for that SMS.
		assertTrue(IncomingMessage.findAll(app, null, null).isEmpty());

		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		// Two parts whose text only joins up after reassembly, as the check on the sequence below
		// shows.
		receiveSms("+15550101", "Running late, the traffic on the bridge is ", "terrible. See you at eight.");
		Intent readOut = nextStartedActivity();
		assertEquals("whisper", readOut.getStringExtra("init_source_key"));
		String sequence = readOut.getStringExtra("whisper_sequence_key");
		assertTrue(sequence, sequence.contains("Text+from+Ann+Archer") && sequence.contains("bridge+is+terrible.+See+you+at+eight."));
		runtime.newIntent(readOut);
		// The lazy .*? stops at the first say_audio, the intro, while the greedy form below
		// reaches the last one, the text.
		File intro = new File(FileUtils.getAudioFullPath(app, sequence.replaceAll(".*?say_audio=\"(\\w+)\".*", "$1")));
		File text = new File(FileUtils.getAudioFullPath(app, sequence.replaceAll(".*say_audio=\"(\\w+)\".*", "$1")));
		assertTrue(Phone.runUntil(() -> intro.exists() && text.exists() && main.currentUI == BaseRuntimeScreen.CURRENT_UI.UI_MAIN_MENU, 20000));
		// Stored messages are removed once they have been read out.
		assertTrue(Phone.runUntil(() -> IncomingMessage.findAll(app, null, null).isEmpty(), 20000));
	}

	@Test
	public void smsPostedWhileTheServerCannotBeReachedIsReadOutOnRetry() throws Exception {
		startRuntime(true);
		// the server cannot be reached when the SMS comes in: its first post fails, a later one is read out
		String port = System.getProperty("http.proxyPort");
		// Port 1 makes the app's HTTP calls through the proxy fail; the finally block restores the
		// saved value.
		System.setProperty("http.proxyPort", "1");
		try {
			receiveSms("+15550101", "Are you still at the office");
			// The failed post leaves exactly one message in RETRY status.
			assertTrue(Phone.runUntil(() -> IncomingMessage.findAll(app, "msg_status = ?", new String[] { "RETRY" }).size() == 1, 20000));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// Once the port is back, the retry succeeds and starts the read-out.
		String sequence = nextStartedActivity().getStringExtra("whisper_sequence_key");
		assertTrue(sequence, sequence.contains("Are+you+still+at+the+office"));
	}

	@Test
	public void autoReplyIsSentOnceIn12HoursForTheSameNumberAndText() throws Exception {
		startRuntime(true);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		receiveSms("+15550103", "Call me when you can");
		// The auto-reply goes out as a multipart send; its parts are joined before they are
		// compared.
		assertTrue(Phone.runUntil(() -> sms.getLastSentMultipartTextMessageParams() != null, 20000));
		assertEquals("+15550103", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("Driving now, I will call you back", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));
		// Cleared so that a null later proves nothing more was sent.
		sms.clearLastSentMultipartTextMessageParams();
		// Consumes the read-out this SMS started, so the two below are counted from an empty
		// queue.
		nextStartedActivity();

		// the same reply to the same number again, and a reply to a short code: neither is sent
		receiveSms("+15550103", "Did you get my text?");
		// 80088 has no "+" and is a short code, so its address uses the other type byte.
		receiveSms("80088", "Your parcel is on its way");
		nextStartedActivity();
		nextStartedActivity();
		// their read-outs are started, so their replies are queued: delivered, they are dropped
		Phone.pump();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(sms.getLastSentMultipartTextMessageParams());
		// SentLog still holds only the first reply.
		assertEquals(1, SentLog.findAll(app, null, null).size());
	}

	@Test
	public void idleTimerCleansDirtyVersionsInOrderAndRingingClosesTheRuntime() throws Exception {
		MainRuntimeScreen main = startRuntime(false);
		MainMenu menu = main.getSequenceManager().getMainMenu();
		File icon = new File(FileUtils.getIconFullPath(app, "phone_call"));
		// The icon cache exists before the update, so the later check shows the clean kept it.
		assertTrue(icon.exists());
		// a reply announces a new locale with its translations, subscriptions, icons and config
		HfpVersion.parseVersionString(app, "<hfp_response version=\"l:en-GB|t:2|s:3|i:4|c:5\">");
		// back from Settings, the runtime idles and the idle timer cleans: the locale first, then its
		// translations, the menu (which also settles the icons, so their cache stays), the config
		shadowOf(main).clickMenuItem(1001);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A fresh HfpVersion is read on each poll until no code is dirty and the recognizer
		// listens again.
		assertTrue(Phone.runUntil(() -> !new HfpVersion(app).isDirty() && main.getRecognizer().isCurrentlyWorking(), 20000));
		assertEquals("en-GB", main.getI18n().getLocale());
		assertTrue(new D2dPreference(app).getPref("pref_key_user_caption_file_en-GB").length() > 0);
		assertTrue(menu != main.getSequenceManager().getMainMenu());
		assertTrue(icon.exists());
		// "c:5" in the version string becomes config's current value.
		assertEquals("5", new HfpVersionData(app, "c").getCurrentValue());

		// off the hook the runtime goes on; a ringing phone halts it and closes it
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		shadowOf(Looper.getMainLooper()).idle();
		// Off the hook is not enough to close the runtime.
		assertFalse(main.isFinishing());
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		// Besides finishing, ringing must stop both listening and playback.
		assertTrue(Phone.runUntil(() -> !main.getRecognizer().isCurrentlyWorking() && !main.getAudioManager().isPlayingAudio(), 20000));
	}

	/** What the idle timer cannot clean it leaves for later, and the runtime starts anew as after a clean. */
	@Test
	public void idleTimerLeavesWhatItCannotCleanAndTheRuntimeGoesOn() throws Exception {
		MainRuntimeScreen main = startRuntime(false);
		// a code the app knows nothing of comes with a new config version
		HfpVersion.parseVersionString(app, "<hfp_response version=\"c:6|x:1\">");
		// A restart of the runtime gives a new Recognizer, so identity shows that it started anew.
		Recognizer before = main.getRecognizer();
		shadowOf(main).clickMenuItem(1001);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(Phone.runUntil(() -> main.getRecognizer() != before && main.getRecognizer().isCurrentlyWorking(), 20000));
		assertEquals("6", new HfpVersionData(app, "c").getCurrentValue());

		// offline, new translations cannot be fetched: they stay due, and the main menu is shown anew
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		HfpVersion.parseVersionString(app, "<hfp_response version=\"l:en-US|t:7\">");
		Recognizer online = main.getRecognizer();
		shadowOf(main).clickMenuItem(1001);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(Phone.runUntil(() -> main.getRecognizer() != online && main.currentUI == BaseRuntimeScreen.CURRENT_UI.UI_MAIN_MENU, 20000));
		// Translations are kept per locale under "t_" plus the locale, and this one stays dirty.
		assertTrue(new HfpVersionData(app, "t_en-US").isDirty());
	}
}
