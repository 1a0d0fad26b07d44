/*
 * Checks the one switch that decides whether incoming texts are read out. DeviceUtils sets it, the
 * whisper config's SMS subscription mirrors it, and in beta mode WhisperConfig.shouldPlaySms also
 * needs whispers on for a registered device. The second test sends the platform's broadcasts for a
 * headset state change and an incoming text, then reads which service the app starts in answer.
 */
package com.bellevio.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.bellevio.hfp.PostService;
import com.bellevio.utils.DeviceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SMS read-out switch that the basic menu turns on and off (DeviceUtils.setPlayOutTextsOn), as
 * WhisperConfig.shouldPlaySms and SmsReceiver read it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadOutSwitchTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final D2dPreference pref = new D2dPreference(app);

	@Test
	public void readOutFollowsTheSwitchAndInBetaModeTheWhisperMode() {
		// The switch is off on a fresh app.
		assertFalse(WhisperConfig.shouldPlaySms(app));
		DeviceUtils.setPlayOutTextsOn(app, true);
		assertTrue(WhisperConfig.shouldPlaySms(app));

		// the SMS box of the whisper settings is the same switch
		WhisperConfig config = WhisperConfig.getWhisperConfig(app);
		// Turning the SMS subscription off and saving also turns the switch off.
		config.setWhispersAllowed(WhisperConfig.SMS_SUBSCRIPTION_ID, false);
		config.save(app);
		assertFalse(DeviceUtils.isPlayOutTextsOn(app));
		// switched on again, it stays on through a later read of the whisper settings (the header's)
		DeviceUtils.setPlayOutTextsOn(app, true);
		WhisperConfig.getCurrentWhisperStatus(app);
		assertTrue(DeviceUtils.isPlayOutTextsOn(app));

		// beta mode reads texts out only while whispers are on, which needs a registered device
		DeviceUtils.setBetaModeOn(app, true);
		assertFalse(WhisperConfig.shouldPlaySms(app));
		config = WhisperConfig.getWhisperConfig(app);
		config.setWhisperMode(WhisperConfig.WHISPER_MODE_ON);
		config.save(app);
		// Whisper mode is on but no device is registered, so texts are still not read out.
		assertFalse(WhisperConfig.shouldPlaySms(app));
		pref.setPref("pref_key_user_registered_with_bellevio", true);
		pref.setPref("pref_key_user_device_guid", "push-guid");
		// Saved again once the registration prefs are set; after that, texts are read out.
		config.save(app);
		assertTrue(WhisperConfig.shouldPlaySms(app));
	}

	@Test
	public void onlyViaBluetoothQueuesTextsWhileAHeadsetIsConnected() {
		DeviceUtils.setPlayOutTextsOn(app, true);
		pref.setPref("pref_key_user_only_play_via_bluetooth", true);
		// With only-via-Bluetooth set and no headset connected, the text starts no service.
		assertNull(receiveSms());
		headset(BluetoothProfile.STATE_CONNECTED);
		// With a headset connected, the same text starts PostService.
		assertEquals(PostService.class.getName(), receiveSms().getComponent().getClassName());
		headset(BluetoothProfile.STATE_DISCONNECTED);
		assertNull(receiveSms());
	}

	private void headset(int mState) {
		// Sent with only the state extra; idling the main looper runs the receivers.
		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothProfile.EXTRA_STATE, mState));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers a text as the phone does and returns the service the app starts for it, if any. */
	private Intent receiveSms() {
		// A fixed PDU, turned into bytes.
		byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu }));
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the app started no service for the text.
		return shadowOf(app).getNextStartedService();
	}

	private static byte[] hex(String mHex) {
		byte[] out = new byte[mHex.length() / 2];
		// Two hex digits make each byte; the cast wraps values over 127, so F0 gives 240 and then
		// -16. An odd last digit is dropped by the halving.
		for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(mHex.substring(2 * i, 2 * i + 2), 16);
		return out;
	}
}
