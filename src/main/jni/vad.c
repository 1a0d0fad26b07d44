/*
 * Native half of com.bellevio.VadLib.vadJNI: the voice activity detector for the 8 kHz 16-bit
 * blocks audio/Vad feeds it (1600 samples, 200 ms).
 *
 * Each 20 ms frame (160 samples) is measured after the gain as 20 log10 of its rms (full scale is
 * about 90 dB). A frame is active when it is above both a fixed minimum level and the noise floor
 * by a margin. A run of active frames starts speech, and for a short hangover after it any
 * active frame goes on with it, over the gaps between syllables and words. The noise floor drops
 * to any quieter frame at once and rises slowly, so steady noise stops counting after a while and
 * speech does not lift it.
 */
#include <jni.h>
#include <math.h>

#define FRAME_SAMPLES 160
#define FLOOR_RISE_DB 0.05f	/* per frame, 2.5 dB a second */
#define HANGOVER_FRAMES 10	/* 200 ms */

/*
 * Indexed by barge-in level: 0 low, 1 high. High listens while a prompt is playing, so it asks
 * for louder, longer speech further above the noise. 65 is Constants.DEFAULT_INTENSITY_THRESHOLD.
 * The sensitivity gain (1.0 to 5.0) lowers the minimum level by up to 14 dB.
 */
static const float minLevelDb[2] = { 55.0f, 65.0f };
static const float marginDb[2] = { 12.0f, 18.0f };
static const int onsetFrames[2] = { 3, 5 };

static float gain = 1.0f;
static int bargeInLevel = 0;

static int haveNoiseFloor = 0;
static float noiseFloorDb = 0;
static int activeRun = 0;
static int hangover = 0;

static short scale(short s, float g)
{
	float v = s * g;

	if (v > 32767.0f)
		return 32767;
	if (v < -32768.0f)
		return -32768;
	return (short) v;
}

/* returns 1 when the frame counts as speech */
static int analyseFrame(const jshort *samples, int n, int reverseByteOrder)
{
	double sum = 0;
	float db;
	int active, i;

	for (i = 0; i < n; i++) {
		short s = samples[i];
		if (reverseByteOrder)
			s = (short) (((s & 0xff) << 8) | ((s >> 8) & 0xff));
		s = scale(s, gain);
		sum += (double) s * s;
	}
	db = (float) (10.0 * log10(sum / n + 1.0));

	if (!haveNoiseFloor) {
		noiseFloorDb = db;
		haveNoiseFloor = 1;
	}
	active = db > minLevelDb[bargeInLevel] && db > noiseFloorDb + marginDb[bargeInLevel];

	if (db < noiseFloorDb + FLOOR_RISE_DB)
		noiseFloorDb = db;
	else
		noiseFloorDb += FLOOR_RISE_DB;

	if (active)
		activeRun++;
	else
		activeRun = 0;

	/* within the hangover an active frame goes on with the speech without a new run */
	if (active && (activeRun >= onsetFrames[bargeInLevel] || hangover > 0)) {
		hangover = HANGOVER_FRAMES;
		return 1;
	}
	if (hangover > 0)
		hangover--;
	return 0;
}

JNIEXPORT void JNICALL Java_com_bellevio_VadLib_vadJNI_vadReset(JNIEnv *env, jclass cls)
{
	haveNoiseFloor = 0;
	noiseFloorDb = 0;
	activeRun = 0;
	hangover = 0;
}

JNIEXPORT void JNICALL Java_com_bellevio_VadLib_vadJNI_setGain(JNIEnv *env, jclass cls, jfloat gainToApply)
{
	gain = gainToApply;
}

JNIEXPORT void JNICALL Java_com_bellevio_VadLib_vadJNI_setBargeInLevel(JNIEnv *env, jclass cls, jint level)
{
	bargeInLevel = level > 0 ? 1 : 0;
}

/* returns 1 when the first fillPos samples hold speech; the array is left as it was */
JNIEXPORT jint JNICALL Java_com_bellevio_VadLib_vadJNI_analyseFrames(JNIEnv *env, jclass cls, jshortArray audio, jint fillPos, jint reverseByteOrder)
{
	jshort *samples;
	jint i, n;
	int speech = 0;

	if (audio == NULL)
		return 0;
	if (fillPos > (*env)->GetArrayLength(env, audio))
		fillPos = (*env)->GetArrayLength(env, audio);

	samples = (*env)->GetShortArrayElements(env, audio, NULL);
	if (samples == NULL)
		return 0;
	for (i = 0; i < fillPos; i += FRAME_SAMPLES) {
		n = fillPos - i < FRAME_SAMPLES ? fillPos - i : FRAME_SAMPLES;
		speech |= analyseFrame(samples + i, n, reverseByteOrder);
	}
	(*env)->ReleaseShortArrayElements(env, audio, samples, JNI_ABORT);

	return speech;
}

JNIEXPORT void JNICALL Java_com_bellevio_VadLib_vadJNI_applyGainToBuffer(JNIEnv *env, jclass cls, jshortArray audio, jint fillPos, jfloat gainToApply)
{
	jshort *samples;
	jint i;

	if (audio == NULL)
		return;
	if (fillPos > (*env)->GetArrayLength(env, audio))
		fillPos = (*env)->GetArrayLength(env, audio);

	samples = (*env)->GetShortArrayElements(env, audio, NULL);
	if (samples == NULL)
		return;
	for (i = 0; i < fillPos; i++)
		samples[i] = scale(samples[i], gainToApply);
	(*env)->ReleaseShortArrayElements(env, audio, samples, 0);
}
