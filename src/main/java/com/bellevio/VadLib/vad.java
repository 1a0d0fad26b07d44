/*
 * Static facade that forwards each call unchanged to the package-private native methods in vadJNI,
 * so code outside this package can reset, set gain, analyse frames, apply gain and set the
 * barge-in level.
 */
package com.bellevio.VadLib;

public class vad {

    public static void vadReset() {
        vadJNI.vadReset();
    }

    public static void setGain(float gainToApply) {
        vadJNI.setGain(gainToApply);
    }

    public static int analyseFrames(short[] audioBytes, int fillpos, int reverseByteOrder) {
        return vadJNI.analyseFrames(audioBytes, fillpos, reverseByteOrder);
    }

    public static void applyGainToBuffer(short[] audioBytes, int fillPos, float gain
    ) {
        vadJNI.applyGainToBuffer(audioBytes, fillPos, gain);
    }

    public static void setBargeInLevel(int level) {
        vadJNI.setBargeInLevel(level);
    }

}
