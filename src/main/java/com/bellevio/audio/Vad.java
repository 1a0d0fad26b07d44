/*
 * Runs voice activity detection over microphone audio and reports whether, and when, the user
 * spoke. Each start call resets the per-run state and configures the native detector with a stored
 * gain and the barge-in level. It then launches a high-priority thread that may play a start beep,
 * pauses, and loops every 50 ms. Recorder callbacks deposit the newest buffer and the full
 * recording. The loop analyses unseen buffers, turns per-buffer decisions into speech timestamps,
 * and stops on trailing silence, on the no-input timeout or on shutdownVAD, then stops recording
 * and reports to the listener.
 */
package com.bellevio.audio;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.bellevio.VadLib.vad;
import com.bellevio.hfp.R;
import com.bellevio.model.D2dPreference;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Constants;
import com.bellevio.utils.Logger;

import java.util.Vector;

public class Vad {

	static {
		// Loads the native library named vad once, when the class is initialised, before any of
		// the detector calls made in startVad and analyseAudio.
		System.loadLibrary("vad");
	}

	/**
	 * Passed to the native detector by startVad; LOW is the default set by both constructors.
	 */
	public static final int BARGE_IN_LEVEL_LOW = 0;
	public static final int BARGE_IN_LEVEL_HIGH = 1;
	private short[] audioData;

	private boolean bargeInNotificationSent;
	private boolean noInputTimeoutExpired;
	/**
	 * Full recording handed over by the recorder through setTotalRecordedAudio; it stays null
	 * until then, and getRecordedData trims its leading silent buffers in place.
	 */
	private Vector<D2dAudioManager.AudioHolder> recorderAudioHolder;
	private double speechIntensityThreshold;
	private D2dAudioManager am = null;
	int iFrameSize = 30;
	int inactive_counter = 0;
	/**
	 * Each element is a double[3]: [0] is 1 for a speech buffer and 0 otherwise, [2] is the
	 * recorder's buffer index, and [1] stays zero.
	 */
	Vector<double[]> decision = new Vector<double[]>();
	private Thread vadThread = null;
	/**
	 * audioSequence counts delivered buffers and audioProcessed holds the count last taken, so a
	 * buffer is analysed at most once; buffers overwritten between loop passes are never analysed.
	 */
	private long audioSequence = 0;
	private long audioProcessed = 0;
	int readError = 0;
	private long lOverallVadStartedAt = 0;
	/**
	 * Zero until the first speech decision; while it is zero the loop checks the no-input timeout,
	 * and afterwards it checks for trailing silence.
	 */
	private long lLastSpeechFoundAt = 0;
	private long lEndOfSpeechFoundAt = 0;
	private double dLastSpeechFoundIntensity = 0;
	private long lTotalBytesRecorded = 0;
	private VadListener vadListener = null;
	boolean isCurrentlyWorking;
	private int sourceBufferIndex = 0;
	private long timeoutForNoInput = 0;
	private long silenceDetectTimeout = 0;
	private long lTimeElapsed;
	private int bargeInLevel = BARGE_IN_LEVEL_LOW;
	private boolean speechFound = false;
	private boolean inFallThroughMode = false;
	private int speechFoundIndex = 0;
	int iterationCounter = 0;
	EasyHandler handler;
	/**
	 * Cleared by shutdownVAD; the loop sees it at its next pass.
	 */
	boolean bShouldBeCurrentlyWorking;
	Context context;

	private BEEP_CONFIG beepConfig;

	public enum BEEP_CONFIG {
		BEFORE_AND_AFTER, ALWAYS_AFTER, AFTER_IF_INPUT
	}

	public interface VadListener {
		public void onVadCompleted(boolean bSpeechDetected,
				Vector<D2dAudioManager.AudioHolder> totalAudioRecording);

		public void onBargeIn();
	}

	public Vad(D2dAudioManager mAudioManager, Context mContext,
			EasyHandler mHandler, VadListener mVadCompletedListener) {
		handler = mHandler;
		bShouldBeCurrentlyWorking = true;
		context = mContext;
		am = mAudioManager;
		vadListener = mVadCompletedListener;
		beepConfig = BEEP_CONFIG.BEFORE_AND_AFTER;
		bargeInLevel = BARGE_IN_LEVEL_LOW;
	}

	public Vad(D2dAudioManager mAudioManager, Context mContext,
			EasyHandler mHandler) {
		handler = mHandler;
		bShouldBeCurrentlyWorking = true;
		context = mContext;
		am = mAudioManager;
		beepConfig = BEEP_CONFIG.BEFORE_AND_AFTER;
		bargeInLevel = BARGE_IN_LEVEL_LOW;
	}

	/**
	 * In fall-through mode with no speech found, the vector is returned untouched. Otherwise
	 * leading holders whose containsSpeech is false are removed from the shared vector itself, so
	 * [silent, silent, speech, ...] comes back as [speech, ...]. Null is returned when no vector,
	 * or an empty one, was received.
	 */
	public Vector<D2dAudioManager.AudioHolder> getRecordedData() {
		Vector<D2dAudioManager.AudioHolder> tmpBufferHolder = null;

		if (inFallThroughMode && !speechFound) {
			tmpBufferHolder = recorderAudioHolder;
		} else {
			Logger.audio("about to return audio vector of length "
					+ (recorderAudioHolder != null ? recorderAudioHolder.capacity() : 0));

			if (recorderAudioHolder != null && recorderAudioHolder.size() >= 1) {
				D2dAudioManager.AudioHolder tmpHolderrecorder = recorderAudioHolder.get(0);

				// drop leading buffers that hold only silence
				while (!tmpHolderrecorder.containsSpeech()) {
					Logger.audio("removing buffer of silence from the audioholder");
					recorderAudioHolder.remove(0);
					tmpHolderrecorder = recorderAudioHolder.get(0);
				}

				tmpBufferHolder = recorderAudioHolder;
			}
		}

		return tmpBufferHolder;
	}

	/**
	 * Set only on the worker thread, so it stays false during the start beep and the 140 ms pause
	 * after startVad returns.
	 */
	public boolean isCurrentlyRecording() {
		return isCurrentlyWorking;
	}

	public void setBeepConfig(BEEP_CONFIG mBeepConfig) {
		beepConfig = mBeepConfig;
	}

	/**
	 * listens for speech with no timeout for missing input and the default
	 * 500 ms silence detect timeout
	 * 
	 * @param mInFallThroughMode
	 */
	public void startVad(boolean mInFallThroughMode) {
		startVad(0, 0, mInFallThroughMode);
	}

	/**
	 * listens indefinitely for speech and detects end of speech with a 1500 ms
	 * silence detect timeout
	 * 
	 * @param mInFallThroughMode
	 */
	public void startRecordVad(boolean mInFallThroughMode) {
		startVad(0, Constants.SILENCE_DETECT_TIMEOUT_RECORD, mInFallThroughMode);
	}

	/**
	 * listens for timeoutForNoInput ms and detects end of speech after 500 ms
	 * of silence
	 * 
	 * @param timeoutForNoInput
	 * @param mInFallThroughMode
	 */
	public void startCommandAndControlVad(long timeoutForNoInput,
			boolean mInFallThroughMode) {
		startVad(timeoutForNoInput, Constants.SILENCE_DETECT_TIMEOUT_COMMAND_AND_CONTROL, mInFallThroughMode);
	}

	// a zero mSilenceDetectTimeout falls back to 500 ms; a zero
	// mTimeoutForNoInput disables the no input timeout
	private void startVad(final long mTimeoutForNoInput,
			final long mSilenceDetectTimeout, boolean mInFallThroughMode) {

		// The user sensitivity preference becomes the detector gain, with 1.0 when it is unset.
		D2dPreference mPref = new D2dPreference(context);
		inFallThroughMode = mInFallThroughMode;
		Logger.d("starting vad = fallthrough mode is " + inFallThroughMode);

		float gainToApply = mPref.getFloatPref("pref_key_user_sensitivity",
				1.0f);

		// The detector is reset before gain and level are applied, so a setBargeInLevel call made
		// after startVad does not affect the current run.
		vad.vadReset();
		vad.setGain(gainToApply);
		vad.setBargeInLevel(bargeInLevel);

		Logger.d("starting Vad - with intensity set to "
				+ speechIntensityThreshold);

		if (am == null) {
			Logger.e("am was null in startVad so created a new one");
			am = new D2dAudioManager(context, handler);
		}
		am.setHaveJustBeenListening(true);

		if (mSilenceDetectTimeout > 0) {
			silenceDetectTimeout = mSilenceDetectTimeout;
		} else {
			silenceDetectTimeout = 500;
		}

		// Clearing the buffer and recording here keeps a previous run's audio from being analysed
		// or returned by this one.
		audioData = null;
		recorderAudioHolder = null;
		bargeInNotificationSent = false;
		audioSequence = 0;
		decision.removeAllElements();
		noInputTimeoutExpired = false;
		lTotalBytesRecorded = 0;
		lTimeElapsed = 0;
		audioSequence = 0;
		audioProcessed = 0;
		dLastSpeechFoundIntensity = 0;
		readError = 0;

		bShouldBeCurrentlyWorking = true;
		lEndOfSpeechFoundAt = 0;
		lLastSpeechFoundAt = 0;
		timeoutForNoInput = mTimeoutForNoInput;
		speechFound = false;
		speechFoundIndex = 0;

		vadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Logger.audio("playing start audio beep");
				// Only BEFORE_AND_AFTER plays a start beep.
				if (beepConfig.equals(BEEP_CONFIG.BEFORE_AND_AFTER)) {
					am.playAudioFile(R.raw.vad_start);
				}

				try {
					Thread.sleep(140);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				// The no-input clock starts after the beep and the 140 ms pause, not when startVad
				// was called.
				lOverallVadStartedAt = System.currentTimeMillis();
				runVad();
			}
		});
		vadThread.setPriority(Thread.MAX_PRIORITY);
		vadThread.start();
	}

	/**
	 * Only raises a flag, so the loop ends within about one pass. Because noInputTimeoutExpired
	 * stays false, the listener is then told that speech was detected and receives
	 * getRecordedData.
	 */
	public void shutdownVAD() {
		synchronized (this) {
			bShouldBeCurrentlyWorking = false;
		}
	}

	public void setBargeInLevel(int mBargeInLevel) {
		bargeInLevel = mBargeInLevel;
	}

	private void runVad() {

		isCurrentlyWorking = true;
		// Recorder callbacks only hand data over; all analysis happens in the loop below.
		am.startAudioRecord(new D2dAudioManager.Listener() {

			@Override
			public final void onReadComplete(short[] buffer, int mSourceBufferIndex) {
				// add the reference to the buffer (will be removed from main
				// thread once analysed)

				receiveAudio(buffer, mSourceBufferIndex);
			}

			@Override
			public void onReadError(int error) {
				handleError(error);
			}

			@Override
			public void setTotalRecordedAudio(
					Vector<D2dAudioManager.AudioHolder> recorderAudioHolder) {
				receiveFullAudio(recorderAudioHolder);
			}

		});

		// Ends when trailing silence is found, when the no-input timeout expires or after
		// shutdownVAD.
		while (lEndOfSpeechFoundAt == 0 && bShouldBeCurrentlyWorking
				&& !noInputTimeoutExpired) {
			checkForSpeechFound();

			// this should check if it is really the end of speech or whether
			// the speaker has just paused
			// by checking that the speech intensity is still below a certain
			// threshold
			if (lLastSpeechFoundAt > 0) {
				long mCurrentTime = System.currentTimeMillis();
				lTimeElapsed = mCurrentTime - lLastSpeechFoundAt;
				if (lTimeElapsed > silenceDetectTimeout) {
					Logger.d("End of speech found exiting");
					lEndOfSpeechFoundAt = System.currentTimeMillis();
					break;
				}
			} else if (timeoutForNoInput > 0) {
				long mNow = System.currentTimeMillis();
				if (mNow - lOverallVadStartedAt > timeoutForNoInput) {
					Logger.i(" ----------------> timeout for no input has expired exiting");
					noInputTimeoutExpired = true;
					break;
				}
			}

			// A decision made here is first counted by checkForSpeechFound on the next pass.
			processAudio();

			updateUI(EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS);

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Logger.e("vad main loop interupted exception", e);
				e.printStackTrace();
			}
		}

		// Recording stops before the listener is called, so the recording it receives is the one
		// collected so far.
		am.stopRecording();

		isCurrentlyWorking = false;
		updateUI(EasyHandler.UPDATE_TYPE_VAD_COMPLETE);

		// The completion beep runs on its own thread so the listener callback below is not
		// delayed. Only AFTER_IF_INPUT outside fall-through mode leaves it out, when no speech
		// was found.
		if ((!beepConfig.equals(BEEP_CONFIG.AFTER_IF_INPUT) || speechFound)
				|| inFallThroughMode) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					Logger.audio("playing vad_complete audio");
					am.playAudioFile(R.raw.vad_complete);
				}
			});
			t.start();
		}

		// Only a no-input timeout outside fall-through mode reports false with null. Every other
		// ending, shutdown included, reports true with getRecordedData, which may be null.
		if (vadListener != null) {
			Logger.vad("vad completed about to return :: inFallThroughMode = "
					+ inFallThroughMode
					+ " | onInputTimeoutExpired = "
					+ noInputTimeoutExpired);
			if (noInputTimeoutExpired && !inFallThroughMode) {
				vadListener.onVadCompleted(false, null);
			} else {
				// Notifies Listener that the Voice Recording is Complete
				vadListener.onVadCompleted(true, getRecordedData());
			}
		} else {
			Logger.d("vad completed listener is null");
		}
	}

	/**
	 * Restarts the no-input clock from now with a new limit; zero disables it, and it has no
	 * effect once speech has been found.
	 */
	public void setNoInputTimeout(long mTimeoutForNoFurtherInput) {
		long mNow = System.currentTimeMillis();
		lOverallVadStartedAt = mNow;
		timeoutForNoInput = mTimeoutForNoFurtherInput;
	}

	/**
	 * The bundle carries the update type and timing data. new_timeout_value holds lTimeElapsed,
	 * the milliseconds since the last speech.
	 */
	private void updateUI(int mUpdateType) {

		Bundle mBundle = new Bundle();
		mBundle.putInt("update_type", mUpdateType);
		mBundle.putLong("last_speech_found_at", lLastSpeechFoundAt);
		mBundle.putLong("end_of_speech_found_at", lEndOfSpeechFoundAt);
		mBundle.putLong("overall_vad_started_at", lOverallVadStartedAt);
		mBundle.putLong("total_bytes_recorded", lTotalBytesRecorded);
		mBundle.putDouble("last_speech_intensity", dLastSpeechFoundIntensity);
		mBundle.putLong("new_timeout_value", lTimeElapsed);

		Message msg = handler.obtainMessage();
		msg.setData(mBundle);
		handler.sendMessage(msg);
	}

	protected void handleError(int error) {
		// automatically makes a call to this when audio manager encounters an
		// exception
		Logger.e("Error reported From Audio Recorder to VAD listener :: "
				+ error);
	}

	/**
	 * Only the latest buffer is kept; the incremented sequence lets processAudio tell a new buffer
	 * from one it already took.
	 */
	private void receiveAudio(short buffer[], int mSourceBufferIndex) {
		// keeps the latest buffer for the vad loop to pick up
		synchronized (this) {
			audioData = buffer;
			sourceBufferIndex = mSourceBufferIndex;
			audioSequence++;
		}
	}

	private void receiveFullAudio(Vector<D2dAudioManager.AudioHolder> mFullAudioVector) {
		recorderAudioHolder = mFullAudioVector;
	}

	/**
	 * Takes the newest unseen buffer under the same lock as receiveAudio. While audioSequence is 2
	 * or less, the taken buffer is marked processed but not analysed, so the first two delivered
	 * buffers are never analysed.
	 */
	private void processAudio() {
		short[] buffer = null;
		synchronized (this) {
			if (audioData != null && audioSequence > audioProcessed) {
				audioProcessed = audioSequence;
				buffer = audioData;
			}
		}

		// the first two buffers are skipped
		if (buffer != null && audioSequence > 2) {
			analyseAudio(buffer);
		}
	}

	/**
	 * Counts two bytes per 16-bit sample and records one decision per buffer, speech when the
	 * native result is 1. notify is legal here because the block holds the array's monitor.
	 */
	private void analyseAudio(short[] buffer) {
		synchronized (buffer) {
			// Process Each Frame
			lTotalBytesRecorded += buffer.length * 2; // 16 bit samples so each
														// sample is 2 bytes
			int result = vad.analyseFrames(buffer, buffer.length, 0);

			double[] decisionElement = new double[3];
			if (result == 1) {
				Logger.e("vad result was speech found in buffer "
						+ sourceBufferIndex);
				decisionElement[0] = 1;
				decisionElement[2] = sourceBufferIndex;
				decision.add(decisionElement);
			} else {
				decisionElement[0] = 0;
				decisionElement[2] = sourceBufferIndex;
				decision.add(decisionElement);

				Logger.d("vad result no speech found in buffer "
						+ sourceBufferIndex);
			}

			buffer.notify();
		}
	}

	/**
	 * A speech decision counts only when another decision follows it, because presence is tallied
	 * at the top of the next iteration. For decisions [0, 1, 0], presence is noticed at i = 2, so
	 * speechFoundIndex takes the index stored in that third element. Finding speech stamps
	 * lLastSpeechFoundAt, fires onBargeIn once per run and clears all decisions.
	 */
	private void checkForSpeechFound() {
		// if true that means that enough BUFFERS have contained speech in
		// close proximity to assume that the user is speaking
		boolean bPresence = false;

		int ACTIVES_IN_A_ROW_FOR_SPEECH = 1;
		int iActivesInARowCounter = 0;
		int iPresenceCounter = 0;

		int decision_size = decision.size();
		for (int i = 0; i < decision_size; i++) {

			if (iActivesInARowCounter >= ACTIVES_IN_A_ROW_FOR_SPEECH) {
				iPresenceCounter++;
				iActivesInARowCounter = 0;
			}

			if (decision.get(i)[0] == 1) {
				iActivesInARowCounter++;
			} else {
				iActivesInARowCounter = 0;
			}

			if (iPresenceCounter > 0) {
				bPresence = true;
			} else {
				continue;
			}

			if (bPresence) {
				if (!speechFound) {
					speechFoundIndex = (int) decision.get(i)[2];
					speechFound = true;
				}

				Logger.audio("========================================================== speech found : "
						+ speechFoundIndex);

				if (vadListener != null && !bargeInNotificationSent) {
					bargeInNotificationSent = true;
					vadListener.onBargeIn();
				}

				lLastSpeechFoundAt = System.currentTimeMillis();
				decision.removeAllElements();
				break;
			}
		}

		// Trims only when the decisions were not just cleared and more than five exist, keeping
		// the newest five. Before speech is found, the oldest entry, if silent, is flagged to the
		// recorder, with removal asked for only outside fall-through mode. Since each pass adds at
		// most one decision, the size usually reaches six and one entry is dropped.
		if (decision.size() > 5 && decision.size() >= decision_size) {

			if (!speechFound) {
				if (decision.get(0)[0] == 0) {
					// it is true that the first block of audio does NOT contain
					// speech and so can be removed
					// from the vector of buffers to send off to reco!
					am.flagBufferAsContainsNoSpeech(
							(int) decision.get(0)[2], !inFallThroughMode);
				}
			}

			for (int m = 0; m < (decision_size - 5); m++) {
				if (decision.size() > 0) {
					decision.remove(0);
				}
			}
		}
	}

	/**
	 * Pairs a buffer with a sequence number; the getters return the stored array and value as
	 * held, without copying.
	 */
	class AudioDataBlock {

		private long blockSequence;
		private short buffer[];

		public AudioDataBlock(short[] mBuffer, long mBlockSequence) {
			buffer = mBuffer;
			blockSequence = mBlockSequence;
		}

		public long getBlockSequence() {
			return blockSequence;
		}

		public short[] getData() {
			return buffer;
		}
	}
}
