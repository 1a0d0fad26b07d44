/*
 * Each test sets the microphone source through UserSteps.hear to a tone over a window of samples,
 * runs one command listen and checks the Heard result: whether input and barge-in were reported,
 * and what audio was kept. The last test calls the native detector directly, once for each
 * barge-in level, on a fixed block.
 */
package com.bellevio.audio;

import static com.bellevio.hfp.UserSteps.hear;
import static com.bellevio.hfp.UserSteps.listenForCommand;
import static com.bellevio.hfp.UserSteps.tone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.bellevio.VadLib.vad;
import com.bellevio.hfp.UserSteps;
import com.bellevio.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The voice activity detector on 8 kHz audio from the microphone (Robolectric's AudioRecord).
 */
@RunWith(RobolectricTestRunner.class)
public class VadSpeechTest {

	private UserSteps.Heard heard;

	/** Listens as a voice command does, to a microphone that gives a tone over samples [from, to). */
	private void listen(final int from, final int to, long timeoutForNoInput) throws InterruptedException {
		// Amplitude 8000 is the peak that the recording check expects to find unchanged.
		hear(i -> tone(i, from, to, 8000));
		heard = listenForCommand(timeoutForNoInput, false);
	}

	@Test
	public void findsSpeechInToneBurstAndLeavesTheRecordingAsItWas() throws InterruptedException {
		// a sensitivity of 2 must reach the detector only, not the audio that is uploaded
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat(Constants.PREF_KEY_USER_SENSITIVITY, 2.0f).commit();
		// a second of tone from 0.6 s
		listen(4800, 12800, 3000);

		assertTrue(heard.input);
		assertTrue(heard.bargedIn);
		int peak = 0;
		for (D2dAudioManager.AudioHolder holder : heard.recorded)
			for (short s : holder.getBuffer())
				peak = Math.max(peak, Math.abs(s));
		// The delta of 1 allows for rounding; a peak near 16000 would show the sensitivity of 2
		// had been applied to the recorded audio.
		assertEquals(8000, peak, 1);
	}

	@Test
	public void beepsWhenDoneAsItsDefaultBeforeAndAfterSays() throws InterruptedException {
		listen(4800, 12800, 3000);
		// the beep plays on a thread of its own
		for (long end = System.currentTimeMillis() + 5000; ShadowLog.getLogsForTag("audio").stream()
				.noneMatch(item -> item.msg.equals("playing vad_complete audio")); Thread.sleep(10))
			assertTrue(System.currentTimeMillis() < end);
	}

	@Test
	public void findsNoSpeechInSilence() throws InterruptedException {
		// An empty window gives pure silence, and the 1 s no-input timeout keeps the test short.
		listen(0, 0, 1000);

		assertFalse(heard.input);
		assertFalse(heard.bargedIn);
		// Null, not empty: with no input, no recording is handed on at all.
		assertNull(heard.recorded);
	}

	@Test
	public void highBargeInLevelAsksForClearerSpeech() {
		// The vad methods are native, so the library has to be loaded before the first call.
		System.loadLibrary("vad");
		// 120 ms of a tone 30 dB below full scale, after 200 ms of silence: speech, but not clear
		// enough to barge in on a prompt
		short[] block = new short[3200];
		for (int i = 0; i < block.length; i++)
			block[i] = tone(i, 1600, 2560, 1400);

		// Indexed by level, which requires both barge-in levels to fall within 0 and 1.
		int[] found = new int[2];
		for (int level = Vad.BARGE_IN_LEVEL_LOW; level <= Vad.BARGE_IN_LEVEL_HIGH; level++) {
			// Reset and gain are set again on every pass, so each level judges the block from the
			// same fresh state and not from what the pass before left.
			vad.vadReset();
			vad.setGain(1.0f);
			vad.setBargeInLevel(level);
			found[level] = vad.analyseFrames(block, block.length, 0);
		}
		assertEquals(1, found[Vad.BARGE_IN_LEVEL_LOW]);
		assertEquals(0, found[Vad.BARGE_IN_LEVEL_HIGH]);
	}
}
