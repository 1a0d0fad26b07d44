/*
 * Encodes 16-bit PCM samples to AMR through a native encoder, one 160-sample frame at a time,
 * joining the encoded frames into a single byte array. getAmrHeaderAsBytes supplies the file
 * header bytes to place before them.
 */
package com.bellevio.utils;

import com.bellevio.amrencoder.SWIGTYPE_p_void;
import com.bellevio.amrencoder.amr_encoder;

import org.apache.http.util.ByteArrayBuffer;

public class CodecUtils {
  public final static boolean BYTE_SWAP_REQUIRED_TRUE = true;
  public final static boolean BYTE_SWAP_REQUIRED_FALSE = false;
  
  public final static int AMR_4_75KBPS = 475;
  public final static int AMR_12_20KBPS = 122;
  
  static private final int shortsToProcessEachTime = 160;
  
  public static byte[] getAmrHeaderAsBytes() {
    return "#!AMR\n".getBytes();
  }
    
  public static byte[] convertRawToAmr(SWIGTYPE_p_void amr, int amr_mode, short[] rawBufferInShorts, boolean byteSwapRequired, float audioGain) {
    int bufferLength = rawBufferInShorts.length;

    short[] tmpShort = new short[shortsToProcessEachTime];
    byte[] tmpEncodedBytes = new byte[200];

    int byteSwapRequiredAsInt = 0;
    
    if (byteSwapRequired) {
      byteSwapRequiredAsInt = 1;
    }

    // The gain is set on the encoder once, before any frame is encoded, rather than passed with
    // each frame.
    amr_encoder.setGain(audioGain);
    // This is only the starting capacity; the buffer grows if the encoded output exceeds it.
    ByteArrayBuffer mByteBuffer = new ByteArrayBuffer(bufferLength*2);

    int nEncoded = 0;
    // The input length must be a multiple of 160, otherwise the last arraycopy runs past the end
    // of the array and throws. For example, a 1600-short recorder block gives ten frames.
    for (int i=0; i<bufferLength; i=i+shortsToProcessEachTime) {
       System.arraycopy(rawBufferInShorts, i, tmpShort, 0, shortsToProcessEachTime);
       nEncoded = amr_encoder.encodeToAMR(amr, amr_mode, tmpShort, tmpEncodedBytes, byteSwapRequiredAsInt);
       mByteBuffer.append(tmpEncodedBytes, 0, nEncoded);
    }

    return mByteBuffer.toByteArray();
  }
}
