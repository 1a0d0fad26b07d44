/*
 * Runs the voice-driven runtime screen. On create it either sends the user to login or calls
 * runtimeEntryPoint. That method chooses between a first-time metadata pull, a full "beta" voice
 * mode and a simple on-screen basic menu. In beta mode a SequenceManager holds the current
 * sequence of verbs. Each verb's process call draws views through this class and posts update
 * types back to the EasyHandler built in setUpHandler, which advances, repeats or interrupts
 * verbs, starts recognition and swaps the main-area view. Recognition results return through
 * onRecognitionCompleted, while an idle timer, a wake lock and several broadcast receivers follow
 * the activity lifecycle.
 */
package com.bellevio.hfp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.audio.Recognizer;
import com.bellevio.audio.Vad;
import com.bellevio.hfp_message.MainMenu;
import com.bellevio.hfp_message.RecognitionResult;
import com.bellevio.hfp_message.Sequence;
import com.bellevio.hfp_message.SequenceManager;
import com.bellevio.hfp_message.Verb;
import com.bellevio.hfp_message.VerbGetContact;
import com.bellevio.hfp_message.VerbList;
import com.bellevio.hfp_message.VerbMenu;
import com.bellevio.hfp_message.VerbRecord;
import com.bellevio.http.UrlFactory;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.AccessNumbers;
import com.bellevio.model.AudioFile;
import com.bellevio.model.D2dContact;
import com.bellevio.model.D2dContactList;
import com.bellevio.model.D2dPreference;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.HfpVersion;
import com.bellevio.model.HfpVersionData;
import com.bellevio.model.WhisperConfig;
import com.bellevio.ui.ContactsView;
import com.bellevio.ui.HfpMenuView;
import com.bellevio.ui.RecordingBarView;
import com.bellevio.ui.SequenceCompleteView;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.I18n;
import com.bellevio.utils.Logger;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MainRuntimeScreen extends BaseRuntimeScreen implements HfpMessageInterface, Recognizer.RecognitionListener {

	/**
	 * Set in onCreate and never cleared here. Timer tasks, worker threads, receivers and dialog
	 * callbacks all reach the activity through it, so it always points at the most recently
	 * created instance.
	 */
	public static MainRuntimeScreen thisActivity = null;
	/**
	 * Registered in onResume only in beta mode and unregistered in onPause. A null value means it
	 * is not currently registered.
	 */
	private BroadcastReceiver subscriptionUpdateReceiver;
	/**
	 * Created lazily by initAm or getAudioManager and released with cleanUp in onDestroy.
	 * Recognition, idle power-down and prompt playback all share this one instance.
	 */
	private D2dAudioManager am;
	/**
	 * Unlike the pause-scoped receivers, this one lives from registerInboundCallReceiver until
	 * onDestroy, so a ringing phone ends the activity even while it is paused.
	 */
	private BroadcastReceiver inboundCallReciever;
	/**
	 * At most one idle timer is pending at a time: startIdleTimer cancels the previous timer
	 * before creating a new one, and cancelIdleTimer nulls the field.
	 */
	private Timer idleTimer;
	/**
	 * Item ids added in onPrepareOptionsMenu and matched again in onOptionsItemSelected. They only
	 * need to differ from each other within this menu.
	 */
	private static final int MENU_ACTIVITIES = 1000;
	private static final int MENU_SETTINGS = 1001;
	private static final int MENU_SERVICES = 1002;
	private static final int MENU_HELP = 1003;
	/**
	 * Replaced every time the options menu is prepared.
	 */
	private Menu contextMenu;

	private D2dContact selectedContact = null;
	private String currentTranscription = null;
	private ContactsView contactsView = null;

	/**
	 * Filled through setRecordedAudio by the message interface and handed back unchanged by
	 * getRecordedAudio.
	 */
	private Vector<D2dAudioManager.AudioHolder> recordedAudio;
	/**
	 * Last list passed to displayListUI. When the current verb is a VerbList, listenForCommand
	 * takes the recognition menu id from this list's current item.
	 */
	private VerbList currentListVerb = null;

	/**
	 * Acquired only on the beta path in runtimeInitStart and released in every onPause. onResume
	 * does not acquire it again.
	 */
	private PowerManager.WakeLock wl = null;
	/**
	 * Only stored and returned by this class.
	 */
	private Sequence onStartUpSequence = null;
	private Recognizer recognizer = null;
	private SequenceManager sequenceManager = null;

	/**
	 * Registered on each resume and unregistered on pause. Its receiver only logs SCO connect and
	 * disconnect events.
	 */
	private BroadcastReceiver scoStateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be assigned before the version task and any thread starts, because those reach the
		// activity through this static field.
		thisActivity = this;
		
		Logger.d("device id is " + DeviceUtils.getDeviceID(getApplicationContext()) + " app version = " + DeviceUtils.getAppAboutText(getApplicationContext()) +"(" + DeviceUtils.getAppVersionCode(getApplicationContext()) +  ")");

		// The manager is built with whatever handler is current at this point. The init source is
		// taken from the launch intent, and false marks this as the first intent rather than a
		// later one.
		sequenceManager = new SequenceManager(getApplicationContext(), getHandler());
		sequenceManager.setInitSource(getIntent(), false);
		// The version check runs asynchronously while startup continues. The idle timer later
		// polls its status and waits until it reports done.
		new HfpVersion.CheckAppVersionTask(thisActivity).execute();
		
		// Without a registered login, runtime startup is deferred. The login screen's result comes
		// back to onActivityResult, which calls runtimeEntryPoint on success and finishes on any
		// other result.
		if(!DeviceUtils.isUserLoggedInAndRegistered(context)) {
			Logger.d("User not configured so displaying login screen");
			// handle login/first time start up
			Intent loginIntent = new Intent(getApplicationContext(), LoginScreen.class);
			startActivityForResult(loginIntent, EasyHandler.REQUEST_CODE_LOGIN_SCREEN);
		}else {
			Logger.d("User already configured - loading appropriate runtime");
			runtimeEntryPoint();
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// unregisterReceiver throws when the receiver is not registered, so failures are
		// swallowed. The field is nulled only when unregistering succeeds, and onResume overwrites
		// it anyway.
		if (scoStateReceiver != null) {
			Logger.d("unregistering sco receiver");
			try {
				unregisterReceiver(scoStateReceiver);
				scoStateReceiver = null;
			} catch (Exception e) {
			}
		}

		if (subscriptionUpdateReceiver != null) {
			try { 
				unregisterReceiver(subscriptionUpdateReceiver); 
				subscriptionUpdateReceiver = null;
			}catch(Exception e) {

			}
		}

		// The screen-bright lock is dropped whenever the activity leaves the foreground.
		releaseWakeLock();
		// free memory... use cheesy thread

		Logger.d("kicking off cache purge");

		// The cache purge runs on its own thread so the file work does not hold up onPause on the
		// main thread.
		Thread t = new Thread (
				new Runnable() {
					@Override
					public void run() {
						AudioFile.purgeCache(context);
					}
				}
				);

		t.start();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The subscription receiver exists only in beta mode and is paired with its unregistering
		// in onPause. The SCO receiver is registered in every mode.
		if(DeviceUtils.isInBetaMode(context)) {
			registerSubscriptionUpdateReceiver();
		}

		registerScoReceiver();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// This receiver is registered in registerInboundCallReceiver and survives pauses, so it is
		// removed only here.
		if (inboundCallReciever != null) {
			Logger.d("unregistering inbound call receiver");
			try {
				unregisterReceiver(inboundCallReciever);
				inboundCallReciever = null;
			} catch (Exception e) {
			}
		}

		// Releases the audio manager's resources. The field stays non-null, so getAudioManager
		// will not build a new manager afterwards.
		if(am != null) {
			am.cleanUp();
		}

		// Cancels the timer so a pending 500 ms idle task cannot finish the activity or run
		// version checks after destruction.
		cancelIdleTimer();
	}

	public Recognizer getRecognizer() {
		return recognizer;
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.d("In onNewIntent");
		// true marks this as a later launch intent arriving at the running activity.
		sequenceManager.setInitSource(intent, true);
		
		// A pending whisper takes precedence. If the timing check allows it, the whisper becomes
		// the current sequence and its first verb runs at once; otherwise it is dropped. With no
		// whisper, a launch from the headset posts a main-menu-listen update instead.
		if(sequenceManager.isThereAWhisperPending()) {
			if(sequenceManager.isGoodTimeToPlayWhisper()) {
				Logger.d("whisper exists so processing it");
				Verb firstVerbOfWhisper = sequenceManager.makeWhisperCurrentSequence();
				firstVerbOfWhisper.process(thisActivity); 
			}else {
				Logger.e("not a good time to play this whisper - ignoring it");
			}
		}else if (sequenceManager.getInitSource().equals("headset")) {
			getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN);
		}
	}

	/**
	 * The first call constructs the manager. Later calls only ask the existing manager to
	 * initialise audio again, so the repeated calls from runtimeInitStart, onRuntimeInitCompleted
	 * and getAudioManager never create duplicates.
	 */
	private void initAm() {
		if(am == null) {
			am = new D2dAudioManager(context, handler);
		}else {
			am.requestAudioInit();
		}
	}

	@Override
	public void runtimeEntryPoint () {
		// This is the re-entry point used whenever the mode may have changed, including after
		// login, a beta toggle, or a main-menu request outside beta mode. It chooses the
		// first-time metadata pull, the beta runtime, or the basic menu followed by a whisper
		// check.
		if(!DeviceUtils.isInitialMetaPullComplete(context)) {
			// loading initial dataset from server
			// perform first time app startup
			new HfpVersion.InitialMetaPullTask(thisActivity).execute();
		}else if(DeviceUtils.isInBetaMode(context)) {
			// Only beta mode watches the phone state, so only voice sessions stop themselves on an
			// incoming call.
			registerInboundCallReceiver();
			// in beta mode
			runtimeInitStart();
		}else {
			// in basic mode
			basicModeStart();
			// check for whispers at startup
			if(sequenceManager.isThereAWhisperPending()) {
				if(sequenceManager.isGoodTimeToPlayWhisper()) {
					Logger.d("whisper exists so processing it");
					Verb firstVerbOfWhisper = sequenceManager.makeWhisperCurrentSequence();
					firstVerbOfWhisper.process(thisActivity); 
				}else {
					Logger.e("not a good time to play this whisper - ignoring it");
				}
			}
		} 


	}

	/**
	 * Clears the UI with close set to true, rebuilds the handler and the header, then draws the
	 * basic menu. If the help screen is due, it is launched for result and handled in
	 * onActivityResult.
	 */
	public void basicModeStart() {

		Logger.d("basic mode startup");

		boolean close = true;

		removeAllUiElements(close);

		// The handler must be rebuilt before displayBasicMenu, because BasicMenu is constructed
		// with the handler field.
		setUpHandler();
		setUpHeader();
		displayBasicMenu();
		
		if(DeviceUtils.shouldShowHelpScreen(context)) {
			Intent mHelpScreen = new Intent(context, HelpScreen.class);
			startActivityForResult(mHelpScreen, EasyHandler.REQUEST_CODE_HELP_SCREEN);
		}
	}
	
	/**
	 * Prepares the beta runtime: it clears the UI, sets up the handler and header, keeps the
	 * screen awake and readies audio and recognition before any menu is shown.
	 */
	private void runtimeInitStart () {

		boolean close = true;
		removeAllUiElements(close);

		setUpHandler();
		setUpHeader();
		acquireWakeLock();

		// get the recorder up and running

		initAm();
		// The recognizer is created only on this path, so in basic mode it stays null and every
		// use of it checks for null.
		recognizer = new Recognizer(thisActivity, this);
		// A whisper launch skips menu inflation and goes straight to onRuntimeInitCompleted. Other
		// launches inflate the menu asynchronously with false passed to the task.
		if(getSequenceManager().getInitSource().equals("whisper")) {
			onRuntimeInitCompleted();
		} else {
			new HfpVersion.InflateMenuTask(thisActivity).execute(new boolean[]{false});
		}
	}

	@Override
	public void onRuntimeInitCompleted () {

		// Ensures audio is ready however this callback was reached, since initAm does not
		// duplicate an existing manager.
		initAm();

		WhisperConfig.refreshSettingsFromServer(thisActivity, false);

		if(sequenceManager.isThereAWhisperPending()) {
			if(sequenceManager.isGoodTimeToPlayWhisper()) {
				Logger.d("whisper exists so processing it");
				// The alert sound is started before the whisper's first verb is processed, so the
				// user hears the cue as the whisper begins.
				am.playAudioFile(R.raw.whisper_alert);
				Verb whisperVerb = sequenceManager.makeWhisperCurrentSequence();
				whisperVerb.process(thisActivity); 
			}else {
				Logger.e("not a good time to play this whisper - ignoring it");
			}
		}else {
			// no whisper - just start with the normal first menu
			// display the main menu
			Logger.d("no whisper pending so just display main menu");

			// With no main menu there is nothing to listen for. The welcome screen is shown, and a
			// synthetic soft-left key event opens the options panel so Services, Activities,
			// Settings and Help are offered straight away.
			if(sequenceManager.getMainMenu() == null) {
				Logger.d("main menu is null so display welcome screen");
				displayWelcomeScreen();
				final KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
				getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, kd);
			}else {
				// When the help screen is due it is shown first. Its RESULT_CODE_LISTEN_AFTER_HELP
				// result posts the main-menu-listen update later, in onActivityResult.
				if(DeviceUtils.shouldShowHelpScreen(context)) {
					Intent mHelpScreen = new Intent(context, HelpScreen.class);
					startActivityForResult(mHelpScreen, EasyHandler.REQUEST_CODE_HELP_SCREEN);
				}else {
					getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN);
				}
			}

		}
	}

	@Override
	public void startIdleTimer() {

		Logger.d("scheduling timer");
		if(idleTimer != null) {
			idleTimer.cancel();
		}

		idleTimer = new Timer();

		idleTimer.schedule(new TimerTask() {
			@Override
			public void run() {

				Logger.d("App Idle timeout has expired");

				Thread tPowerDownSco = new Thread(new Runnable() {
					public void run() {
						if( thisActivity.getAudioManager().isScoConnected() ) {
							if(thisActivity.getAudioManager().haveJustBeenListening() ) {
								thisActivity.getAudioManager().setHaveJustBeenListening(false);
								thisActivity.getAudioManager().playAudioFile(R.raw.disconnect_sco, new D2dAudioManager.AudioCompletedListener () {

									@Override
									public void onAudioCompleted() {
										thisActivity.getAudioManager().disconnectSco();
									}});
							}else {
								thisActivity.getAudioManager().disconnectSco();
							}
						}else {
							if(thisActivity.getAudioManager().haveJustBeenListening() ) {
								thisActivity.getAudioManager().setHaveJustBeenListening(false);
								thisActivity.getAudioManager().playAudioFile(R.raw.disconnect_sco);
							}
						}}});

				tPowerDownSco.start();

				// Launches that should close on completion end the activity here instead of doing
				// version housekeeping.
				if(thisActivity.getSequenceManager().shouldCloseAppOnComplete()) {
					MainRuntimeScreen.this.finish();
				}else {
					Logger.d("idle timer is firing");

					String mVersionCheckResult = HfpVersion.getCurrentVersionCheckStatus(thisActivity.getContext());
					Logger.d("status of version check is " + mVersionCheckResult);

					// Once the version check is done, a dirty HfpVersion is cleaned through the
					// activity.
					if(mVersionCheckResult.equals(HfpVersion.VERSION_CHECK_STATUS_DONE)) {

						HfpVersion mHfpVersion = new HfpVersion(thisActivity.getContext());
						Logger.d("version check is done - dirty status is " + mHfpVersion.isDirty());

						if(mHfpVersion.isDirty()) {
							mHfpVersion.cleanDirty(thisActivity);
						}
					}else {
						// Polls every 500 ms until the version check reports done. Each reschedule
						// cancels the timer running this task and creates a new one.
						Logger.d("version check is not done yet - rescehdule timer");
						thisActivity.startIdleTimer();
					}
				}}}, 500);
	}

	/**
	 * In basic mode a finished sequence only starts the idle timer. In beta mode it plays the
	 * "thats_done" global prompt, or the whisper alert when that token is null, on a worker
	 * thread. One second after the audio completes it posts main-menu-listen, so beta mode always
	 * loops back to listening.
	 */
	private void onSequenceCompleted() {
		Logger.d("handler ++ in onSequenceCompleted");
		if(!DeviceUtils.isInBetaMode(context)){
			thisActivity.startIdleTimer();
		}else {
			final D2dAudioManager.AudioCompletedListener completeListener = new D2dAudioManager.AudioCompletedListener() {

				@Override
				public void onAudioCompleted() {
					handler.postDelayed(new Runnable() {
						public void run() {
							Logger.d(">>>>>>>>>>>>>>>>>>>>>>>>>> listening again cos we always do <<<<<<<<<<<<<<<<<<<<<<<<");
							thisActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN);
						}}, 1000);
				} };

			Thread tAudio = new Thread (

					new Runnable() {

						@Override
						public void run() {

							String mThatsDoneToken = thisActivity.getSequenceManager().getGlobalPromptToken("thats_done");

							if(mThatsDoneToken != null) {
								thisActivity.getAudioManager().playAudioUrlOrToken(mThatsDoneToken, completeListener);
							}else {
								thisActivity.getAudioManager().playAudioFile(R.raw.whisper_alert, completeListener);
							}
						}});

			// play default completed sound
			tAudio.start();
		}
	}

	/**
	 * Stops everything in order: spinner, recognizer, recording (with true), the current verb,
	 * audio playback and recording, then the listen icon. The null checks let it run in basic
	 * mode, where the recognizer and audio manager may not exist, but sequenceManager must be set.
	 */
	public void haltAll() {

		cancelSpinner();

		if (recognizer != null) {
			recognizer.halt();
		}

		sequenceManager.stopRecording(true);
		sequenceManager.haltCurrentVerb();

		if (am != null) {
			am.stopPlaying();
			am.stopRecording();
		}

		if (headerBar != null) {
			headerBar.toggleListenIcon(false);
		}
	}

	/**
	 * Stops only recognition and redraws the current view in its non-listening state. Verbs and
	 * audio playback are left running.
	 */
	public void stopRecognizing() {

		if (recognizer != null) {
			recognizer.halt();
		}

		displayCurrentMenuListening(false);
	}

	/**
	 * Cancelling the spinner abandons the whole sequence. In basic mode displayMainMenuUI sends
	 * control back to runtimeEntryPoint.
	 */
	public void onCancel(DialogInterface dialog) {
		Logger.e("spinner was cancelled in main activity");
		haltAll();
		sequenceManager.reset();
		displayMainMenuUI();
	}

	@Override
	public void onBackPressed() {

		// on the basic menu we just click back and exit the app
		// we only do all the closing things when we are on the 
		// main menu in beta mode

		if (currentUI == CURRENT_UI.UI_BASIC_MENU) {
			Logger.d("back pressed while on the basic menu");
			super.onBackPressed();
		}else {
			Logger.e("back was pressed");
			// Recognition and playback state are read before haltAll, which stops both, so the
			// main-menu branch decides on the state from before the halt.
			boolean wasRecognizing = false;
			boolean wasPlaying = false;

			if (recognizer != null) {
				wasRecognizing = recognizer.isCurrentlyWorking();
			}

			if (getAudioManager() != null) {
				wasPlaying = getAudioManager().isPlayingAudio();
			}

			// haltAll any audio or recordings taking place

			haltAll();

			// make sure we have left any channels etc
			if (currentUI != CURRENT_UI.UI_MAIN_MENU && currentUI != CURRENT_UI.UI_WELCOME_SCREEN && currentUI != CURRENT_UI.UI_BASIC_MENU) {
				// Backing out of any deeper screen resets the sequence and returns to the main
				// menu, leaving the app open.
				Logger.d("back button pressed so displaying main menu");
				sequenceManager.reset();
				displayMainMenuUI();
			} else {

				// On the main menu or welcome screen, a first back press only stops active
				// recognition or playback. Only a back press with nothing running exits.
				if (wasRecognizing) {
					Logger.d("on main menu and recognizing when back button was pressed");
					haltAll();

				} else if (wasPlaying) {
					Logger.d("on main menu and playing when back button was pressed");
					haltAll();

				} else {
					Logger.d("on main menu and back button is pressed - shutting app down ");
					
					super.onBackPressed();
				}
			}
		}
	}

	/**
	 * Turns off the "system_handle_incoming_txts" preference, removes the status notification and
	 * finishes. It is reached from the "later" button of a mandatory upgrade.
	 */
	private void stopAndQuit() {

		D2dPreference myPref = new D2dPreference(getApplicationContext());
		myPref.setPref("system_handle_incoming_txts", false);
		setListeningStatusNotifcation(false);

		finish();

	}

	/**
	 * The fixed id 10001 makes notify replace, and cancel remove, the same single notification.
	 * When shown it is ongoing and cannot be cleared, flashes the LED green for 300 ms on and 1000
	 * ms off, and opens PreferencesScreen when tapped.
	 */
	@SuppressWarnings("deprecation")
	private void setListeningStatusNotifcation(boolean bOn) {

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		int notification_id = 10001;
		int icon = R.drawable.d2d_status_bar_icon;
		long when = System.currentTimeMillis();
		Context context = getApplicationContext();
		CharSequence contentTitle = i18n.t("notification_sms_whispers_on_title");
		CharSequence contentText = i18n.t("notification_sms_whispers_on_desc");
		Intent notificationIntent = new Intent(this, PreferencesScreen.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		// the next two lines initialize the Notification, using the
		// configurations above
		Notification notification = new Notification(icon, i18n.t("notification_sms_whispers_on_title"), when);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		notification.ledARGB = Color.GREEN;
		notification.ledOnMS = 300;
		notification.ledOffMS = 1000;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;

		if (bOn) {
			mNotificationManager.notify(notification_id, notification );
		} else {
			mNotificationManager.cancel(notification_id);
		}
	}

	/**
	 * Rebuilt each time the menu is shown. Clearing it first keeps items from repeating, and with
	 * every order set to 0 the items appear in insertion order.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		contextMenu = menu;
		contextMenu.clear();

		MenuItem itemServices = contextMenu.add(0, MENU_SERVICES, 0, i18n.t("menu_services"));
		itemServices.setIcon(R.drawable.menu_services);

		MenuItem itemActivites = contextMenu.add(0, MENU_ACTIVITIES, 0, i18n.t("menu_activities"));
		itemActivites.setIcon(R.drawable.menu_activities);

		MenuItem itemSettings = contextMenu.add(0, MENU_SETTINGS, 0, i18n.t("menu_settings"));
		itemSettings.setIcon(R.drawable.menu_settings);

		MenuItem itemHelp = contextMenu.add(0, MENU_HELP, 0, i18n.t("menu_help"));
		itemHelp.setIcon(R.drawable.menu_help);
		return true;

	}

	/**
	 * Each item opens a screen for result and handling continues in onActivityResult. Only the
	 * Activities screen is passed the "/activities" settings key.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ACTIVITIES:
			Intent onlineActvities = new Intent(getApplicationContext(), OnlineScreen.class);
			onlineActvities.putExtra("online_settings_key", "/activities");
			startActivityForResult(onlineActvities, EasyHandler.REQUEST_CODE_ACTVITIES_SCREEN);
			break;

		case MENU_SERVICES:
			Intent onlineCurrentServices = new Intent(getApplicationContext(), OnlineScreen.class);
			startActivityForResult(onlineCurrentServices, EasyHandler.REQUEST_CODE_CURRENT_SERVICES_SCREEN);
			break;
		case MENU_SETTINGS:
			Intent preferences = new Intent(getApplicationContext(), PreferencesScreen.class);
			startActivityForResult(preferences, EasyHandler.REQUEST_CODE_PREFERENCES_SCREEN);
			break;
		case MENU_HELP:
			Intent helpIntent = new Intent(getApplicationContext(), HelpScreen.class);
			startActivityForResult(helpIntent, EasyHandler.REQUEST_CODE_HELP_SCREEN);

		}

		return false;

	}

	/**
	 * Lets the handler compare each update type with the one before it.
	 */
	int lastUpdateType = 0;

	private void setUpHandler() {
		// Central dispatcher for every update posted by verbs, views, the recognizer and this
		// class. The type is read from the "update_type" bundle entry, and most other behaviour
		// keys off optional extras in the same bundle.
		handler = new EasyHandler() {
			public void handleMessage(Message msg) {

				super.handleMessage(msg);

				Bundle mUpdateInfo = msg.getData();
				final int updateType = mUpdateInfo.getInt("update_type");

				// 1000 is the vad-in-progress update, only logged when it is new
				if(updateType != EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS ||
						(updateType == EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS && updateType != lastUpdateType)) {

					StringBuilder sb = new StringBuilder();
					sb.append("\n----------------------------------------------------------\n");
					
					sb.append("handler called ==> " + EasyHandler.humanizeUpdateType(updateType) + "\n");
					
					Verb cVerb = sequenceManager.getCurrentVerb();
					if(cVerb != null) {
						sb.append("     verb class " + cVerb.getClass().getSimpleName() + "\n");
						sb.append("     verb subid " + cVerb.getSubId() + "\n");
						
					}else {
						sb.append(" 	current verb is null\n");
					}
					
					sb.append("\n----------------------------------------------------------\n");
					sb.append("\n\n");
					
					Logger.d(sb.toString());
				}
				
				if(updateType == EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS) {
					Logger.audio("vad in progress");
				}

				// Updated after the logging check so the next message compares against this one.
				// For example, the sequence VAD_IN_PROGRESS, VAD_IN_PROGRESS, VAD_COMPLETE logs
				// the first and third messages only.
				lastUpdateType = updateType;

				// Any update can carry "cancel_spinner". Only the key's presence matters, and the
				// spinner closes before the type-specific handling runs.
				if(mUpdateInfo.containsKey("cancel_spinner")) {
					cancelSpinner();
				}

				if(updateType == EasyHandler.UPDATE_TYPE_BASIC_MENU_DIAL_NUMBER) {
					dialAccessNumber();
				} else if(updateType == EasyHandler.UPDATE_TYPE_BASIC_MENU_SWITCH_SMS_ON) {

					// Saves the play-out-texts setting and redraws the basic menu so it reflects
					// the new state.
					DeviceUtils.setPlayOutTextsOn(context, true);
					displayBasicMenu();

				} else if(updateType == EasyHandler.UPDATE_TYPE_BASIC_MENU_SWITCH_SMS_OFF) {

					Logger.d("switch sms off");
					DeviceUtils.setPlayOutTextsOn(context, false);
					displayBasicMenu();

				} else if(updateType == EasyHandler.UPDATE_TYPE_PROCESS_MENU_ITEM) {

					// Halts everything first so the previous verb's audio or recognition cannot
					// overlap the new item. An id with no matching verb returns null and nothing
					// runs.
					final String menuItemId = mUpdateInfo.getString("main_menu_item_id");

					haltAll();

					Logger.d("handler requested process of menu id : " + menuItemId);

					Verb mNextVerb = sequenceManager.getCurrentVerb(menuItemId);
					if (mNextVerb != null) {
						mNextVerb.process(thisActivity);
					}

				} else if (updateType == EasyHandler.UPDATE_TYPE_LISTEN_BUTTON_WAS_CLICKED) {
					// On the main menu, the listen button re-enters the main menu verb, which runs
					// its own prompt. Elsewhere it listens directly for a command.
					if(thisActivity.currentUI.equals(BaseRuntimeScreen.CURRENT_UI.UI_MAIN_MENU)) {
						MainMenu mCurrent = thisActivity.getSequenceManager().gotoMainMenu();
						mCurrent.process(thisActivity);
					}else {
						listenForCommand(false);
					}
				} else if (updateType == EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN) {
					// Outside beta mode there is no voice main menu, so the request falls back to
					// the mode selection in runtimeEntryPoint.
					if(!DeviceUtils.isInBetaMode(context)) {
						runtimeEntryPoint();
					}else {

						MainMenu mMainMenu = thisActivity.getSequenceManager().gotoMainMenu();

						// Only the presence of "help_mode" matters; its value is never read.
						if(mUpdateInfo.containsKey("help_mode")) {
							mMainMenu.setAudioMode("help_mode");
						}else {
							mMainMenu.setAudioMode("normal_mode");
						}

						mMainMenu.process(thisActivity);
					}
					
				} else if (updateType == EasyHandler.UPDATE_TYPE_MAIN_MENU_NO_LISTEN) {
					if(!DeviceUtils.isInBetaMode(context)) {
						runtimeEntryPoint();
					}else {
						// Moves the sequence to the main menu and draws it without processing the
						// main menu verb, so no prompt plays and no listening starts.
						thisActivity.getSequenceManager().gotoMainMenu();
						thisActivity.displayMainMenuUI();
					}
				} else if (updateType == EasyHandler.UPDATE_TYPE_START_LISTENING)  {

					Logger.e("----------------->>>>>>>>>>>> listening cos start_listening was called <<<<<<<<<<<<<--------------");

					// A missing "continue_listening" defaults to false, so the listen starts fresh
					// rather than extending a background listen.
					boolean mContinueListening = false;

					if(mUpdateInfo.containsKey("continue_listening")) {
						mContinueListening = mUpdateInfo.getBoolean("continue_listening");
					}

					listenForCommand(mContinueListening);

				} else if (updateType == EasyHandler.UPDATE_TYPE_START_BACKGROUND_LISTENING) {

					// The audio manager decides, per current verb, whether background listening is
					// allowed; when it refuses, the request is only logged.
					if(am.shouldListenInBackground(thisActivity.getSequenceManager().getCurrentVerb())) {

						Logger.e("----------------->>>>>>>>>>>> listening in background cos start_background_listening was called <<<<<<<<<<<<<--------------");

						// With "UI_MENU_ID" this is menu recognition, using "barge_in_level"
						// (default low) and "fall_through_mode_on" (default false). Without it,
						// only "recognition_mode" set to "contact" starts a contact listen.
						if(mUpdateInfo.containsKey("UI_MENU_ID")) {

							String mMenuId = mUpdateInfo.getString("UI_MENU_ID");
							boolean mFallThroughModeOn = false;
							int bargeInLevel = Vad.BARGE_IN_LEVEL_LOW;

							if(mUpdateInfo.containsKey("barge_in_level")) {
								bargeInLevel = mUpdateInfo.getInt("barge_in_level");
							}

							if(mUpdateInfo.containsKey("fall_through_mode_on")) {
								mFallThroughModeOn = mUpdateInfo.getBoolean("fall_through_mode_on");
							}

							listenForCommandInBackground(mMenuId, bargeInLevel, mFallThroughModeOn);
						}else {
							// must be trying to listen for another verb contact rather than returning to the UI_LIST
							if(mUpdateInfo.containsKey("recognition_mode") && 
									mUpdateInfo.getString("recognition_mode").equals("contact") ) {
								listenForContactInBackground();
							}else {
								Logger.e("Error UPDATE_TYPE_START_BACKGROUND_LISTENING without passing menu or contact key");
							}
						}

					}else {
						Logger.e("Listen in background request denied as we are on loudspeaker or something like that");
					}

				} else  if (updateType == EasyHandler.UPDATE_TYPE_PROCESS_CURRENT_VERB) {

					// Runs the same current verb again instead of advancing.
					cancelSpinner();
					
					// process the current verb again
					Verb mNextVerb = sequenceManager.getCurrentVerb();

					if (mNextVerb != null) {
						mNextVerb.process(thisActivity);
					}	

				} else if (updateType == EasyHandler.UPDATE_TYPE_VERB_COMPLETE) {

					cancelSpinner();
					
					// Advances the sequence. A null next verb means the sequence is finished and
					// the completion handling takes over.
					Verb mNextVerb = sequenceManager.verbComplete();
					if (mNextVerb != null) {
						mNextVerb.process(thisActivity);
					}else {
						Logger.d("no more verbs to process - complete");
						onSequenceCompleted();
					}
				} else  if (updateType == EasyHandler.UPDATE_TYPE_STOP_RECORDING) {

					// Passes false here, while haltAll passes true when stopping the recording.
					sequenceManager.stopRecording(false);
					// toggle prompts
					toggleListeningIcon(false);

				} else  if (updateType == EasyHandler.UPDATE_TYPE_VAD_COMPLETE) {

					Logger.d("finished listening");
					// toggle prompts
					toggleListeningIcon(false);
					// When voice activity detection finishes, the current view is redrawn in its
					// non-listening state.
					displayCurrentMenuListening(false);

				} else  if (updateType == EasyHandler.UPDATE_TYPE_VAD_CANCELLED) {

					// toggle prompts
					toggleListeningIcon(false);

				} else  if (updateType == EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS) {

					// toggle prompts
					toggleListeningIcon(true);

				} else  if (updateType == EasyHandler.UPDATE_TYPE_SHOW_SPINNER) {

					// Cancels any open spinner first so only one spinner dialog is shown at a
					// time.
					cancelSpinner();

					MainRuntimeScreen.thisActivity.showDialog(SPINNER_DIALOG);
				} else  if (updateType == EasyHandler.UPDATE_TYPE_HIDE_SPINNER) {
					cancelSpinner();
				} 

				else if (updateType == EasyHandler.UPDATE_TYPE_GOOGLE_RECOGNIZE) {
					// Starts free-form transcription with an empty prompt. The result returns
					// under the transcription request code in onActivityResult.
					final String prompt = "";
					startTranscriptionActivity(prompt);
				} else if (updateType == EasyHandler.UPDATE_TYPE_SHOW_WHISPER_MODE_TOGGLE_SCREEN) {
					Logger.d("Whisper Mode button clicked");
					Intent whisperPrefs = new Intent(getApplicationContext(), WhisperPreferencesScreen.class);
					startActivityForResult(whisperPrefs,	EasyHandler.REQUEST_CODE_WHISPER_MODE);
				}
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The header's whisper-mode state is refreshed after every returning screen, since several
		// of them can change it.
		if(headerBar != null) {
			headerBar.refreshWhisperMode();
		}

		// A logout from preferences ends the activity before any per-screen handling runs.
		if(requestCode == EasyHandler.REQUEST_CODE_PREFERENCES_SCREEN && resultCode == EasyHandler.RESULT_CODE_SETTINGS_LOGOUT) {
			Logger.w(">>>>>>>>>>>>>>>>>>>>>> shutting down cos we were logged out of the app <<<<<<<<<<<<<<<<<<<<<<<<<<<");
			finish();

		}else { 
			switch(requestCode) {

			// whisper preferences screen
			case EasyHandler.REQUEST_CODE_WHISPER_MODE: 

				// Returning to the welcome screen reopens the options panel so the user stays in
				// the menu that is the only way forward there.
				if(currentUI == CURRENT_UI.UI_WELCOME_SCREEN) {
					final KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
					getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, kd);
				}

				if(resultCode == EasyHandler.RESULT_CODE_UPDATE_WHISPER_SETTINGS) {
					WhisperConfig.updateSettingsToServer(thisActivity);
				}

				break;
			// preferences screen
			case EasyHandler.REQUEST_CODE_PREFERENCES_SCREEN:

				if(currentUI == CURRENT_UI.UI_WELCOME_SCREEN) {
					final KeyEvent kd = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT);
					getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, kd);
				}

				// When beta mode was just switched off, the whisper config is reset to non-beta,
				// saved and pushed to the server. runtimeEntryPoint then rebuilds the UI for the
				// new mode. Any other preferences result only restarts the idle timer.
				if(resultCode == EasyHandler.RESULT_CODE_BETA_MODE_TOGGLE) {
					if(!DeviceUtils.isInBetaMode(context)) {
						Logger.d("turning beta mode off - need to disable whispers");
						WhisperConfig mWhisperConfig = WhisperConfig.getWhisperConfig(context);
						mWhisperConfig.resetToNonBetaMode();
						mWhisperConfig.save(context);
						WhisperConfig.updateSettingsToServer(thisActivity);
					}
					runtimeEntryPoint();
				}else {
					thisActivity.startIdleTimer();
				}

				break;
			// login screen
			case EasyHandler.REQUEST_CODE_LOGIN_SCREEN:

				if(resultCode == EasyHandler.RESULT_CODE_LOGIN_SUCCESSFUL) {
					Logger.d("starting up runtime");
					runtimeEntryPoint();
				}else{
					Logger.w(">>>>>>>>>>>>>>>>>>>>>> shutting down cos we failed to login <<<<<<<<<<<<<<<<<<<<<<<<<<<");
					finish();
				}

				break;
			// help screen
			case EasyHandler.REQUEST_CODE_HELP_SCREEN:
				
				if(resultCode == EasyHandler.RESULT_CODE_LISTEN_AFTER_HELP) {
					Logger.d("help screen was closed after first login");
					thisActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN);
				}
				
				break;
			// online settings screen
			case EasyHandler.REQUEST_CODE_ACTVITIES_SCREEN :
				
				// refresh whisper config
				WhisperConfig.refreshSettingsFromServer(thisActivity, false);
				thisActivity.startIdleTimer();
				
				break;
			// transcription
			case EasyHandler.REQUEST_CODE_GOOGLE_TRANSCRIPTION:
			{
				super.onActivityResult(requestCode, resultCode, data);
				// matches is null whenever the result is not RESULT_OK, and that null is what the
				// verb receives.
				final ArrayList<String> matches = resultCode == RESULT_OK
				? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
						: null; 

				// The current verb is expected to be the VerbRecord that asked for transcription.
				VerbRecord currentRecordVerb = (VerbRecord) sequenceManager
				.getCurrentVerb();

				currentRecordVerb.onTranscriptionReceived(matches);

				break;
			}

			}

		}

	}
	
	/**
	 * Reads the selected access number. A null or empty number only logs. Otherwise a CALL intent
	 * with a tel URI places the call directly, without a dialer confirmation, which on Android
	 * needs the CALL_PHONE permission.
	 */
	public void dialAccessNumber() {
		AccessNumbers accessNumbers = new AccessNumbers(context);
		String numberToDial = accessNumbers.getSelectedAccessNumber();

		if (numberToDial != null && numberToDial.length() > 0) {
			Intent dial = new Intent();
			dial.setAction("android.intent.action.CALL");
			dial.setData(Uri.parse("tel:" + numberToDial));
			startActivity(dial);
		}else {
			Logger.e("no valid access number selected");
		}
	}

	/**
	 * The dialog cannot be dismissed by back or outside taps. Upgrade opens the store listing for
	 * this package in production builds, or the UrlFactory download URL otherwise. For a mandatory
	 * upgrade, "later" quits through stopAndQuit; for an optional one it only closes the dialog.
	 */
	public void displayUpgradeDialog(boolean bMustUpgrade, String strDialogText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (bMustUpgrade)
			builder.setTitle(i18n.t("upgrade_mandatory"));
		else
			builder.setTitle(i18n.t("upgrade_optional"));

		builder.setIcon(android.R.drawable.ic_dialog_info);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout1 = inflater.inflate(R.layout.ui_terms_dialog, null);

		TextView tv = (TextView) layout1.findViewById(R.id.tvTerms);
		tv.setText(strDialogText);

		builder.setView(layout1);
		builder.setCancelable(false);
		builder.setPositiveButton(i18n.t("button_upgrade"),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				String url = "market://details?id="
					+ MainRuntimeScreen.this.context
					.getPackageName();

				if(!DeviceUtils.isProduction(MainRuntimeScreen.this.context)) {
					url = UrlFactory.getDownloadUrl(MainRuntimeScreen.this.context);
				}
				Intent marketIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				startActivity(marketIntent);
			}
		});

		if (bMustUpgrade) {
			builder.setNegativeButton(i18n.t("button_later"),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					stopAndQuit();
				}
			});
		} else {
			builder.setNegativeButton(i18n.t("button_later"),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}

		AlertDialog alert = builder.create();
		alert.show();
	}


	/**
	 * The listener receives the chosen contact. displayCurrentMenuListening passes the current
	 * VerbGetContact here, so that verb gets the selection.
	 */
	@Override
	public void displayContactsMenu(D2dContactList.ContactSelectedListener listener, boolean mListening) {

		if(headerBar != null) {
			headerBar.showWhisperModeButton(false);
		}

		toggleListeningIcon(mListening);

		currentUI = CURRENT_UI.UI_GET_CONTACTS;

		this.removeAllUiElements();

		LinearLayout mainArea = (LinearLayout) findViewById(R.id.llMainArea);

		contactsView = new ContactsView(context, listener, mListening);

		mainArea.addView(contactsView);
		Logger.d("Screen done");
	}

	/**
	 * Adds the welcome view without clearing the main area, so it relies on the caller having
	 * cleared it, as runtimeInitStart does.
	 */
	public void displayWelcomeScreen() {

		currentUI = CURRENT_UI.UI_WELCOME_SCREEN;

		if(headerBar != null) {
			headerBar.showWhisperModeButton(false);
		}

		LinearLayout mainArea = (LinearLayout) findViewById(R.id.llMainArea);

		WelcomeScreenView welcomeScreen = new WelcomeScreenView(context);

		mainArea.addView(welcomeScreen);
	}

	public void displayBasicMenu() {

		currentUI = CURRENT_UI.UI_BASIC_MENU;
		removeAllUiElements();

		if(headerBar != null){
			headerBar.showWhisperModeButton(false);
			headerBar.setListenIconVisibility(false);
		}

		// BasicMenu is given the handler built by setUpHandler. Unlike the other display methods,
		// the base class's mainArea field is reassigned here rather than a local variable.
		BasicMenu basicMenu = new BasicMenu(context, handler, getI18n());
		mainArea = (LinearLayout) findViewById(R.id.llMainArea);
		mainArea.addView(basicMenu);

	}

	@Override
	public void displayMainMenuUI() {
		displayMainMenuUI(false);
	}

	/**
	 * Outside beta mode this only redirects to runtimeEntryPoint. Otherwise it shows the header
	 * controls, draws the main menu list, and requires getMainMenu to be non-null because the log
	 * line dereferences it. The idle timer starts only when the recognizer is idle or absent, no
	 * verb is processing, and the view is not listening.
	 */
	public void displayMainMenuUI(boolean mListening) {
		if (!DeviceUtils.isInBetaMode(context)) {
			Logger.e("was asked to display main menu when in basic mode - jumping back to runtimeEntryPoint");
			runtimeEntryPoint();
			return;
		}

		if(headerBar != null) {
			headerBar.showWhisperModeButton(true);
			headerBar.setListenIconVisibility(true);
			headerBar.invalidate();
		}

		toggleListeningIcon(mListening);

		currentUI = CURRENT_UI.UI_MAIN_MENU;

		removeAllUiElements();

		Logger.d("About to draw MainMenu id = " + sequenceManager.getMainMenu().getId() + " :: " +  currentUI);

		LinearLayout mainArea = (LinearLayout) findViewById(R.id.llMainArea);

		MainMenuListView mainMenuView = new MainMenuListView(context, handler,
				sequenceManager.getMainMenu(), mListening);
		mainArea.addView(mainMenuView);

		// only start the idle timer when nothing is being recognized or processed


		if((recognizer == null || !recognizer.isCurrentlyWorking()) && !getSequenceManager().isCurrentlyProcessingVerb() && !mListening) {
			thisActivity.startIdleTimer();
		}
	}

	/**
	 * Redraws the current view with the given listening flag. Lists and contacts are redrawn only
	 * when the current verb's class is exactly VerbList or VerbGetContact, so subclasses do not
	 * count. Other screens only get the icon toggled.
	 */
	public void displayCurrentMenuListening(boolean mListening) {

		toggleListeningIcon(mListening);

		if (currentUI.equals(CURRENT_UI.UI_MAIN_MENU)) {
			displayMainMenuUI(mListening);
		} else if (currentUI.equals(CURRENT_UI.UI_LIST)) {
			if(getSequenceManager().getCurrentVerb().getClass().equals(VerbList.class)) {
				Logger.d("displayListUI called from 1081 in MainRuntimeScreen");
				displayListUI((VerbList) getSequenceManager().getCurrentVerb(),	mListening);
			}
		} else if (currentUI.equals(CURRENT_UI.UI_GET_CONTACTS)) {
			if(getSequenceManager().getCurrentVerb().getClass().equals(VerbGetContact.class)) {
				displayContactsMenu((VerbGetContact) getSequenceManager().getCurrentVerb(), mListening);
			}
		}

	}


	/**
	 * currentUI is first set to UI_LIST. If the menu's parent is a VerbList, a channel view shows
	 * both. A MainMenu is drawn by displayMainMenuUI, which sets the state to UI_MAIN_MENU. Any
	 * other menu gets a standalone HfpMenuView.
	 */
	public void displayMenu(VerbMenu mMenu, boolean mListening) {

		currentUI = CURRENT_UI.UI_LIST;

		toggleListeningIcon(mListening);

		Logger.i("drawing channel menu UI ");

		LinearLayout llMainArea = (LinearLayout) findViewById(R.id.llMainArea);
		llMainArea.removeAllViews();

		Verb mList = mMenu.getParentVerb();

		if(mList != null && mList.getClass() == VerbList.class) {
			HfpMenuView channelView = new HfpMenuView(context, handler, (VerbList) mList, mMenu);
			llMainArea.addView(channelView);
		}else if (mMenu.getClass().equals(MainMenu.class)){
			displayMainMenuUI(mListening);
		}else {
			Logger.i("drawing non-channel menu UI");
			HfpMenuView channelView = new HfpMenuView(context, handler, mMenu, mListening);
			llMainArea.addView(channelView);
		}
	}

	/**
	 * Stores the list in currentListVerb for later recognition setup. When the launch came from a
	 * whisper, the view is built with an extra true argument.
	 */
	@SuppressWarnings("deprecation")
	public void displayListUI(VerbList mList, boolean mListening) {

		currentUI = CURRENT_UI.UI_LIST;

		if(headerBar != null) {
			headerBar.showWhisperModeButton(false);
		}

		toggleListeningIcon(mListening);
		currentListVerb = mList;

		Logger.i("drawing channel UI " + mListening + " " + thisActivity.getSequenceManager().getInitSource());

		LinearLayout llMainArea = (LinearLayout) findViewById(R.id.llMainArea);
		llMainArea.removeAllViews();
		HfpMenuView channelView;

		if(thisActivity.getSequenceManager().getInitSource().equals("whisper")){
			channelView = new HfpMenuView(context, handler, mList, mListening, true);
		}else {
			channelView = new HfpMenuView(context, handler, mList, mListening);
		}

		llMainArea.addView(channelView);

	}

	/**
	 * Replaces the main area with a recording bar titled mTitle that posts through the shared
	 * handler.
	 */
	public void displayRecordUI(String mTitle) {
		currentUI = CURRENT_UI.UI_RECORD;
		Logger.i("drawing record UI");

		if(headerBar != null) {
			headerBar.showWhisperModeButton(false);
		}

		LinearLayout llMainArea = (LinearLayout) findViewById(R.id.llMainArea);
		llMainArea.removeAllViews();

		RecordingBarView recordingBar = new RecordingBarView(context, handler, mTitle);
		llMainArea.addView(recordingBar);

	}

	/**
	 * Unlike the other views, this one is built with the application context.
	 */
	public void displaySequenceCompleteUI() {
		currentUI = CURRENT_UI.UI_SEQUENCE_COMPLETE;
		if(headerBar != null) {
			headerBar.showWhisperModeButton(false);
		}
		LinearLayout llMainArea = (LinearLayout) findViewById(R.id.llMainArea);
		llMainArea.removeAllViews();

		SequenceCompleteView sequenceComplete = new SequenceCompleteView(
				getApplicationContext(), handler);
		llMainArea.addView(sequenceComplete);

	}

	/**
	 * The view is redrawn in its non-listening state, and the init source becomes "user_init", so
	 * the whisper-specific timeouts and views stop applying. On a list screen whose current verb
	 * is a VerbList, the list handles the result completely. Otherwise a match goes to the main
	 * menu, to goodbye, to a contact or to a menu item, and a miss selects an error prompt.
	 */
	public void onRecognitionCompleted(RecognitionResult mRecognitionResult) {

		Logger.d("=================> in onRecognitionResult");
		displayCurrentMenuListening(false);

		thisActivity.getSequenceManager().setInitSource("user_init");


		if(currentUI.equals(CURRENT_UI.UI_LIST)) {
			
			Verb currentOneGeneric = getSequenceManager().getCurrentVerb();
			
			Logger.d("onRecognitionResult with a UI_LIST -> verb is " + currentOneGeneric.getClass());
			
			if(currentOneGeneric.getClass().equals(VerbList.class)) {
				VerbList currentOne = (VerbList) getSequenceManager().getCurrentVerb();
				currentOne.onRecognitionCompleted(mRecognitionResult);
				return;
			}
		}
		
		if (mRecognitionResult.gotMatch()) {

			Logger.i("recognition complete got ::: " + mRecognitionResult.getMatch().getName()
					+ "\n" + mRecognitionResult.getMatch().getId());

			String mainMenuId = thisActivity.getSequenceManager().getMainMenu().getId();
			final String matchId = mRecognitionResult.getMatch().getId();

			// Either the real main menu id or the literal "main menu" returns to the main menu and
			// listens again.
			if (matchId.equals(mainMenuId)
					|| matchId.equals("main menu")) {
				Logger.d("Main Menu was recognized!!!! return to main menu and listen for a command");
				
				// all the clean up
				haltAll();
				
				// return to main menu and listen for orders
				thisActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN);
				
			}else if (matchId.equals("goodbye")) {
				// "goodbye" stops all activity and lets the idle timer run its shutdown logic.
				Logger.d("recognized goodbye");
				haltAll();
				thisActivity.startIdleTimer();
				
			} else {

				if(currentUI.equals(CURRENT_UI.UI_GET_CONTACTS)) {
					Logger.d("about to select contact ::::::: " + matchId);
					
					VerbGetContact getContact = (VerbGetContact) getSequenceManager().getCurrentVerb();
					
					// This branch already has a match, so a null contact built from the result is
					// simply ignored.
					if(mRecognitionResult.gotMatch()) {
						D2dContact selectedContact  = D2dContact.contactFromRecognitionResult(mRecognitionResult);
						if(selectedContact != null) {
							getContact.onContactSelected(selectedContact);
						}
					}
					
				}else {
					Logger.d("about to request menu item ::::::: " + matchId);

					// request specific menu item id
					handler.putString("main_menu_item_id", matchId);
					handler.sendUpdateNow(EasyHandler.UPDATE_TYPE_PROCESS_MENU_ITEM);
				}

			}

		} else {

			// Picks the toast text and audio prompt. "error" uses the result's own error text when
			// present plus the no_match prompt. "match_none" uses the no-match text and prompt.
			// "no_input" uses the no-input text and no audio. An unrecognised result keeps the
			// default text and the initial token.
			String mErrorString = thisActivity.getI18n().t("voice_rec_error");
			String mErrorAudioToken = "";

			if (mRecognitionResult.getResult().equals("error")) {
				if(mRecognitionResult.getErrorText() != null) {
					mErrorString = mRecognitionResult.getErrorText();
				}
				mErrorAudioToken = thisActivity.getSequenceManager().getGlobalPromptToken("no_match");
			}

			if (mRecognitionResult.getResult().equals("match_none")) {
				mErrorString = thisActivity.getI18n().t("voice_rec_no_match");
				mErrorAudioToken = thisActivity.getSequenceManager().getGlobalPromptToken("no_match");
			}

			if (mRecognitionResult.getResult().equals("no_input")) {
				mErrorString = thisActivity.getI18n().t("voice_rec_no_input");
				mErrorAudioToken = null;
			}

			doToast(mErrorString);

			// With a prompt, the audio plays on a worker thread and then posts main-menu-listen,
			// so error prompts always return to listening on the main menu. Without one, only the
			// main menu clears the processing flag and restarts the idle timer; other screens wait
			// as they are.
			if (mErrorAudioToken != null) {

				final String finalErrorToken = mErrorAudioToken;

				Logger.d("playing error audio token :: " + mErrorAudioToken);

				Thread tAudio = new Thread (

						new Runnable() {

							@Override
							public void run() {
								thisActivity.getAudioManager().playAudioUrlOrToken(finalErrorToken, new D2dAudioManager.AudioCompletedListener() {

									@Override
									public void onAudioCompleted() {
										thisActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN);
									}		
								});
							}});

				// play error audio token
				tAudio.start();

			}else {
				if (currentUI.equals(CURRENT_UI.UI_MAIN_MENU)) {
					thisActivity.getSequenceManager().setCurrentlyProcessingVerb(false);
					thisActivity.startIdleTimer();
				}
			}
		}
	}

	/**
	 * Stops any running recognition before reconfiguring it, then listens for a contact name in
	 * the background with low barge-in and fall-through on. With no recognizer, as in basic mode,
	 * nothing happens.
	 */
	public void listenForContactInBackground() {

		Logger.d("listen for contact in background");

		if (recognizer != null){

			if(recognizer.isCurrentlyWorking()) {
				recognizer.halt();
			}

			recognizer.setRecognitionType("contact");
			recognizer.setBargeInLevel(Vad.BARGE_IN_LEVEL_LOW);
			recognizer.setInFallThroughMode(true);
			recognizer.startInBackground();
		}
	}

	/**
	 * Same restart pattern as the contact listen, but for menu commands, with the menu id,
	 * barge-in level and fall-through mode supplied by the caller.
	 */
	public void listenForCommandInBackground(String mMenuId, int mBargeInLevel, boolean mInFallThroughMode) {

		if (recognizer != null){

			if(recognizer.isCurrentlyWorking()) {
				recognizer.halt();
			}

			recognizer.setMenuId(mMenuId);
			recognizer.setRecognitionType("menu");
			recognizer.setInFallThroughMode(mInFallThroughMode);
			recognizer.setBargeInLevel(mBargeInLevel);
			recognizer.startInBackground();

		}
	}

	public void listenForCommand() {
		listenForCommand(false);
	}

	/**
	 * Needs a recognizer and network access, otherwise it shows a toast. The idle timer is
	 * cancelled first. Extension is honoured only while the recognizer is already running;
	 * otherwise it is forced to false. A processing verb is fully halted, unless extending, in
	 * which case only the verb halts and background recognition keeps running.
	 */
	public void listenForCommand(boolean extendBackgroundListen ) {

		thisActivity.cancelIdleTimer();
		
		// The timeout starts at 3000 ms, becomes 6000 ms for whisper launches, and is overridden
		// to 5000 ms on the main menu. For example, a whisper on a list screen gets 6000 ms, the
		// main menu always gets 5000 ms, and contacts outside a whisper get 3000 ms.
		long mTimeoutValue = 3000;

		if (recognizer != null && DeviceUtils.isNetworkAvailable(thisActivity.getContext())) {

			if(!thisActivity.getRecognizer().isCurrentlyWorking()) {
				extendBackgroundListen = false;
			}

			if(thisActivity.getSequenceManager().isCurrentlyProcessingVerb()) {
				if(!extendBackgroundListen) {
					haltAll();
				}else {
					thisActivity.getSequenceManager().getCurrentVerb().halt();
				}
			}

			Logger.i("==========================> about to start recognizing : UI is "
					+ currentUI);

			displayCurrentMenuListening(true);

			if(thisActivity.getSequenceManager().getInitSource().equals("whisper")) {
				mTimeoutValue = 6000;
			}

			// Contacts use low barge-in with fall-through. Lists use high barge-in without
			// fall-through. The main menu uses low barge-in with fall-through and its own menu id.
			if (currentUI.equals(CURRENT_UI.UI_GET_CONTACTS)) {

				recognizer.setBargeInLevel(Vad.BARGE_IN_LEVEL_LOW);
				recognizer.setInFallThroughMode(true);
				recognizer.setRecognitionType("contact");
			} else {
				
				recognizer.setRecognitionType("menu");
				
				if (currentUI.equals(CURRENT_UI.UI_LIST)) {

					recognizer.setBargeInLevel(Vad.BARGE_IN_LEVEL_HIGH);
					recognizer.setInFallThroughMode(false);

					Verb mVerbGeneric = thisActivity.getSequenceManager().getCurrentVerb();

					if(mVerbGeneric.getClass().equals(VerbList.class)) {
						// The menu id comes from currentListVerb's current item rather than from
						// the verb returned by getCurrentVerb.
						recognizer.setMenuId(currentListVerb.getCurrentListItem().getMenu().getId());
					}else if (mVerbGeneric.getClass().equals(VerbMenu.class)){
						VerbMenu mVerbMenu = (VerbMenu) mVerbGeneric;
						recognizer.setMenuId(mVerbMenu.getId());

					}					

				} else if (currentUI.equals(CURRENT_UI.UI_MAIN_MENU)) {
					
					if(thisActivity.getSequenceManager().getInitSource().equals("whisper")) {
						// this is a whisper so wait a bit
						mTimeoutValue = 5000;
					}else {
						mTimeoutValue = 5000;
					}
					
					recognizer.setBargeInLevel(Vad.BARGE_IN_LEVEL_LOW);
					recognizer.setInFallThroughMode(true);
					recognizer.setMenuId(thisActivity.getSequenceManager().getMainMenu().getId());
				}
			}

			// An extension only restarts the recognizer's timeout for further input. Otherwise a
			// new recognition starts with false and the chosen timeout.
			if(extendBackgroundListen) {
				recognizer.startTimeoutForFurtherInput(mTimeoutValue);
			}else {
				recognizer.start(false, mTimeoutValue);
			}
		} else {
			Toast.makeText(thisActivity.getContext(),
					thisActivity.getI18n().t("toast_no_network_available"), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Uses the platform speech recognition intent with the free-form model and a single result.
	 * The result returns to the transcription case in onActivityResult.
	 */
	private void startTranscriptionActivity(String prompt) {

		// Fire an intent to start the speech recognition activity.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);// Optional text
		// prompt to
		// show to user
		// when asking
		// them to
		// speak.
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

		startActivityForResult(intent,	EasyHandler.REQUEST_CODE_GOOGLE_TRANSCRIPTION);
	}

	/**
	 * onCreate normally builds the manager, so this creates one lazily only if that has not
	 * happened, using the handler current at that point.
	 */
	@Override
	public SequenceManager getSequenceManager() {
		if (sequenceManager == null) {
			sequenceManager = new SequenceManager( getApplicationContext() , getHandler());
		}
		return sequenceManager;
	}

	/**
	 * Clears the main area and shows the spinner while a sequence is fetched. Cancelling the
	 * spinner goes through onCancel.
	 */
	@SuppressWarnings("deprecation")
	public void displayGetSequenceUI() {
		currentUI = CURRENT_UI.UI_GETTING_SEQUENCE;

		if(headerBar != null) {
			headerBar.showWhisperModeButton(false);
		}

		LinearLayout llMainArea = (LinearLayout) findViewById(R.id.llMainArea);
		llMainArea.removeAllViews();

		thisActivity.showDialog(SPINNER_DIALOG);
	}

	public void setSelectedContact(D2dContact currentContact) {
		selectedContact = currentContact;
	}

	@Override
	public void setRecordedAudio(Vector<D2dAudioManager.AudioHolder> mRecordedAudio) {
		recordedAudio = mRecordedAudio;

	}

	public void setCurrentTranscription(String currentTranscription) {
		this.currentTranscription = currentTranscription;
	}

	public String getCurrentTranscription() {
		return currentTranscription;
	}

	public Vector<D2dAudioManager.AudioHolder> getRecordedAudio() {
		return recordedAudio;
	}

	/**
	 * Does nothing until the header bar exists.
	 */
	public void toggleListeningIcon(boolean bListening) {
		if(headerBar != null) {
			headerBar.toggleListenIcon(bListening);
		}
	}

	public Context getContext() {
		return context;
	}

	public EasyHandler getHandler() {
		return handler;
	}

	/**
	 * Creates the manager on first use, so worker threads calling this get an instance even before
	 * the beta startup has run.
	 */
	public D2dAudioManager getAudioManager() {
		if(am == null) {
			initAm();
		}
		return am;
	}

	public D2dContact getSelectedContact() {
		return selectedContact;
	}

	/**
	 * Creates and acquires a new lock only when none is held, keeping the screen bright, waking
	 * the device on acquire, and keeping the screen on briefly after release. No timeout is given,
	 * so the lock lasts until releaseWakeLock.
	 */
	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {

		final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

		if (wl == null || !wl.isHeld()) {

			Logger.i(" attempting wakelock for " + this.getClass().getName());

			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, this.getClass().getName()
					+ " Acquiring wakelock");
			wl.acquire();

		}
	}

	/**
	 * Calling release on a wake lock that is not held throws, so the isHeld check lets repeated
	 * pauses pass.
	 */
	private void releaseWakeLock() {

		if (wl != null && wl.isHeld()) {

			Logger.d("Releasing wakelock");

			wl.release();
		}
	}

	/**
	 * Cancelling a Timer also discards its pending task. The field is nulled so a later
	 * startIdleTimer has nothing to cancel.
	 */
	public void cancelIdleTimer() {
		Logger.d("cancelling timer");
		if(idleTimer != null) {
			idleTimer.cancel();
			idleTimer = null;
		}
	}

	public void setOnStartUpSequence(Sequence onStartUpSequence) {
		this.onStartUpSequence = onStartUpSequence;
	}

	public Sequence getOnStartUpSequence() {
		return onStartUpSequence;
	}

	private void registerInboundCallReceiver() {

		// runtimeEntryPoint runs again (e.g. after Settings return 1113): the earlier receiver goes
		if (inboundCallReciever != null) {
			unregisterReceiver(inboundCallReciever);
		}

		// Acts only on phone-state broadcasts that carry a state extra. A ringing call halts
		// everything, resets the sequence, releases audio and finishes the activity. Off-hook and
		// idle states are only logged.
		inboundCallReciever = new BroadcastReceiver() {

			@Override
			public void onReceive(Context contect, Intent intent) {

				if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {

					Bundle mExtras = intent.getExtras();

					if(mExtras.containsKey(TelephonyManager.EXTRA_STATE)) {
						if(mExtras.getString(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_RINGING)) {

							Logger.e("inbound call detected halting all activity");

							thisActivity.haltAll();
							sequenceManager.reset();
							thisActivity.getAudioManager().cleanUp();
							thisActivity.finish();


						}else if(mExtras.getString(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
							Logger.e("on a call now");
						}else if(mExtras.getString(TelephonyManager.EXTRA_STATE).equals(TelephonyManager.EXTRA_STATE_IDLE)) {
							Logger.e("just hung up");
						}
					}
				}
			}

		};

		context.registerReceiver(inboundCallReciever, new IntentFilter(
				TelephonyManager.ACTION_PHONE_STATE_CHANGED));

	}

	private void registerSubscriptionUpdateReceiver() {
		Logger.d("registering subscription update receiver");

		// When a new subscription version is announced, it is saved as the pending value of
		// HfpVersionData "s". The idle timer is then restarted on the handler, so its
		// version-check path can act on the new version.
		subscriptionUpdateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Logger.d("Main Activity Received notice of new subscription available");

				if(intent.hasExtra("subscription_version")) {
					String mVersion = intent.getExtras().getString("subscription_version");

					HfpVersionData tmp = new HfpVersionData(context, "s");
					tmp.setPendingValue(mVersion);
						tmp.save();

						thisActivity.getHandler().post(new Runnable(){

							@Override
							public void run() {
								thisActivity.startIdleTimer();
							}});
				}
			}};

			// Listens for the application's own subscription-update action string.
			context.registerReceiver(subscriptionUpdateReceiver,
					new IntentFilter("com_bellevio_hfp_intent_update_subscription"));
	}


	private void registerScoReceiver() {

		Logger.d("registering sco state receiver");


		// A missing SCO state extra yields -1, which matches neither branch and is ignored.
		scoStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// log the SCO state changes
				final int state = intent.getIntExtra(
						AudioManager.EXTRA_SCO_AUDIO_STATE, -1);

				if (AudioManager.SCO_AUDIO_STATE_CONNECTED == state) {
					Logger.d("sco connected!! ");

				} else if (AudioManager.SCO_AUDIO_STATE_DISCONNECTED == state) {
					Logger.d("sco disconnected!!");

				}

			}
		};

		context.registerReceiver(scoStateReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED));

	}

	@Override
	public I18n getI18n() {
		return i18n;
	}

	/**
	 * Called when the user speaks over a prompt. It halts the current verb, if any, but leaves the
	 * recognizer running so the speech can still be recognised.
	 */
	@Override
	public void onBargeIn() {
		Logger.d("barge in detected");
		if(thisActivity.getSequenceManager().getCurrentVerb() != null) {
			thisActivity.getSequenceManager().getCurrentVerb().halt();
		}
	}


}
