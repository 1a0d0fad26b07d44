/*
 * Declares the native entry points behind vad; the class is package-private, so only this package
 * calls them directly.
 */
package com.bellevio.VadLib;

class vadJNI {

    public static final native void vadReset();

    public static final native void setGain(float gainToApply);

    public static final native int analyseFrames(short[] audioBytes, int fillPos, int reverseByteOrder);

    public static final native void applyGainToBuffer(short[] audioBytes, int fillPos, float gain);

    public static final native void setBargeInLevel(int level);
}
