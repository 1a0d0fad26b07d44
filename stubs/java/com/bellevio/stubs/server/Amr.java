/*
 * countBursts skips the 6-byte header and sizes each frame from the type bits of its first byte.
 * It counts a burst when the loud frames since the last run of at least GAP quiet frames reach
 * MIN_LOUD. speak encodes frames of a 440 Hz tone.
 */
package com.bellevio.stubs.server;

import com.bellevio.amrencoder.SWIGTYPE_p_void;
import com.bellevio.amrencoder.amr_encoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stands in for the server's speech engines, which cannot be had, using the app's own AMR codec
 * (com.bellevio.amrencoder): recognition counts the bursts of sound in an upload, and speech is a
 * burst of tone a word. AMR-NB: "#!AMR\n", then frames of 160 samples at 8 kHz.
 */
public class Amr {

	static {
		System.loadLibrary("amrencoder");
	}

	/** Bytes after the header byte, by frame type; 0 for no data. */
	private static final int[] FRAME_BYTES = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };
	private static final int FRAME = 160;
	/** rms of a loud frame, about 30 dB below full scale */
	private static final double LOUD = 1000;
	/**
	 * A burst needs 3 loud frames (60 ms); 5 quiet frames (100 ms) end it, a pause between words
	 * well inside the 500 ms of silence that ends a spoken command at the app's VAD.
	 */
	private static final int MIN_LOUD = 3, GAP = 5;

	public static int countBursts(byte[] mAmr) {
		int bursts = 0, loud = 0, quiet = GAP;
		SWIGTYPE_p_void decoder = amr_encoder.Decoder_Interface_init();
		short[] samples = new short[FRAME];
		for (int at = 6; at < mAmr.length; ) {
			int size = 1 + FRAME_BYTES[(mAmr[at] >> 3) & 0xF];
			if (at + size > mAmr.length) break;
			amr_encoder.Decoder_Interface_Decode(decoder, Arrays.copyOfRange(mAmr, at, at + size), samples, 0);
			at += size;
			double sum = 0;
			for (short s : samples) sum += s * (double) s;
			if (Math.sqrt(sum / FRAME) >= LOUD) {
				if (quiet >= GAP) loud = 0;
				quiet = 0;
				if (++loud == MIN_LOUD) bursts++;
			} else {
				quiet++;
			}
		}
		amr_encoder.Decoder_Interface_exit(decoder);
		return bursts;
	}

	/**
	 * 100 ms of silence, then for each word 300 ms of tone and 300 ms of silence, encoded at 4.75
	 * kbps.
	 */
	public static byte[] speak(String mText) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		SWIGTYPE_p_void encoder = amr_encoder.Encoder_Interface_init(0);
		byte[] frame = new byte[64];
		short[] samples = new short[FRAME];
		String[] words = mText.trim().split("\\s+");
		int frames = 5 + 30 * (mText.trim().length() == 0 ? 0 : words.length);
		for (int f = 0; f < frames; f++) {
			boolean tone = f >= 5 && (f - 5) % 30 < 15;
			for (int i = 0; i < FRAME; i++) {
				samples[i] = tone ? (short) (8000 * Math.sin(2 * Math.PI * 440 * (f * FRAME + i) / 8000.0)) : 0;
			}
			int n = amr_encoder.encodeToAMR(encoder, 475, samples, frame, 0);
			out.write(frame, 0, n);
		}
		amr_encoder.Encoder_Interface_exit(encoder);
		return out.toByteArray();
	}
}
