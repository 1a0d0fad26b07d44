/*
 * Wraps native decoder and encoder state pointers in SWIGTYPE_p_void objects and unwraps them
 * again on every call into amr_encoderJNI. Each init call returns a handle that Decode,
 * encodeToAMR or the matching exit call takes back as its state argument, while setGain takes no
 * handle.
 */
package com.bellevio.amrencoder;

public class amr_encoder {
  public static SWIGTYPE_p_void Decoder_Interface_init() {
    long cPtr = amr_encoderJNI.Decoder_Interface_init();
    // A native result of 0 becomes null, so callers must null-check the handle before passing it
    // on.
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public static void Decoder_Interface_exit(SWIGTYPE_p_void state) {
    // A null state reaches the native exit call as pointer 0.
    amr_encoderJNI.Decoder_Interface_exit(SWIGTYPE_p_void.getCPtr(state));
  }

  public static void Decoder_Interface_Decode(SWIGTYPE_p_void state, byte[] inputFrame, short[] output_bff, int bf) {
    amr_encoderJNI.Decoder_Interface_Decode(SWIGTYPE_p_void.getCPtr(state), inputFrame, output_bff, bf);
  }

  public static SWIGTYPE_p_void Encoder_Interface_init(int dtx) {
    long cPtr = amr_encoderJNI.Encoder_Interface_init(dtx);
    return (cPtr == 0) ? null : new SWIGTYPE_p_void(cPtr, false);
  }

  public static void Encoder_Interface_exit(SWIGTYPE_p_void state) {
    amr_encoderJNI.Encoder_Interface_exit(SWIGTYPE_p_void.getCPtr(state));
  }

  public static int encodeToAMR(SWIGTYPE_p_void amr, int mode, short[] speech_, byte[] amr_framed, int fillpos) {
    return amr_encoderJNI.encodeToAMR(SWIGTYPE_p_void.getCPtr(amr), mode, speech_, amr_framed, fillpos);
  }

  public static void setGain(float gain) {
    amr_encoderJNI.setGain(gain);
  }

}
