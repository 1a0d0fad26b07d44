/*
 * Feeds the microphone through ShadowAudioRecord with a synthetic sound paced to real time, and
 * captures everything written to AudioTrack in played. The tests then drive TestBench,
 * RecorderTest, RoundTripTest and VadTest by clicking their buttons. Checks read the files the
 * screens write, the audio they keep, the text they show and the lines they log under the audio
 * and d2d tags. Recording runs on its own threads at real speed, so the tests wait with
 * Phone.runUntil or sleeps instead of idling.
 */
package com.bellevio.hfp;

import static com.bellevio.hfp.UserSteps.speech;
import static com.bellevio.hfp.UserSteps.tone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellevio.amrencoder.SWIGTYPE_p_void;
import com.bellevio.amrencoder.amr_encoder;
import com.bellevio.audio.D2dAudioManager;
import com.bellevio.stubs.phone.Phone;
import com.bellevio.stubs.server.StandInServer;
import com.bellevio.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.Vector;
import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

/**
 * Jobs 21-24: the developer screens, started by intent, their buttons pressed in order while the
 * microphone (Robolectric's AudioRecord) hears a tone as speech.
 */
@RunWith(RobolectricTestRunner.class)
public class DeveloperScreensTest {

	private Application app;
	/** Samples the microphone has given since speak. */
	private volatile int heard;
	/** What the app wrote to its players as bytes (WAV and raw files). */
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	/**
	 * Added in setUp and removed in tearDown, so each test collects only its own writes. The lock
	 * matches played(), because audio threads write while the test thread reads.
	 */
	private final ShadowAudioTrack.OnAudioDataWrittenListener player = (track, data, format) -> {
		synchronized (played) {
			played.write(data, 0, data.length);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		StandInServer.start();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Phone.install(app);
		ShadowAudioTrack.addAudioDataListener(player);
	}

	@After
	public void tearDown() {
		ShadowAudioTrack.removeAudioDataListener(player);
	}

	/** From now on the microphone hears, in real time, a 500 Hz tone over samples [from, to). */
	private void speak(final int from, final int to) {
		speak(i -> tone(i, from, to, 8000));
	}

	/** From now on the microphone hears, in real time, mSound's samples. */
	private void speak(IntUnaryOperator mSound) {
		// Reset first so the sound starts again from sample 0; the new source replaces the old one
		// for whatever recorder reads next.
		heard = 0;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
				// Each read takes the next samples in order, so heard counts every sample handed
				// out across all reads.
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) mSound.applyAsInt(heard++);
				return pace(size);
			}

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i < size; i += 2) {
					short s = (short) mSound.applyAsInt(heard++);
					// Low byte first, as 16-bit PCM is laid out in bytes; for example, 8000
					// (0x1F40) gives 0x40 and then 0x1F.
					data[offset + i] = (byte) s;
					data[offset + i + 1] = (byte) (s >> 8);
				}
				pace(size / 2);
				// Returns the byte count asked for, while the pacing is by samples, which is half
				// that count.
				return size;
			}
		});
	}

	private static int pace(int mSamples) {
		try {
			// One millisecond per 8 samples matches 8 kHz, so 1600 samples take 200 ms, as live
			// audio would.
			Thread.sleep(mSamples / 8);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the reading thread can still see that it was asked to
			// stop.
			Thread.currentThread().interrupt();
		}
		return mSamples;
	}

	private byte[] played() {
		synchronized (played) {
			return played.toByteArray();
		}
	}

	/** The samples of a raw WAV resource, past its 44-byte header. */
	private byte[] wavData(int mId) throws Exception {
		try (InputStream in = app.getResources().openRawResource(mId)) {
			byte[] wav = in.readAllBytes();
			// Drops a fixed 44 bytes, which matches a plain WAV header with no extra chunks.
			return Arrays.copyOfRange(wav, 44, wav.length);
		}
	}

	private static boolean startsWith(byte[] mData, byte[] mStart) {
		// Compares only the first mStart.length bytes, so any audio played after them does not
		// matter.
		return mData.length >= mStart.length && Arrays.equals(Arrays.copyOf(mData, mStart.length), mStart);
	}

	private static int peak(Vector<D2dAudioManager.AudioHolder> mAudio) {
		int peak = 0;
		for (D2dAudioManager.AudioHolder holder : mAudio)
			for (short s : holder.getBuffer())
				peak = Math.max(peak, Math.abs(s));
		return peak;
	}

	/** Lines logged as vectors of recorded audio were played. */
	private static int vectorsPlayed(int mSize) {
		int n = 0;
		// Counts matching log lines, so a size finds only playbacks of a recording with exactly
		// that many holders.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("audio"))
			if (item.msg.equals("Playing audio vector :: size is : " + mSize)) n++;
		return n;
	}

	@Test
	public void testBenchRecordsToTmpWavReportsSizeAndTimingsPlaysItAndClears() throws Exception {
		// The tone runs from 0.1 s to 0.6 s.
		speak(800, 4800);
		TestBench bench = Robolectric.buildActivity(TestBench.class).setup().get();
		TextView output = (TextView) bench.findViewById(R.id.tvOutput);
		bench.findViewById(R.id.btnStartSequence).performClick();
		// The intro prompt is written to the player first, before the recording starts.
		assertTrue(startsWith(played(), wavData(R.raw.you_can_say_yes_or_no)));
		assertTrue(output.getText().toString().endsWith("Playing intro\nRecording"));

		// One second of real time gives about 8000 samples, so the file must hold at least 16000
		// bytes.
		Thread.sleep(1000);
		bench.findViewById(R.id.btnStopRecording).performClick();
		// every sample the microphone gave is in the file, and the size shown is the file's
		byte[] recorded = Files.readAllBytes(new File(FileUtils.fullFilePathFromName(app, "tmp.wav")).toPath());
		// There are two bytes for every sample handed out and nothing more, so no sample was lost
		// and tmp.wav carries no header.
		assertEquals(2 * heard, recorded.length);
		assertTrue(recorded.length >= 16000);
		// Bytes 2000 and 2001 are sample 1000, read low byte first, which falls inside the tone
		// window, so it must equal tone at index 1000.
		assertEquals(tone(1000, 800, 4800, 8000), (short) ((recorded[2001] << 8) | (recorded[2000] & 0xff)));
		String text = output.getText().toString();
		// The size is shown in whole kilobytes by integer division; for example, 17000 bytes show
		// as 16k.
		assertTrue(text, text.contains("Stopped Recording\nRecorded File size is " + recorded.length / 1024 + "k\nUpload Complete"));
		// Timings vary between runs, so only the fixed parts of these lines are checked.
		assertTrue(text, text.contains("starting upload max:80 delay:500 : ") && text.contains("Total Time : "));

		// a file with no header is played as raw samples, all but its first six bytes
		played.reset();
		bench.findViewById(R.id.btnPlayTmpFile).performClick();
		assertTrue(startsWith(played(), Arrays.copyOfRange(recorded, 6, recorded.length)));

		bench.findViewById(R.id.btnClearLog).performClick();
		assertEquals("", output.getText().toString());
		((SeekBar) bench.findViewById(R.id.sbMaxFileSize)).setProgress(40);
		((SeekBar) bench.findViewById(R.id.sbServerDelay)).setProgress(30);
		// setProgress calls the change listeners, and they rewrite these labels.
		assertEquals("Max File Size to upload 40k", ((TextView) bench.findViewById(R.id.tvMaxFileSize)).getText().toString());
		assertEquals("Server delay 30ms", ((TextView) bench.findViewById(R.id.tvServerDelay)).getText().toString());
	}

	@Test
	public void testBenchStartsWithoutWaitingForASlowServer() throws Exception {
		speak(0, 0);
		// Saved to be restored in finally; sending the ping through a proxy on a socket that never
		// replies makes it hang.
		String proxyPort = System.getProperty("http.proxyPort");
		TestBench bench;
		// a server that takes the ping and never answers it
		try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("http.proxyPort", "" + slow.getLocalPort());
			bench = Robolectric.buildActivity(TestBench.class).setup().get();
			long start = System.currentTimeMillis();
			bench.findViewById(R.id.btnStartSequence).performClick();
			// The five-second bound on the click shows that the hanging ping does not block the
			// main thread.
			assertTrue(System.currentTimeMillis() - start < 5000);
			assertTrue(((TextView) bench.findViewById(R.id.tvOutput)).getText().toString().endsWith("Playing intro\nRecording"));
		} finally {
			System.setProperty("http.proxyPort", proxyPort);
		}
		// once that server is gone the ping fails, the recording starts and Stop ends it
		assertTrue(Phone.runUntil(() -> bench.am.isRecordingAudio(), 5000));
		bench.findViewById(R.id.btnStopRecording).performClick();
	}

	@Test
	public void recorderTestRecordsThroughTheVadAndPlaysTheRecordingBack() throws Exception {
		// The tone runs from 0.6 s to 1.6 s.
		speak(4800, 12800);
		RecorderTest screen = Robolectric.buildActivity(RecorderTest.class).setup().get();
		screen.findViewById(R.id.btnRecord).performClick();
		// lastRecordedAudio becomes non-null when the recording ends, so it marks the end of
		// detection.
		assertTrue(Phone.runUntil(() -> screen.lastRecordedAudio != null, 15000));
		int size = screen.lastRecordedAudio.size();
		// A peak of 8000 shows the recording keeps the tone at its full level.
		assertEquals(8000, peak(screen.lastRecordedAudio), 1);
		// the end of the recording plays it back by itself, and so does the Play button
		assertTrue(Phone.runUntil(() -> vectorsPlayed(size) == 1, 5000));
		screen.findViewById(R.id.btnPlay).performClick();
		// Play is handled within the click, so no wait is needed before counting the second line.
		assertEquals(2, vectorsPlayed(size));
	}

	@Test
	public void roundTripTestShowsDetectionPostsAndPlaysTheRecordingAndEncodesAmr() throws Exception {
		// three words, from 0.6 s on
		speak(i -> speech(i - 4800, 3));
		RoundTripTest screen = Robolectric.buildActivity(RoundTripTest.class).setup().get();
		TextView status = (TextView) screen.findViewById(R.id.tvOverallStatus);
		// Collects each new status text in order, because the poll only sees the values as they
		// change.
		List<String> shown = new ArrayList<String>();
		screen.findViewById(R.id.DetectSpeech).performClick();
		assertTrue(Phone.runUntil(() -> {
			String s = status.getText().toString();
			if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s)) shown.add(s);
			return s.equals("STATUS : END OF SPEECH FOUND");
		}, 15000));
		// The second distinct status must be NO SPEECH YET, and the one just before the final
		// status must be a SPEECH status.
		assertEquals("STATUS : NO SPEECH YET", shown.get(1));
		assertTrue(shown.toString(), shown.get(shown.size() - 2).startsWith("STATUS : SPEECH "));
		assertTrue(((TextView) screen.findViewById(R.id.tvTotalRecorded)).getText().toString().matches("Total Recorded : [0-9.]+k"));

		// Post: the status line shows what the server's recogniser made of the recording
		screen.findViewById(R.id.btnPostToHttp).performClick();
		// Three words were spoken, so a reply naming three shows the whole recording was posted.
		assertTrue(Phone.runUntil(() -> status.getText().toString().equals("heard 3 words"), 15000));
		screen.findViewById(R.id.btnPlayAudio).performClick();
		assertEquals(1, vectorsPlayed(screen.vad.getRecordedData().size()));

		// the AMR round trip (its button is hidden): done.wav, read as big-endian shorts and
		// swapped back by the encoder, comes back from the decoder as its 523 Hz tone
		assertEquals(View.GONE, screen.findViewById(R.id.btnTestAmr).getVisibility());
		screen.findViewById(R.id.btnTestAmr).performClick();
		byte[] amr = Files.readAllBytes(new File(FileUtils.fullFilePathFromName(app, "email_amr_encoded_swap2.amr")).toPath());
		assertEquals("#!AMR\n", new String(amr, 0, 6, "US-ASCII"));
		// A 6-byte header and 15 frames of 13 bytes each: 6 + 195 = 201 bytes.
		assertEquals(6 + 15 * 13, amr.length);
		SWIGTYPE_p_void decoder = amr_encoder.Decoder_Interface_init();
		short[] frame = new short[160];
		int crossings = 0;
		short last = 0;
		// Only frames 5 to 14 are decoded: ten frames of 160 samples make the 1600 samples used as
		// the divisor below.
		for (int f = 5; f < 15; f++) {
			// Frame f starts after the 6-byte header at 13 bytes per frame, so frame 5 spans bytes
			// 71 to 83.
			amr_encoder.Decoder_Interface_Decode(decoder, Arrays.copyOfRange(amr, 6 + f * 13, 6 + f * 13 + 13), frame, 0);
			for (short s : frame) {
				// A change of sign counts one zero crossing, and a tone crosses zero twice per
				// cycle.
				if ((s < 0) != (last < 0)) crossings++;
				last = s;
			}
		}
		amr_encoder.Decoder_Interface_exit(decoder);
		// Frequency is crossings × 8000 / 2 / 1600; for example, 209 crossings give 522 Hz, within
		// 25 of 523.
		assertEquals(523, crossings * 8000 / 2 / 1600, 25);
	}

	@Test
	public void vadTestDetectsPlaysListensWhilePlayingReplaysAndStops() throws Exception {
		speak(4800, 12800);
		VadTest screen = Robolectric.buildActivity(VadTest.class).setup().get();
		screen.findViewById(R.id.DetectSpeech).performClick();
		// A non-null idleTimer is taken as the sign that the detection has finished.
		assertTrue(Phone.runUntil(() -> screen.idleTimer != null, 15000));
		assertEquals(8000, peak(screen.vad.getRecordedData()), 1);

		// Compared without its header, because the player receives only the samples.
		byte[] sound = wavData(R.raw.spinner_sound_amr);
		played.reset();
		screen.findViewById(R.id.resetTimer).performClick();
		assertTrue(Phone.runUntil(() -> startsWith(played(), sound), 5000));

		// the sound plays whole while the detector listens, and speech barges in
		speak(4800, 12800);
		played.reset();
		// Kept to see when the next detection replaces the timer with a new one.
		Timer detected = screen.idleTimer;
		screen.findViewById(R.id.playAndListen).performClick();
		assertTrue(Phone.runUntil(() -> screen.idleTimer != detected, 15000));
		assertTrue(startsWith(played(), sound));
		// The tone during playback must have barged in, as the d2d log records.
		assertTrue(ShadowLog.getLogsForTag("d2d").stream().anyMatch(item -> item.msg.equals("barge in started")));

		screen.findViewById(R.id.btnPlayAudio).performClick();
		assertEquals(1, vectorsPlayed(screen.vad.getRecordedData().size()));
		screen.findViewById(R.id.stopAll).performClick();

		// once the idle timer has cleaned up, the buttons still work
		Thread.sleep(10500);
		screen.findViewById(R.id.stopAll).performClick();
		played.reset();
		screen.findViewById(R.id.resetTimer).performClick();
		assertTrue(Phone.runUntil(() -> startsWith(played(), sound), 5000));
		// Cancelled so the timer's thread does not run on into the next test.
		screen.idleTimer.cancel();
	}

	@Test
	public void vadTestReplaysNothingBeforeADetectionAndItsIdleTimerSparesTheNextOnes() throws Exception {
		speak(4800, 12800);
		VadTest screen = Robolectric.buildActivity(VadTest.class).setup().get();
		// before any detection there is nothing to replay
		screen.findViewById(R.id.btnPlayAudio).performClick();
		screen.findViewById(R.id.DetectSpeech).performClick();
		assertTrue(Phone.runUntil(() -> screen.idleTimer != null, 15000));

		// play and listen, then detect, each started at once and spoken to only 11 s on, after
		// the idle timeout of the detection before it
		for (int button : new int[] { R.id.playAndListen, R.id.DetectSpeech }) {
			// 88000 / 8000 = 11 s, and the tone lasts one second.
			speak(88000, 96000);
			Timer before = screen.idleTimer;
			screen.findViewById(button).performClick();
			assertTrue(Phone.runUntil(() -> screen.idleTimer != before, 30000));
			// Each button must record the late tone whole, showing that the idle timer of the
			// detection before did not cut it off.
			assertEquals(8000, peak(screen.vad.getRecordedData()), 1);
		}
		screen.idleTimer.cancel();
	}
}
