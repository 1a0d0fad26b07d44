/*
 * Helpers the tests use to act as the user: opening the screens the app starts for a result and
 * handing their results back, picking menu items, logging in, and reading what StandInServer
 * holds. open and back work as a pair: open consumes the parent's next recorded start and builds
 * the child from that same intent, which back then uses to route the child's result to the parent.
 * hear replaces Robolectric's static AudioRecord source, so what the microphone gives stays in
 * force for later tests until it is replaced. listenForCommand runs a real Vad on that input and
 * blocks until it completes.
 */
package com.bellevio.hfp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Window;
import android.widget.EditText;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.audio.Vad;
import com.bellevio.model.D2dUser;
import com.bellevio.model.EasyHandler;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntUnaryOperator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/**
 * The steps the tests take as the user: logging in from the launcher, the screens the app starts
 * for a result (opened, closed and their results handed back), its menus, what the stand-in server
 * then holds, and speaking into the microphone (Robolectric's AudioRecord) as a 500 Hz tone at 8 kHz.
 */
public class UserSteps {

	public static void idle() {
		// Runs every task now due on the main looper, such as dialog clicks and started
		// activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Builds the activity mParent started next, after checking which one and its request code. */
	public static <T extends Activity> T open(Activity mParent, Class<T> mClass, int mRequestCode) {
		// Taking the entry consumes it, so each started activity can be opened only once.
		ShadowActivity.IntentForResult next = shadowOf(mParent).getNextStartedActivityForResult();
		assertEquals(mClass.getName(), next.intent.getComponent().getClassName());
		assertEquals(mRequestCode, next.requestCode);
		// Built with the very intent that was started, so that back can match the child to its
		// request.
		return Robolectric.buildActivity(mClass, next.intent).setup().get();
	}

	/** Hands the result mChild finished with to mParent, which started it for a result. */
	public static void back(Activity mParent, Activity mChild) {
		// Robolectric finds the request code by the child's intent, so the child must have been
		// built from the started intent, as open does.
		shadowOf(mParent).receiveResult(mChild.getIntent(), shadowOf(mChild).getResultCode(), shadowOf(mChild).getResultIntent());
	}

	/** Opens the options menu of mActivity and picks its item mItemId; whether an item took it. */
	public static boolean pick(Activity mActivity, int mItemId) {
		mActivity.openOptionsMenu();
		// Idling lets the menu be created before the item is performed.
		idle();
		return mActivity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, mItemId, 0);
	}

	/** The runtime's Settings entry, and the settings screen it opens. */
	public static PreferencesScreen openSettings(MainRuntimeScreen mMain) {
		// 1001 is the Settings item, and the screen it starts comes with request code 500.
		pick(mMain, 1001);
		return open(mMain, PreferencesScreen.class, 500);
	}

	/** Accepts the terms the login screen shows first, then fills in its form. */
	public static void fillLogin(LoginScreen mLogin, String mEmail, String mPassword) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The dismissal runs first, so the form can be filled in.
		idle();
		((EditText) mLogin.findViewById(R.id.edit_login_email)).setText(mEmail);
		((EditText) mLogin.findViewById(R.id.edit_login_password)).setText(mPassword);
	}

	/** Fills in the stand-in server's tester and presses Login. */
	public static void pressLogin(LoginScreen mLogin) {
		fillLogin(mLogin, "tester@example.com", "hands-free");
		mLogin.findViewById(R.id.btnLogin).performClick();
	}

	/** Logs the tester in and waits for the login screen to finish. */
	public static void logIn(LoginScreen mLogin) throws InterruptedException {
		pressLogin(mLogin);
		// The login screen finishes only after the server has answered, so this polls for up to 20
		// s.
		assertTrue(Phone.runUntil(mLogin::isFinishing, 20000));
	}

	/** Launches the app, logs in on the login screen it starts and hands the login's result back. */
	public static ActivityController<MainRuntimeScreen> launchAndLogIn() throws InterruptedException {
		ActivityController<MainRuntimeScreen> runtime = Robolectric.buildActivity(MainRuntimeScreen.class).setup();
		// A fresh install with no user sends the runtime straight to LoginScreen, request 501.
		LoginScreen login = open(runtime.get(), LoginScreen.class, 501);
		logIn(login);
		back(runtime.get(), login);
		return runtime;
	}

	/** Waits for the help screen the runtime asks for, closes it with Back and hands its result back. */
	public static HelpScreen closeHelp(MainRuntimeScreen mMain) throws InterruptedException {
		// The help screen is requested asynchronously, so this waits for the start before open
		// consumes it.
		assertTrue(Phone.runUntil(() -> shadowOf(mMain).peekNextStartedActivityForResult() != null, 20000));
		HelpScreen help = open(mMain, HelpScreen.class, 502);
		help.onBackPressed();
		back(mMain, help);
		return help;
	}

	/** The whisper settings the stand-in server holds for the user logged in. */
	public static String whisperSetupOnServer(Context mContext) {
		try {
			return StandInServer.post("/hapi/whisper_setup.xml", "user_token=" + D2dUser.getCurrentUser(mContext).getToken());
		} catch (IOException e) {
			// IOException is wrapped so that callers need not declare it.
			throw new UncheckedIOException(e);
		}
	}

	/** Sample i of a 500 Hz tone of amplitude mAmplitude over samples [mFrom, mTo), silence elsewhere. */
	public static short tone(long i, long mFrom, long mTo, double mAmplitude) {
		// At 8 kHz a 500 Hz tone takes 16 samples per period: at i = 4 the angle is π/2 and the
		// sample equals mAmplitude, and the cast to short truncates.
		return (short) (i >= mFrom && i < mTo ? mAmplitude * Math.sin(2 * Math.PI * 500 * i / 8000) : 0);
	}

	/** Sample t of mWords words said from t = 0: bursts of the tone, 0.24 s each, 0.4 s apart. */
	public static short speech(long t, int mWords) {
		// 3200 samples are 0.4 s and 1920 are 0.24 s; t = 2000 falls in the gap, and for 2 words
		// everything from sample 6400 on is silent.
		return t % 3200 < 1920 ? tone(t, 0, mWords * 3200L, 8000) : 0;
	}

	/** From now on the microphone gives mSound's samples, counted from its first read. */
	public static void hear(IntUnaryOperator mSound) {
		// The source is static, so it stays in force until the next hear call.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Starts at 0 and carries over from one read to the next, so the sound runs on without
			// restarting.
			int position;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) mSound.applyAsInt(position++);
				// Always fills and reports the whole request, never a short read.
				return size;
			}
		});
	}

	/** What the voice activity detector handed on. */
	public static class Heard implements Vad.VadListener {
		/**
		 * Released once, by onVadCompleted; barge-in does not release it.
		 */
		private final CountDownLatch completed = new CountDownLatch(1);
		/**
		 * The fields are volatile so the test thread sees what the detector's callbacks wrote.
		 */
		public volatile boolean input;
		public volatile boolean bargedIn;
		public volatile Vector<D2dAudioManager.AudioHolder> recorded;

		@Override
		public void onVadCompleted(boolean mInput, Vector<D2dAudioManager.AudioHolder> mRecorded) {
			input = mInput;
			recorded = mRecorded;
			completed.countDown();
		}

		@Override
		public void onBargeIn() {
			bargedIn = true;
		}
	}

	/** Listens to the microphone as a voice command does, until the detector completes. */
	public static Heard listenForCommand(long mTimeoutForNoInput, boolean mFallThrough) throws InterruptedException {
		Heard heard = new Heard();
		Context context = RuntimeEnvironment.getApplication();
		EasyHandler handler = new EasyHandler();
		// A fresh handler and audio manager are made for each call, so no state is shared with the
		// runtime.
		new Vad(new D2dAudioManager(context, handler), context, handler, heard).startCommandAndControlVad(mTimeoutForNoInput, mFallThrough);
		// The call fails if the detector has not completed within 15 s.
		assertTrue(heard.completed.await(15, TimeUnit.SECONDS));
		return heard;
	}
}
