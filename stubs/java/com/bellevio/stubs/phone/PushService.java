/*
 * REGISTER and UNREGISTER replies go out as broadcasts at once. deliver, called from Phone.pump,
 * then fetches the server's pushes for the current id.
 */
package com.bellevio.stubs.phone;

import android.content.Context;
import android.content.Intent;

import com.bellevio.stubs.server.StandInServer;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * Stands in for Google's C2DM push service on the phone. A REGISTER request (an implicit
 * startService from utils/DeviceUtils.requestPushRegistration) is answered with the REGISTRATION
 * broadcast carrying a new registration_id (or error INVALID_SENDER without a sender), UNREGISTER
 * with "unregistered". The messages the stand-in server queued for the current registration id are
 * delivered to the app's receiver as RECEIVE broadcasts, their fields as string extras.
 */
public class PushService {

	static final String CATEGORY = "com.bellevio.hfp";
	static String registrationId;

	/** Returns false for an intent that is not a push service request. */
	static boolean onStartService(Context mContext, Intent mIntent) {
		Intent reply = new Intent("com.google.android.c2dm.intent.REGISTRATION").addCategory(CATEGORY);
		if ("com.google.android.c2dm.intent.REGISTER".equals(mIntent.getAction())) {
			// Any non-null sender is accepted, whereas C2DM rejects an unrecognised sender account
			// with INVALID_SENDER.
			if (mIntent.getStringExtra("sender") == null) {
				reply.putExtra("error", "INVALID_SENDER");
			} else {
				registrationId = "c2dm-" + UUID.randomUUID();
				reply.putExtra("registration_id", registrationId);
			}
		} else if ("com.google.android.c2dm.intent.UNREGISTER".equals(mIntent.getAction())) {
			registrationId = null;
			reply.putExtra("unregistered", CATEGORY);
		} else {
			return false;
		}
		mContext.sendBroadcast(reply);
		return true;
	}

	static void deliver(Context mContext) throws IOException {
		if (registrationId == null) return;
		String pushes = StandInServer.post("/push/take", "registration_id=" + URLEncoder.encode(registrationId, "UTF-8"));
		for (String push : pushes.split("\n")) {
			if (push.length() == 0) continue;
			Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(CATEGORY);
			for (String extra : push.split("&")) {
				int eq = extra.indexOf('=');
				receive.putExtra(URLDecoder.decode(extra.substring(0, eq), "UTF-8"), URLDecoder.decode(extra.substring(eq + 1), "UTF-8"));
			}
			mContext.sendBroadcast(receive);
		}
	}
}
