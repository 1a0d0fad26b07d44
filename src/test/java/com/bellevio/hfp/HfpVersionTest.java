/*
 * Covers two things: the runtime's upgrade dialog, driven by build numbers the server reads from a
 * text file in its data directory, and how HfpVersion.parseVersionString turns a reply's version
 * attribute into pending codes. The dialog test restarts the server on its own directory and
 * restores the default server in finally, so later tests see the usual data. The parsing test
 * passes state only through the application's stored preferences. Each parse changes what the next
 * HfpVersion or HfpVersionData reads. Turning beta mode on changes which codes count as dirty
 * without any new parse.
 */
package com.bellevio.hfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bellevio.model.HfpVersion;
import com.bellevio.model.HfpVersionData;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.DeviceUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Job 19, the app version check against the stand-in's build numbers, and the rules of the version
 * codes the server's replies announce (HfpVersion).
 */
@RunWith(RobolectricTestRunner.class)
public class HfpVersionTest {

	/** Starts the runtime and returns the upgrade dialog the version check brings up. */
	private AlertDialog upgradeDialog(File mBuilds, String mBuildNumbers) throws Exception {
		// The file is rewritten before each runtime start so the check reads the new numbers;
		// must_upgrade and may_upgrade supply the dialog texts.
		Files.writeString(mBuilds.toPath(), mBuildNumbers + "\nmust_upgrade=Please upgrade now.\nmay_upgrade=A better version is out.\n");
		// Resetting means the wait below cannot be satisfied by the dialog from the previous call.
		ShadowAlertDialog.reset();
		// setup runs the whole activity lifecycle, and that start triggers the version check.
		Robolectric.buildActivity(MainRuntimeScreen.class).setup();
		assertTrue(Phone.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void oldBuildIsOfferedOrMadeToUpgrade() throws Exception {
		// A directory relative to the working directory, created if it is missing.
		File dir = new File("target/app-version-test");
		dir.mkdirs();
		StandInServer.stop();
		// Restarted so the server serves app_version.txt from this directory.
		StandInServer.start(dir);
		try {
			Application app = RuntimeEnvironment.getApplication();
			Phone.install(app);
			// the app is build 1: below the latest build the upgrade is offered
			AlertDialog offer = upgradeDialog(new File(dir, "app_version.txt"), "minimum_build=1\nlatest_build=2");
			// With minimum_build=1 and latest_build=2, build 1 is not below the minimum but is
			// below the latest, so the optional dialog shows the may_upgrade text.
			assertEquals("Upgrade available", shadowOf(offer).getTitle());
			assertEquals("A better version is out.", ((TextView) offer.findViewById(R.id.tvTerms)).getText().toString());
			offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// thisActivity is the runtime most recently built by upgradeDialog; it is the activity
			// that started the market intent.
			Intent market = shadowOf(MainRuntimeScreen.thisActivity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, market.getAction());
			assertEquals("market://details?id=com.bellevio.hfp", market.getDataString());

			// below the minimum build it is a must, and Later closes the app
			AlertDialog must = upgradeDialog(new File(dir, "app_version.txt"), "minimum_build=2\nlatest_build=2");
			// With minimum_build=2, build 1 is below the minimum, so the title changes to the
			// required form.
			assertEquals("Upgrade required", shadowOf(must).getTitle());
			must.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(MainRuntimeScreen.thisActivity.isFinishing());
		} finally {
			// Runs even when an assertion fails, so the default server is back for the rest of the
			// run.
			StandInServer.stop();
			StandInServer.start();
		}
	}

	@Test
	public void versionStringMarksCodesPendingAndOnlyRequiredOnesAreDirty() {
		Application app = RuntimeEnvironment.getApplication();
		HfpVersion.parseVersionString(app, "<hfp_response>");
		// A reply with no version attribute leaves nothing dirty.
		assertFalse(new HfpVersion(app).isDirty());
		// a translation version is kept under its locale, so without one it is dropped
		HfpVersion.parseVersionString(app, "<hfp_response version=\"t:7|s:4|c:5\">");
		// From "t:7|s:4|c:5", the plain "t" code ends up pending as "0", while "s" keeps its value
		// of 4.
		assertEquals("0", new HfpVersionData(app, "t").getPendingValue());
		assertEquals("4", new HfpVersionData(app, "s").getPendingValue());
		// subscriptions and config are not needed in basic mode, in beta mode they are
		assertFalse(new HfpVersion(app).isDirty());
		DeviceUtils.setBetaModeOn(app, true);
		assertTrue(new HfpVersion(app).isDirty());
		// getDirtyCode returns the code it was asked for when that code is dirty.
		assertEquals("s", new HfpVersion(app).getDirtyCode("s"));

		HfpVersion.parseVersionString(app, "<hfp_response version=\"l:fr-FR|t:3|s:0|c:0|i:0\">");
		// "l:fr-FR" stores the locale as the pending value of "l", and the following "t:3" is kept
		// under the key "t_fr-FR".
		assertEquals("fr-FR", new HfpVersionData(app, "l").getPendingValue());
		assertEquals("3", new HfpVersionData(app, "t_fr-FR").getPendingValue());
		// translations of a locale other than the user's are not needed: only the locale is dirty
		HfpVersion version = new HfpVersion(app);
		// Asked for "t_", getDirtyCode returns null; asked with an empty argument, it returns "l".
		assertEquals(null, version.getDirtyCode("t_"));
		assertEquals("l", version.getDirtyCode(""));
	}
}
