package com.bellevio.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bellevio.VadLib.vad;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Constants;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The voice activity detector on 8 kHz audio from the microphone (Robolectric's AudioRecord).
 */
@RunWith(RobolectricTestRunner.class)
public class VadSpeechTest implements Vad.VadListener {

	private final CountDownLatch completed = new CountDownLatch(1);
	private volatile boolean speechDetected;
	private volatile boolean bargedIn;
	private volatile Vector<D2dAudioManager.AudioHolder> recorded;

	/** A 500 Hz tone of the given amplitude over samples [from, to), silence elsewhere. */
	private static short sample(int i, int from, int to, double amplitude) {
		return (short) (i >= from && i < to ? amplitude * Math.sin(2 * Math.PI * 500 * i / 8000) : 0);
	}

	/** Listens as a voice command does, to a microphone that gives a tone over samples [from, to). */
	private void listen(final int from, final int to, long timeoutForNoInput) throws InterruptedException {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int position;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++)
					data[offset + i] = sample(position++, from, to, 8000);
				return size;
			}
		});
		Context context = RuntimeEnvironment.getApplication();
		EasyHandler handler = new EasyHandler();
		Vad vad = new Vad(new D2dAudioManager(context, handler), context, handler, this);
		vad.startCommandAndControlVad(timeoutForNoInput, false);
		assertTrue(completed.await(15, TimeUnit.SECONDS));
	}

	@Override
	public void onVadCompleted(boolean bSpeechDetected, Vector<D2dAudioManager.AudioHolder> totalAudioRecording) {
		speechDetected = bSpeechDetected;
		recorded = totalAudioRecording;
		completed.countDown();
	}

	@Override
	public void onBargeIn() {
		bargedIn = true;
	}

	@Test
	public void findsSpeechInToneBurstAndLeavesTheRecordingAsItWas() throws InterruptedException {
		// a sensitivity of 2 must reach the detector only, not the audio that is uploaded
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putFloat(Constants.PREF_KEY_USER_SENSITIVITY, 2.0f).commit();
		// a second of tone from 0.6 s
		listen(4800, 12800, 3000);

		assertTrue(speechDetected);
		assertTrue(bargedIn);
		int peak = 0;
		for (D2dAudioManager.AudioHolder holder : recorded)
			for (short s : holder.getBuffer())
				peak = Math.max(peak, Math.abs(s));
		assertEquals(8000, peak, 1);
	}

	@Test
	public void findsNoSpeechInSilence() throws InterruptedException {
		listen(0, 0, 1000);

		assertFalse(speechDetected);
		assertFalse(bargedIn);
		assertNull(recorded);
	}

	@Test
	public void highBargeInLevelAsksForClearerSpeech() {
		System.loadLibrary("vad");
		// 120 ms of a tone 30 dB below full scale, after 200 ms of silence: speech, but not clear
		// enough to barge in on a prompt
		short[] block = new short[3200];
		for (int i = 0; i < block.length; i++)
			block[i] = sample(i, 1600, 2560, 1400);

		int[] found = new int[2];
		for (int level = Vad.BARGE_IN_LEVEL_LOW; level <= Vad.BARGE_IN_LEVEL_HIGH; level++) {
			vad.vadReset();
			vad.setGain(1.0f);
			vad.setBargeInLevel(level);
			found[level] = vad.analyseFrames(block, block.length, 0);
		}
		assertEquals(1, found[Vad.BARGE_IN_LEVEL_LOW]);
		assertEquals(0, found[Vad.BARGE_IN_LEVEL_HIGH]);
	}
}
