package com.bellevio.hfp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.audio.Vad;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Logger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Test screen for voice activity detection. Its buttons play a sound, detect speech, do both
 * together, replay the recording and stop audio.
 */
public class VadTest extends Activity implements Vad.VadListener {
	EasyHandler handler;
	Context		context;
	D2dAudioManager am;

	Vad vad;
	
	VadTest thisActivity;

	Timer idleTimer;
	
	/**
	 * Previous update type, so that repeated 1000 updates are logged only once.
	 */
	int lastUpdateType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thisActivity = this;
		context = getApplicationContext();
		setContentView(R.layout.vad);

		handler = new EasyHandler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int update_type = msg.getData().getInt("update_type");

				// 1000 = vad in progress, only logged when it differs from the last update
				if ((update_type != EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS)
						|| (update_type == EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS && update_type != lastUpdateType)) {

					String logMessage = "handler called ==> " + EasyHandler.humanizeUpdateType(update_type) + "\n";

					logMessage = "\n----------------------------------------------------------\n" + logMessage
							+ "\n----------------------------------------------------------\n\n\n";
					Logger.d(logMessage);
				}
				if (update_type == EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS) {
					Logger.audio("vad in progress");

				} 
				// Updated only after the log check, so the comparison sees the previous update.
				lastUpdateType = update_type;

				// 1001 = vad completed
				if (update_type == EasyHandler.UPDATE_TYPE_VAD_COMPLETE) {
					Logger.d("finished listening");
				}
			}
		};

		am = new D2dAudioManager(this.getApplicationContext(), handler);
		
		
		final Button mDetect = (Button) this.findViewById(R.id.DetectSpeech);
		mDetect.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("calling startVad from UI ");
				// A pending idle timeout would clean up this manager in the middle of the detection.
				if (idleTimer != null) {
					idleTimer.cancel();
				}
				// Each click creates a new Vad on the current audio manager.
				vad = new Vad(am, context, handler, thisActivity);
				vad.startVad(false);
			}
		});
		final Button mPlaySound = (Button) this.findViewById(R.id.resetTimer);
		mPlaySound.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {

				Logger.d("play audio");

				// Playback runs on its own thread, not on the UI thread.
				Thread tPlay = new Thread(new Runnable() {
					@Override
					public void run() {
						am.playAudioFile(R.raw.spinner_sound_amr);
					}
				});
				tPlay.start();

			}
		});

		final Button mPlayAndListen = (Button) this
				.findViewById(R.id.playAndListen);
		mPlayAndListen.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				playAndListen();
			}
		});
		
		final Button btnPlay = (Button) this.findViewById(R.id.btnPlayAudio);
		btnPlay.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Replays what the most recent Vad recorded (nothing before the first detection),
				// then disconnects SCO and cleans up the manager.
				if (vad != null) {
					am.playAudioVector(vad.getRecordedData());
				}
				am.disconnectSco();
				am.cleanUp();
			}
		});
		
		final Button mStop = (Button) this.findViewById(R.id.stopAll);
		mStop.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				am.stopPlaying();
				am.stopRecording();
			}
		});

	}

	public void playAndListen() {
		// A pending idle timeout would clean up in the middle of this session.
		if (idleTimer != null) {
			idleTimer.cancel();
		}
		// Replaces the manager created in onCreate. Playback and detection run at the same time,
		// so a barge-in can stop the sound.
		am = new D2dAudioManager(context, handler);
		Thread tPlay = new Thread(new Runnable() {
			@Override
			public void run() {
				am.playAudioFile(R.raw.spinner_sound_amr);
			}
		});
		tPlay.start();

		vad = new Vad(am, context, handler, thisActivity);
		// no start beep: it would share the player with the sound and end it
		vad.setBeepConfig(Vad.BEEP_CONFIG.AFTER_IF_INPUT);
		vad.startVad(false);
	}

	@Override
	public void onDestroy() {
		Logger.d("cleaning up vadtest");
		if (idleTimer != null) {
			idleTimer.cancel();
		}
		if (am != null){
			am.cleanUp();
		}
		super.onDestroy();
	}
	
	/**
	 * Restarts a 10000 ms idle timer. When it fires, on the Timer thread, it cleans up the
	 * manager that went idle and disconnects SCO; the buttons go on using the cleaned-up manager.
	 */
	public void startIdleTimer() {
		// Cancelling the old timer keeps only one idle timeout pending.
		if (idleTimer != null) {
			idleTimer.cancel();
		}
		// Taken now, so a manager that play and listen puts in am meanwhile is not the one cleaned.
		final D2dAudioManager mIdleManager = am;
		idleTimer = new Timer();
		idleTimer.schedule(new TimerTask() {
			public void run() {
				Logger.d("App Idle timeout has expired");
				mIdleManager.cleanUp();
				mIdleManager.disconnectSco();
			}
		}, 10000);
	}

	
	@Override
	public void onVadCompleted(boolean mInputReceived, Vector<D2dAudioManager.AudioHolder> mRecordedAudio) {
		am.stopPlaying();
		am.stopRecording();
		Logger.d("vad completed here ok! " );
		startIdleTimer();
		
	}
	
	
	@Override
	public void onBargeIn() {
		Logger.e("barge in started");
		am.stopPlaying();
	}

}
