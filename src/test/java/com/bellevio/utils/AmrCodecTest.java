/*
 * Checks the 4.75 kbps AMR path end to end. Raw 8 kHz samples go through
 * CodecUtils.convertRawToAmr and are cut back into fixed 13-byte frames. Each frame is decoded
 * with the same JNI library, and the decoded signal is judged by its zero crossings and rms.
 */
package com.bellevio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bellevio.amrencoder.SWIGTYPE_p_void;
import com.bellevio.amrencoder.amr_encoder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Raw audio through CodecUtils (as HttpHelper uploads it) and back through the decoder (as the
 * players read it).
 */
@RunWith(RobolectricTestRunner.class)
public class AmrCodecTest {

	/** Header byte and 12 bytes of speech bits for each 4.75 kbps frame. */
	private static final int FRAME_BYTES_475 = 13;

	private static short[] roundTrip(short[] raw, float gain) {
		SWIGTYPE_p_void encoder = amr_encoder.Encoder_Interface_init(0);
		byte[] amr = CodecUtils.convertRawToAmr(encoder, CodecUtils.AMR_4_75KBPS, raw, false, gain);
		amr_encoder.Encoder_Interface_exit(encoder);
		// There is one 13-byte frame per whole 160-sample block, with no header bytes in front:
		// 8000 samples give 50 frames, which is 650 bytes.
		assertEquals(raw.length / 160 * FRAME_BYTES_475, amr.length);

		SWIGTYPE_p_void decoder = amr_encoder.Decoder_Interface_init();
		short[] decoded = new short[raw.length];
		short[] frame = new short[160];
		for (int i = 0; i < amr.length / FRAME_BYTES_475; i++) {
			amr_encoder.Decoder_Interface_Decode(decoder, Arrays.copyOfRange(amr, i * FRAME_BYTES_475, (i + 1) * FRAME_BYTES_475), frame, 0);
			System.arraycopy(frame, 0, decoded, i * 160, 160);
		}
		amr_encoder.Decoder_Interface_exit(decoder);
		return decoded;
	}

	private static double rms(short[] s, int from, int to) {
		double sum = 0;
		for (int i = from; i < to; i++)
			sum += (double) s[i] * s[i];
		return Math.sqrt(sum / (to - from));
	}

	@Test
	public void toneComesBackAsToneAndSilenceAsSilence() {
		// The JNI library must be loaded before any amr_encoder call, and roundTrip depends on it.
		System.loadLibrary("amrencoder");
		// half a second of a 1 kHz tone, then half a second of silence
		short[] raw = new short[8000];
		for (int i = 0; i < 4000; i++)
			raw[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000));

		short[] decoded = roundTrip(raw, 1.0f);
		// judged from 100 ms into each half, past the codec's delay
		int crossings = 0;
		for (int i = 801; i < 4000; i++)
			if ((decoded[i] < 0) != (decoded[i - 1] < 0))
				crossings++;
		// Samples 801 to 3999 span about 3200 samples, or 0.4 s. A 1 kHz tone crosses zero twice a
		// cycle, so about 800 crossings are expected, and 800 * 8000 / 2 / 3200 gives 1000 Hz.
		assertEquals(1000, crossings * 8000.0 / 2 / 3200, 50);
		// A sine of amplitude 8000 has an rms near 5657, so the bound of 3000 leaves room for
		// codec loss.
		assertTrue(rms(decoded, 800, 4000) > 3000);
		assertTrue(rms(decoded, 4800, 8000) < 100);

		// the sensitivity gain HttpHelper passes is applied while encoding
		double louder = rms(roundTrip(raw, 2.0f), 800, 4000) / rms(decoded, 800, 4000);
		assertEquals(2.0, louder, 0.3);

		// an encoder that failed to start encodes nothing rather than taking the JVM down
		assertEquals(0, CodecUtils.convertRawToAmr(null, CodecUtils.AMR_4_75KBPS, raw, false, 1.0f).length);
	}
}
