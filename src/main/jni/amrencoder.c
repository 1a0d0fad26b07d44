/*
 * Native half of com.bellevio.amrencoder.amr_encoderJNI: AMR narrowband (8 kHz, 160 samples a
 * frame) through the opencore-amrnb library. Encoder and decoder states cross to Java as jlong
 * addresses; a 0 handle does nothing.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>

#define FRAME_SAMPLES 160
#define MAX_FRAME_BYTES 32	/* MR122: header byte and 31 bytes of speech bits */

static float gain = 1.0f;

static short applyGain(short s)
{
	float v = s * gain;

	if (v > 32767.0f)
		return 32767;
	if (v < -32768.0f)
		return -32768;
	return (short) v;
}

/* the callers give the bit rate times 100 (475 for 4.75 kbps); CodecUtils.AMR_12_20KBPS is 122 */
static int modeFromRate(int rate)
{
	switch (rate) {
	case 475: return MR475;
	case 515: return MR515;
	case 590: return MR59;
	case 670: return MR67;
	case 740: return MR74;
	case 795: return MR795;
	case 1020: return MR102;
	case 122:
	case 1220: return MR122;
	}
	return -1;
}

JNIEXPORT jlong JNICALL Java_com_bellevio_amrencoder_amr_1encoderJNI_Decoder_1Interface_1init(JNIEnv *env, jclass cls)
{
	return (jlong) (intptr_t) Decoder_Interface_init();
}

JNIEXPORT void JNICALL Java_com_bellevio_amrencoder_amr_1encoderJNI_Decoder_1Interface_1exit(JNIEnv *env, jclass cls, jlong state)
{
	if (state != 0)
		Decoder_Interface_exit((void *) (intptr_t) state);
}

/* inputFrame starts with the frame's header byte; 160 samples are written to output */
JNIEXPORT void JNICALL Java_com_bellevio_amrencoder_amr_1encoderJNI_Decoder_1Interface_1Decode(JNIEnv *env, jclass cls, jlong state, jbyteArray inputFrame, jshortArray output, jint bfi)
{
	unsigned char in[MAX_FRAME_BYTES];
	short out[FRAME_SAMPLES];
	jsize n;

	if (state == 0 || inputFrame == NULL || output == NULL)
		return;

	n = (*env)->GetArrayLength(env, inputFrame);
	if (n > MAX_FRAME_BYTES)
		n = MAX_FRAME_BYTES;
	memset(in, 0, sizeof(in));
	(*env)->GetByteArrayRegion(env, inputFrame, 0, n, (jbyte *) in);

	Decoder_Interface_Decode((void *) (intptr_t) state, in, out, bfi);
	(*env)->SetShortArrayRegion(env, output, 0, FRAME_SAMPLES, out);
}

JNIEXPORT jlong JNICALL Java_com_bellevio_amrencoder_amr_1encoderJNI_Encoder_1Interface_1init(JNIEnv *env, jclass cls, jint dtx)
{
	return (jlong) (intptr_t) Encoder_Interface_init(dtx);
}

JNIEXPORT void JNICALL Java_com_bellevio_amrencoder_amr_1encoderJNI_Encoder_1Interface_1exit(JNIEnv *env, jclass cls, jlong state)
{
	if (state != 0)
		Encoder_Interface_exit((void *) (intptr_t) state);
}

/*
 * Encodes one frame of 160 samples, after the gain, into amrFramed and returns the number of
 * bytes written, header byte included. byteSwap 1 swaps the bytes of each sample first (for
 * samples read big-endian). 0 for a 0 handle or an unknown rate.
 */
JNIEXPORT jint JNICALL Java_com_bellevio_amrencoder_amr_1encoderJNI_encodeToAMR(JNIEnv *env, jclass cls, jlong state, jint rate, jshortArray speech, jbyteArray amrFramed, jint byteSwap)
{
	short in[FRAME_SAMPLES];
	unsigned char out[MAX_FRAME_BYTES * 2];
	int mode = modeFromRate(rate);
	int i, n;

	if (state == 0 || mode < 0 || speech == NULL || amrFramed == NULL)
		return 0;

	(*env)->GetShortArrayRegion(env, speech, 0, FRAME_SAMPLES, in);
	if ((*env)->ExceptionCheck(env))
		return 0;

	for (i = 0; i < FRAME_SAMPLES; i++) {
		if (byteSwap)
			in[i] = (short) (((in[i] & 0xff) << 8) | ((in[i] >> 8) & 0xff));
		in[i] = applyGain(in[i]);
	}

	n = Encoder_Interface_Encode((void *) (intptr_t) state, (enum Mode) mode, in, out, 0);
	if (n <= 0)
		return 0;

	(*env)->SetByteArrayRegion(env, amrFramed, 0, n, (jbyte *) out);
	if ((*env)->ExceptionCheck(env))
		return 0;
	return n;
}

JNIEXPORT void JNICALL Java_com_bellevio_amrencoder_amr_1encoderJNI_setGain(JNIEnv *env, jclass cls, jfloat g)
{
	gain = g;
}
