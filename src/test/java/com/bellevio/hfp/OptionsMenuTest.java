/*
 * Covers the runtime's options menu and the OnlineScreen web pages it opens; every test starts
 * from a logged-in runtime with the first-run help already closed. Menu entries are picked by item
 * id through UserSteps.pick, and each opened screen is checked by the request code it was started
 * with. visit simulates navigation by calling the page's WebViewClient in the order a real load
 * would, so the screen's own URL handling runs without a network. The later tests change the
 * conditions: no network, no signed-in user, and whisper settings changed on the server that the
 * runtime must pick up when the page closes.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.back;
import static com.bellevio.hfp.UserSteps.closeHelp;
import static com.bellevio.hfp.UserSteps.launchAndLogIn;
import static com.bellevio.hfp.UserSteps.open;
import static com.bellevio.hfp.UserSteps.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellevio.model.D2dPreference;
import com.bellevio.model.D2dUser;
import com.bellevio.model.WhisperConfig;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.I18n;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 7 and 8: the runtime's options menu, and the online pages it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenuTest {

	/**
	 * Base URL of the pages fed to the WebViewClient; the tests append paths to it.
	 */
	private static final String SITE = "http://www.exampleapp.example";
	private Application app;
	private MainRuntimeScreen main;

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.install(app);
		// Each test gets its own login and runtime, which main keeps for the helpers.
		main = launchAndLogIn().get();
		closeHelp(main);
	}

	/** What the WebView does for a link to mUrl: asks the client, loads it, starts and finishes it. */
	private void visit(WebView mWeb, String mUrl) {
		WebViewClient client = shadowOf(mWeb).getWebViewClient();
		// The screen's client must take over every link (return true); visit then records the
		// history itself.
		assertTrue(client.shouldOverrideUrlLoading(mWeb, mUrl));
		client.onPageStarted(mWeb, mUrl, null);
		// Pushed by hand so that the screen's Back handling finds this URL in the WebView history.
		shadowOf(mWeb).pushEntryToHistory(mUrl);
		client.onPageFinished(mWeb, mUrl);
	}

	private void pressBack(Activity mActivity) {
		// Both the key down and the key up are dispatched, so Back is handled whichever of the two
		// events the screen reacts to.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void menuOpensServicesActivitiesSettingsAndHelp() {
		main.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(main).getOptionsMenu();
		I18n texts = ((HandsFreePlusBase) app).getI18n();
		String[] titles = { "menu_services", "menu_activities", "menu_settings", "menu_help" };
		// The menu has exactly four items, in the order of titles.
		assertEquals(titles.length, menu.size());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(texts.t(titles[i]), menu.getItem(i).getTitle());
		}

		// Ids 1002 and 1000 both open OnlineScreen with request code 600 but different entry URLs;
		// ids 1001 and 1003 open settings (500) and help (502).
		pick(main, 1002);
		assertEquals(OnlineScreen.ONLINE_HOME, open(main, OnlineScreen.class, 600).entryUrl);
		pick(main, 1000);
		assertEquals(OnlineScreen.ONLINE_ACTIVITIES, open(main, OnlineScreen.class, 600).entryUrl);
		pick(main, 1001);
		open(main, PreferencesScreen.class, 500);
		pick(main, 1003);
		open(main, HelpScreen.class, 502);
	}

	@Test
	public void activitiesPageSignsInSendsAccountLinksToTheBrowserAndBackReturns() throws Exception {
		pick(main, 1000);
		OnlineScreen online = open(main, OnlineScreen.class, 600);
		WebView web = (WebView) online.findViewById(R.id.web_view);
		// the sign-in post is answered with the destination page, then the user follows links
		visit(web, SITE + "/activities");
		visit(web, SITE + "/settings/alerts");

		// Back outside the entry path is the page's own back link; /history counts as activities
		pressBack(online);
		assertFalse(online.isFinishing());
		// Back on a page outside the entry path loads the page's back_link script, and the screen
		// stays open.
		assertEquals("javascript:back_link()", shadowOf(web).getLastLoadedUrl());
		visit(web, SITE + "/history");

		// an /account page opens in the browser as it is: the user token and device id stay out of its URL
		shadowOf(web).getWebViewClient().onPageStarted(web, SITE + "/account/plan", null);
		// The started VIEW intent carries the page URL unchanged.
		Intent browser = shadowOf(online).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(SITE + "/account/plan", browser.getDataString());

		// the pages changed the whisper settings on the server; Back on the history page leaves with
		// no result and the runtime reads the settings again
		String token = D2dUser.getCurrentUser(app).getToken();
		// Changes the whisper settings on the server directly, as the pages would, using the saved
		// user's token.
		StandInServer.post("/hapi/whisper_setup.xml", "user_token=" + token + "&update=true&whisper_mode=0&sub_id_news=true");
		pressBack(online);
		assertTrue(online.isFinishing());
		// The screen leaves with no result intent, so nothing is handed back through the result.
		assertNull(shadowOf(online).getResultIntent());
		back(main, online);
		// waits on the stored settings: getWhisperConfig, on a device not registered for pushes,
		// saves back what it read and could undo a refresh that lands in between
		assertTrue(Phone.runUntil(() -> new D2dPreference(app).getPref("pref_key_user_whisper_config").contains("id=\"news\""), 10000));
		// The news subscription posted to the server is what the runtime now reads back.
		assertEquals("true", WhisperConfig.getSubscription(WhisperConfig.getWhisperConfig(app), "news").getAllowWhispers());
	}

	@Test
	public void withoutNetworkTheOnlinePageOnlySaysSoAndBackCloses() {
		// Marks the default network as inactive before the page opens.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
		pick(main, 1002);
		OnlineScreen online = open(main, OnlineScreen.class, 600);
		// The screen reports the missing network with the translated toast.
		assertEquals(((HandsFreePlusBase) app).getI18n().t("toast_no_network_available"), ShadowToast.getTextOfLatestToast());
		pressBack(online);
		assertTrue(online.isFinishing());
	}

	@Test
	public void withNoUserSignedInTheOnlinePageOpensAndBackCloses() {
		// Clears the saved user while the runtime keeps running.
		new D2dPreference(app).clearUser();
		pick(main, 1002);
		OnlineScreen online = open(main, OnlineScreen.class, 600);
		pressBack(online);
		assertTrue(online.isFinishing());
	}
}
