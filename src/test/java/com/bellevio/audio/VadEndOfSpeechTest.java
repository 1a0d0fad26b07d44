/*
 * Each test feeds the microphone synthetic speech through UserSteps.hear and runs one command
 * listen with a 3 s no-input timeout. It then checks what was recorded by counting loud bursts
 * and, for the end of the command, how long the listen took.
 */
package com.bellevio.audio;

import static com.bellevio.hfp.UserSteps.hear;
import static com.bellevio.hfp.UserSteps.listenForCommand;
import static com.bellevio.hfp.UserSteps.speech;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellevio.hfp.UserSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where the voice activity detector ends a spoken command: short pauses between words keep one
 * command, which ends half a second after the last word; in fall-through mode (the main menu)
 * silence still hands on all it heard.
 */
@RunWith(RobolectricTestRunner.class)
public class VadEndOfSpeechTest {

	private UserSteps.Heard heard;

	/** Listens for a command to a microphone that says mWords words from 0.6 s, 0.24 s each, 0.4 s apart. */
	private long listen(final int mWords, boolean mFallThrough) throws InterruptedException {
		// i is the sample index at 8 kHz, so subtracting 4800 puts the start of the first word at
		// 0.6 s.
		hear(i -> speech(i - 4800, mWords));
		long start = System.currentTimeMillis();
		heard = listenForCommand(3000, mFallThrough);
		return System.currentTimeMillis() - start;
	}

	/** Bursts of sound in what was recorded: 20 ms frames above 1000 rms, apart by 100 ms. */
	private int words() {
		// quiet starts at 5 so that a burst in the very first frame still counts as a word; five
		// quiet frames of 160 samples make 100 ms at 8 kHz.
		int words = 0, quiet = 5;
		for (D2dAudioManager.AudioHolder holder : heard.recorded) {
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
		assertTrue(heard.input);
		assertEquals(3, words());
		// The lower bound is the 1.64 s end of the words plus half a second; a shorter listen
		// would mean the command was cut before its end delay.
		assertTrue("took " + took, took > 2100 && took < 3500);
	}

	@Test
	public void silenceInFallThroughModeStillHandsOnAllItHeard() throws InterruptedException {
		listen(0, true);
		assertTrue(heard.input);
		// Ten or more holders of pure silence must come back, rather than an empty or null
		// recording.
		assertTrue(heard.recorded.size() >= 10);
		assertEquals(0, words());
	}
}
