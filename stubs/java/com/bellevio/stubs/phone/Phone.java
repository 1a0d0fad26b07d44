/*
 * install resets the static state (the registration id and the service map) and registers the
 * provider and the SMS binder. pump then drains the started-service queue, sending implicit
 * intents to PushService and explicit ones to a cached ServiceController, and finally fetches
 * pushes.
 */
package com.bellevio.stubs.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ISms;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stands in for the phone around the app on Robolectric: its ids (IMEI, then ANDROID_ID, which
 * utils/DeviceUtils.getDeviceID reads), its address book (ContactsProvider), Google's push service
 * (PushService), its SMS service (which SmsManager asks for the subscription to send on;
 * Robolectric's ShadowSmsManager records what is sent) and the system starting the services the app
 * asks for. Call install once a test (after StandInServer.start, for pushes), then pump, or
 * runUntil, while the main looper runs.
 */
public class Phone {

	public static final String IMEI = "490154203237518";
	public static final String ANDROID_ID = "9774d56d682e549c";

	private static Application app;
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private static int startId;

	public static void install(Application mApp) {
		install(mApp, new File("stubs/data/contacts.txt"));
	}

	/** As install, with the address book read from mContacts (in the form of stubs/data/contacts.txt). */
	public static void install(Application mApp, File mContacts) {
		app = mApp;
		ContactsProvider.file = mContacts;
		shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		// The push service holds the permission its broadcasts are guarded by.
		shadowOf(mApp).grantPermissions("com.google.android.c2dm.permission.SEND");
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
			@Override
			public IBinder asBinder() {
				return new Binder();
			}
		});
		PushService.registrationId = null;
		services.clear();
	}

	/**
	 * Answers the services started since the last call (push service requests, and the app's own
	 * services, created once and given each start) and delivers the server's queued pushes.
	 */
	@SuppressWarnings("unchecked")
	public static void pump() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				PushService.onStartService(app, intent);
				continue;
			}
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> service = services.get(name);
			// A service that stopped itself is replaced by a new one without its onDestroy being
			// run, whereas Android destroys it first.
			if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
				try {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(name, service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
		}
		try {
			PushService.deliver(app);
		} catch (IOException e) {
			throw new IllegalStateException("push service cannot reach the stand-in server", e);
		}
	}

	/**
	 * Pumps and runs the main looper, its clock keeping pace with the real one as a phone's would (so
	 * delayed posts run), until mDone holds or mTimeoutMs pass; returns mDone's last value.
	 */
	public static boolean runUntil(BooleanSupplier mDone, long mTimeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + mTimeoutMs;
		while (!mDone.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			pump();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		return true;
	}
}
