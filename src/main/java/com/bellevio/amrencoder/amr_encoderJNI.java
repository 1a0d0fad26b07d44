/*
 * Declares the native methods behind amr_encoder; decoder and encoder state travel as raw long
 * pointers, and the wrapper turns an init result of 0 into null.
 */
package com.bellevio.amrencoder;

class amr_encoderJNI {

  public static final native long Decoder_Interface_init();

  public static final native void Decoder_Interface_exit(long jarg1);

  public static final native void Decoder_Interface_Decode(long jarg1, byte[] jarg2, short[] jarg3, int jarg4);

  public static final native long Encoder_Interface_init(int jarg1);

  public static final native void Encoder_Interface_exit(long jarg1);

  public static final native int encodeToAMR(long jarg1, int jarg2, short[] jarg3, byte[] jarg4, int jarg5);

  public static final native void setGain(float jarg1);


}
