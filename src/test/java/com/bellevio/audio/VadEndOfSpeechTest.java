package com.bellevio.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.bellevio.model.EasyHandler;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Where the voice activity detector ends a spoken command: short pauses between words keep one
 * command, which ends half a second after the last word; in fall-through mode (the main menu)
 * silence still hands on all it heard.
 */
@RunWith(RobolectricTestRunner.class)
public class VadEndOfSpeechTest implements Vad.VadListener {

	private final CountDownLatch completed = new CountDownLatch(1);
	private volatile boolean input;
	private volatile Vector<D2dAudioManager.AudioHolder> recorded;

	/** Listens for a command to a microphone that says mWords words from 0.6 s, 0.24 s each, 0.4 s apart. */
	private long listen(final int mWords, boolean mFallThrough) throws InterruptedException {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int position;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i++, position++) {
					int t = position - 4800;
					data[offset + i] = (short) (t >= 0 && t / 3200 < mWords && t % 3200 < 1920 ? 8000 * Math.sin(2 * Math.PI * 500 * t / 8000) : 0);
				}
				return size;
			}
		});
		Context context = RuntimeEnvironment.getApplication();
		EasyHandler handler = new EasyHandler();
		long start = System.currentTimeMillis();
		new Vad(new D2dAudioManager(context, handler), context, handler, this).startCommandAndControlVad(3000, mFallThrough);
		assertTrue(completed.await(15, TimeUnit.SECONDS));
		return System.currentTimeMillis() - start;
	}

	@Override
	public void onVadCompleted(boolean mInput, Vector<D2dAudioManager.AudioHolder> mRecorded) {
		input = mInput;
		recorded = mRecorded;
		completed.countDown();
	}

	@Override
	public void onBargeIn() {
	}

	/** Bursts of sound in what was recorded: 20 ms frames above 1000 rms, apart by 100 ms. */
	private int words() {
		int words = 0, quiet = 5;
		for (D2dAudioManager.AudioHolder holder : recorded) {
			for (int f = 0; f + 160 <= holder.getBuffer().length; f += 160) {
				double sum = 0;
				for (int i = f; i < f + 160; i++) sum += holder.getBuffer()[i] * (double) holder.getBuffer()[i];
				if (Math.sqrt(sum / 160) < 1000) {
					quiet++;
				} else {
					if (quiet >= 5) words++;
					quiet = 0;
				}
			}
		}
		return words;
	}

	@Test
	public void pausesBetweenWordsKeepOneCommandThatEndsHalfASecondAfterTheLastWord() throws InterruptedException {
		// the words end 1.64 s in
		long took = listen(3, false);
		assertTrue(input);
		assertEquals(3, words());
		assertTrue("took " + took, took > 2100 && took < 3500);
	}

	@Test
	public void silenceInFallThroughModeStillHandsOnAllItHeard() throws InterruptedException {
		listen(0, true);
		assertTrue(input);
		assertTrue(recorded.size() >= 10);
		assertEquals(0, words());
	}
}
