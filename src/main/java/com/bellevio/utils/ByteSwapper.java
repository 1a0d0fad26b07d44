/*
 * Example: 0x1280 becomes 0x8012; the mask after the right shift drops the sign extension of
 * negative values.
 */
package com.bellevio.utils;

/**
 * Swaps the byte order of 16-bit samples.
 */
public class ByteSwapper {

	public static short swap(short value) {
		return (short) (((value & 0xff) << 8) | ((value >> 8) & 0xff));
	}
}
