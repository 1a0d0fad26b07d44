package com.bellevio.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.bellevio.amrencoder.SWIGTYPE_p_void;
import com.bellevio.amrencoder.amr_encoder;
import com.bellevio.hfp.R;
import com.bellevio.hfp_message.Verb;
import com.bellevio.hfp_message.VerbList;
import com.bellevio.interfaces.D2dAudioInterface;
import com.bellevio.model.AudioFile;
import com.bellevio.model.D2dPreference;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Bluetooth;
import com.bellevio.utils.Constants;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

/**
 * Plays and records audio through either a bluetooth headset (SCO) or the device speaker.
 */
public class D2dAudioManager implements D2dAudioInterface
{


	/**
	 * Listener for Audio completed - this interface can be used to execute code when the audio
	 * playback actually finishes
	 */
	public interface AudioCompletedListener
	{
		public void onAudioCompleted();
	}

	// buffer parameters
	private static final int PAUSE_AFTER_AUDIO_ITEM_BT = 200; // used when pausing at the end of playing audio to allow
															  // other devices to catch up
	private static final int PAUSE_AFTER_AUDIO_ITEM_SPEAKER = 200; // used when pausing at the end of playing audio to
																   // allow other devices to catch up

	int audioManagerMode = -1;
	int iSampleRate = 8000;
	int iPlayerChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
	int iRecorderChannelConfig = AudioFormat.CHANNEL_IN_MONO;
	int iPCMAudioFormat = AudioFormat.ENCODING_PCM_16BIT;
	int iMode = AudioTrack.MODE_STREAM;
	Context context;
	AudioRecord recorder;
	AudioTrack player;
	int sourceBufferIndex = 0;
	int iPlayerMinBufferSize;
	InputStream playerInputStream;
	InputStream recorderInputStream;
	boolean bBluetoothRequired = true; // if the app wants to use bluetooth for sound or not
	boolean bCurrentlyPlayingAudio = false; // flag which indicates the audio is currently playing
	boolean bShouldBePlayingAudio = false; // flag which indicates the audio should be playing
	boolean bCurrentlyRecordingAudio = false; // flag which indicates the audio is currently recording
	boolean bShouldBeRecordingAudio = false; // flag which indicates the audio should be recording
	EasyHandler handler;
	AudioManager am;
	private boolean haveJustBeenListening;
	int iRecorderMinBufferSize = 8192;

	static
	{
		// Loads the native AMR code when the class is initialised, before any amr_encoder call.
		System.loadLibrary("amrencoder");
	}

	/**
	 * Instantiates a new audio manager.
	 * 
	 * @param mContext
	 *            the m context
	 */
	public D2dAudioManager(Context mContext, EasyHandler mHandler)
	{
		context = mContext;
		handler = mHandler;

		recorder = null;
		player = null;
		setHaveJustBeenListening(false);
		iPlayerMinBufferSize = AudioTrack.getMinBufferSize(iSampleRate, iPlayerChannelConfig, iPCMAudioFormat);
		Logger.d("+++++ in D2dAudioManager create");
		am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Must run before initAudioManager changes speakerphone and mode, so that the stored
		// values are the device's own settings for cleanUp to restore.
		storeDeviceAudioSettings();

		initAudioManager();
		initPlayer();
		initRecorder();
	}

	/**
	 * Creates the audio track if there is no usable one and applies the preferred volume.
	 */
	private void initPlayer()
	{
		requestAudioInit();

		// A track that failed to initialise is replaced. Tracks released after playback are set to
		// null, so every playback creates a new one.
		if (player == null || player.getState() != AudioTrack.STATE_INITIALIZED)
		{
			player = new AudioTrack(selectAppropriateStream(), iSampleRate, iPlayerChannelConfig, iPCMAudioFormat,
					iPlayerMinBufferSize, iMode);
			int iTimeOut = 200;
			// Polls at most four times (200 ms in 50 ms steps). If the track is still
			// uninitialised after that, the code carries on without setting the volume.
			while (iTimeOut > 0 && player.getState() != AudioTrack.STATE_INITIALIZED)
			{
				try
				{
					Thread.sleep(50l);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				iTimeOut -= 50;
				Logger.d("waiting for player to init");
			}
		}

		if (am != null)
		{
			if (player.getState() == AudioTrack.STATE_INITIALIZED)
			{
				setVolume(getPreferenceVolume());
			}
		}
	}

	/**
	 * Checks if is sco connected.
	 * 
	 * @return true if connected, false otherwise
	 */
	public boolean isScoConnected()
	{
		if (am == null)
			return false;

		// SCO counts as connected only when it is available off call.
		if (am.isBluetoothScoAvailableOffCall())
			return am.isBluetoothScoOn();
		
		return false;
	}

	/**
	 * Stops bluetooth SCO if it is on.
	 */
	public void disconnectSco()
	{
		Logger.d("requesting sco disconnection");

		if (am != null)
			if (am.isBluetoothScoAvailableOffCall())
				if (am.isBluetoothScoOn())
					am.stopBluetoothSco();
	}

	/**
	 * Starts bluetooth SCO if it is available and not already on.
	 */
	public void connectSco()
	{
		Logger.d("requesting sco connection");

		if (am.isBluetoothScoAvailableOffCall())
			if (!am.isBluetoothScoOn())
				am.startBluetoothSco();
	}

	/**
	 * Gets the max volume
	 * 
	 * @return the max volume
	 */
	public int getMaxVolume()
	{
		return am.getStreamMaxVolume(getCurrentAudioStream());
	}

	/**
	 * Sets the volume to a given volume between 0-100.
	 * 
	 * @param mVolumePercentage the value
	 */
	public void setVolume(int mVolumePercentage)
	{
		int mMax = getMaxVolume();
		// Integer arithmetic rounds down. For example, a maximum of 15 at 85 percent gives 15 * 85
		// / 100 = 12.
		int mVolume = mMax * mVolumePercentage / 100;

		Logger.d("setting volume to : " + mVolume + " : " + mMax);

		if (am != null)
		{
			int mStream = getCurrentAudioStream();

			// Percentages outside 0 to 100 give levels outside the stream range and are silently
			// ignored.
			if (mVolume >= 0 && mVolume <= am.getStreamMaxVolume(mStream))
				am.setStreamVolume(mStream, mVolume, 0);
		}
	}

	public int getPreferenceVolume()
	{
		// Defaults to 85 percent when the preference is unset.
		int mVolume = new D2dPreference(context).getIntPref("pref_key_user_whisper_volume", Constants.DEFAULT_VOLUME_SETTING);

		Logger.d("preference volume is " + mVolume);

		return mVolume;
	}

	/*
	 * selects the appropriate audio device either bluetooth or head speaker
	 */
	private int selectAppropriateStream()
	{
		int mSelectedStream;

		// A connected headset selects the voice-call stream, otherwise the music stream.
		// getCurrentAudioStream decides by SCO state instead.
		if (Bluetooth.isBluetoothHeadsetConnected(context))
		{
			mSelectedStream = AudioManager.STREAM_VOICE_CALL;
		}
		else
		{
			mSelectedStream = AudioManager.STREAM_MUSIC;
		}

		return mSelectedStream;
	}

	@Override
	/**
	 * Checks if is playing audio.
	 * 
	 * @return true, if is playing audio
	 */
	public boolean isPlayingAudio()
	{
		boolean bIsPlaying;
		synchronized (this)
		{
			bIsPlaying = bCurrentlyPlayingAudio;
		}
		return bIsPlaying;
	}

	@Override
	/**
	 * Plays audio file from disk
	 * 
	 * @param mFileName
	 *            the file name
	 */
	public void playAudioFile(String mFileName)
	{
		playAudioFile(mFileName, null);
	}

	/**
	 * Play an audio file from disk
	 * 
	 * @param mFileName
	 *            - the file name
	 * @param mAudioCompletedListener
	 *            - a listener to fire when audio completed
	 */
	public void playAudioFile(String mFileName, AudioCompletedListener mAudioCompletedListener)
	{
		try
		{
			playerInputStream = new FileInputStream(mFileName);
			AudioFile.touchByFileName(context, mFileName);
			playInputStream(playerInputStream);
		} catch (FileNotFoundException e)
		{
			Logger.e("Error opening file in sound player", e);
			e.printStackTrace();
		}

		// Playback is synchronous, so this fires after the audio ends. It also fires when the file
		// could not be opened.
		if (mAudioCompletedListener != null)
			mAudioCompletedListener.onAudioCompleted();

	}

	/**
	 * Plays audio file from within the APK
	 * 
	 * @param mFileId
	 *            the raw resource id
	 */
	@Override
	public void playAudioFile(int mFileId)
	{
		playAudioFile(mFileId, null);
	}

	/**
	 * Plays audio file from within the APK
	 * 
	 * @param mFileId
	 *            the raw resource id
	 */
	public void playAudioFile(int mFileId, AudioCompletedListener mAudioCompletedListener)
	{
		playerInputStream = context.getResources().openRawResource(mFileId);
		playInputStream(playerInputStream);

		if (mAudioCompletedListener != null)
			mAudioCompletedListener.onAudioCompleted();
	}

	/**
	 * Takes an audio URL or 'token', resolves the full path and attempts to play
	 * the audio
	 * 
	 * @param strAudioTokenOrUrl
	 *            - either a string or a url
	 */
	@Override
	public void playAudioUrlOrToken(String strAudioTokenOrUrl)
	{
		playAudioUrlOrToken(strAudioTokenOrUrl, null);
	}

	public void playAudioUrlOrToken(String audioTokenOrUrl, AudioCompletedListener mAudioCompletedListener,
			int extraFramesOfSilence)
	{
		for (int i = 0; i < extraFramesOfSilence; i++)
			playAudioFile(R.raw.silence_100);

		playAudioUrlOrToken(audioTokenOrUrl, mAudioCompletedListener);
	}

	public void playAudioUrlOrToken(String audioTokenOrUrl, AudioCompletedListener mAudioCompletedListener)
	{
		if (audioTokenOrUrl == null || audioTokenOrUrl.length() <= 0)
		{
			Logger.e("D2DdAudioManager was passed a bad audio token or url");
		}
		else
		{
			// Strings containing "http" are not played here, but the listener still fires.
			if (!audioTokenOrUrl.contains("http"))
				playAudioToken(audioTokenOrUrl);
		}

		if (mAudioCompletedListener != null)
			mAudioCompletedListener.onAudioCompleted();
	}

	/**
	 * Play an audio token by resolving the full path and playing the file audio. If the file isn't cached on the
	 * device then attempt to cache it first
	 * 
	 * @param mTokenOrUrl
	 */
	private void playAudioToken(String mTokenOrUrl)
	{
		// The raised priority stays on the calling thread after this returns.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		initPlayer();

		// make sure the file is cached and play the audio
		String mToken = FileUtils.getAudioFileTokenFromUrl(mTokenOrUrl);
		String mFileName = FileUtils.getAudioFullPath(context, mToken);
		if (FileUtils.cacheAudioFileByUrlOrToken(context, handler, mToken))
		{
			playAudioFile(mFileName);
		}
		else
		{
			Logger.e("file " + mFileName + " doesn't exist and download failed");
		}
	}

	/**
	 * Takes a vector of audio holder representing blocks of audio and plays them using the audiotrack.
	 */
	public void playAudioVector(Vector<AudioHolder> mAudioVector)
	{
		initPlayer();
		Logger.audio("Playing audio vector :: size is : " + mAudioVector.size());
		bCurrentlyPlayingAudio = true;
		setShouldBePlayingAudio(true);
		try
		{
			player.play();

			for (Iterator<AudioHolder> iterator = mAudioVector.iterator(); iterator.hasNext()
					&& shouldBePlayingAudio();)
			{
				AudioHolder mAudioHolder = iterator.next();

				short[] tmpBuffer = mAudioHolder.getBuffer();
				Logger.audio("playing audioholder with index : " + mAudioHolder.getSourceIndex());
				player.write(tmpBuffer, 0, tmpBuffer.length);
				player.flush();
			}

			player.stop();
		} catch (Exception e)
		{
			Logger.e("Exception when attempting to play from audio vector", e);
			e.printStackTrace();
		}

		// Outside the try, so the track is released even after an exception. The next playback
		// then creates a new one. Another playback on this manager (a completion beep, say) may
		// have released it already.
		if (player != null)
			player.release();
		player = null;
		bCurrentlyPlayingAudio = false;
	}

	/**
	 * Takes an input stream and inspects the file for it's type then plays it
	 * 
	 * @param mInputStream
	 *            of the file
	 */
	private void playInputStream(InputStream mInputStream)
	{
		setShouldBePlayingAudio(true);
		BufferedInputStream bIS = new BufferedInputStream(mInputStream);
		byte[] bTmpBuffer = new byte[44];

		try
		{
			// Six bytes is exactly the length of "#!AMR\n". The 44-byte buffer also has room for
			// the rest of a WAV header.
			int br = bIS.read(bTmpBuffer, 0, 6);
			if (br <= 0)
			{
				Logger.e("Couldn't read audio header exiting ");
			}
			else
			{
				String header = new String(bTmpBuffer);

				if (header.contains("#!AMR\n"))
				{
					playAmrInputStream(bIS);
				}
				else if (header.contains("RIFF"))
				{
					Logger.d("file is a wav ");
					// Skips the remaining 38 bytes of the 44-byte header (6 + 38), so only sample
					// data reaches the player.
					bIS.read(bTmpBuffer, 0, 38);
					playRawInputStream(bIS);
				}
				else
				{
					// Anything unrecognised is played as raw 16-bit mono PCM at 8000 Hz. Its first
					// six bytes have already been consumed as the header.
					Logger.d("file is not a wav sending direct to buffer");
					playRawInputStream(bIS);
				}
			}
			bIS.close();

		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void playAmrInputStream(BufferedInputStream bIS)
	{
		// Bytes that follow each one-byte AMR frame header, indexed by frame type. Entries 12 to
		// 15 are 0, so those frame types end playback through the size check below.
		int[] blockSize = new int[] { 12, 13, 15, 17, 19, 20, 26, 31, 5, 6, 5, 5, 0, 0, 0, 0 };

		initPlayer();
		bCurrentlyPlayingAudio = true;
		try
		{
			SWIGTYPE_p_void amr_decoder = amr_encoder.Decoder_Interface_init();
			player.play();
			byte[] bTmpBuffer = new byte[iPlayerMinBufferSize];
			short[] bOutput = new short[160];
			while (true)
			{
				if (!shouldBePlayingAudio())
				{
					Logger.audio("playAmrInputStream :: Should be playing flag is false so exiting");
					break;
				}

				// for each frame request the header
				if (bIS.read(bTmpBuffer, 0, 1) <= 0)
				{
					Logger.amr("read zero bytes - exiting");
					break;
				}

				// The frame type sits in bits 3 to 6 of the header byte, and the mask keeps the
				// index within the 16 table entries. For example, header 0x3C gives (0x3C >> 3) &
				// 0x0f = 7, so blockSize[7] = 31 bytes follow.
				int size = blockSize[(bTmpBuffer[0] >> 3) & 0x0f];

				// if the size is less than one (also covers negative numbers) then exit the loop
				if (size <= 0)
				{
					Logger.amr_error("size of next amr packet is less than 0");
					break;
				}

				Logger.amr("size of packet is " + size);

				// read the amr frame that follows the header byte
				int bytesRead = bIS.read(bTmpBuffer, 1, size);

				// if the bytes read are not == size then we are in a mess and exit
				if (bytesRead != size)
				{
					Logger.amr_error(" bytes read different from expected size : " + bytesRead + " : " + size);
					break;
				}

				// decode the amr block to an output buffer
				try
				{
					amr_encoder.Decoder_Interface_Decode(amr_decoder, bTmpBuffer, bOutput, 0);
				} catch (Exception e)
				{
					Logger.e("Exception while performing JNI AMR decode", e);
				}

				if (!shouldBePlayingAudio())
				{
					Logger.audio("playAmrInputStream :: Should be playing flag is false so exiting");
					break;
				}

				// Each decoded frame is 160 samples, which is 20 ms at 8000 Hz.
				player.write(bOutput, 0, 160);
				player.flush();
			}

			writeAudioPaddingToPlayer();

			// when the stream has finished playing stop release the audio player, flush and finish
			if (player != null)
			{
				// Pending audio is flushed only when playback was not stopped.
				if (shouldBePlayingAudio()) // will have been set to false if system was shut
											// down
					player.flush();
				player.stop();
				player.release();
				Logger.d("-------------------->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>player released");
			}

			Logger.audio("Finished playing AMR file");
			amr_encoder.Decoder_Interface_exit(amr_decoder);
		} catch (IOException e)
		{
			Logger.e("IO Exception when attempting to play from Amr buffer");
			e.printStackTrace();
		}
		catch(Exception e)
		{
			Logger.e("Exception while playing from AmrInputStream", e);
			e.printStackTrace();
		}

		// Always cleared, so the next initPlayer builds a new track.
		player = null;
		playerInputStream = null;
		bCurrentlyPlayingAudio = false;
	}

	private void playRawInputStream(BufferedInputStream bIS)
	{
		initPlayer();
		bCurrentlyPlayingAudio = true;
		try
		{
			player.play();
			byte[] bTmpBuffer = new byte[iPlayerMinBufferSize];
			int br = bIS.read(bTmpBuffer, 0, bTmpBuffer.length);
			while (br != -1 && shouldBePlayingAudio())
			{
				Logger.audio("writing bytes to player : " + br + " | " + iPlayerMinBufferSize);
				player.write(bTmpBuffer, 0, bTmpBuffer.length);
				player.flush();
				// A fresh zero-filled buffer each pass matters because the whole buffer is always
				// written. After a short final read, the tail beyond br is silence rather than
				// samples left over from the previous pass.
				bTmpBuffer = new byte[iPlayerMinBufferSize];
				br = bIS.read(bTmpBuffer, 0, bTmpBuffer.length);
			}

			writeAudioPaddingToPlayer();

			// when the stream has finished playing stop release the audio player, flush and finish
			if (player != null)
			{
				if (shouldBePlayingAudio()) // will have been set to false if system was shut
											// down
					player.flush();
				player.stop();
				player.release();
				Logger.d("-------------------->>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>player released");
			}
		} catch (IOException e)
		{
			Logger.e("IO Exception when attempting to play from buffer");
			e.printStackTrace();
		}
		catch (Exception e)
		{
			Logger.e("Exception while playing from RawInputStream", e);
			e.printStackTrace();
		}

		player = null;
		playerInputStream = null;
		bCurrentlyPlayingAudio = false;
	}

	private void writeAudioPaddingToPlayer()
	{
		if (am != null)
		{
			int iPauseAfterClip = am.isBluetoothScoOn() ? PAUSE_AFTER_AUDIO_ITEM_BT : PAUSE_AFTER_AUDIO_ITEM_SPEAKER;

			int iCounter = 0;
			// With both pauses at 200 ms this gives 200 / 20 = 10 writes of silence.
			int iCyclesRequired = iPauseAfterClip / 20; // each write of 160 samples is 20ms at 8kHz

			// A new short array is all zeros, so these writes are silence.
			short[] bOutput = new short[160];

			while (player != null && shouldBePlayingAudio() && iCounter < iCyclesRequired)
			{
				player.write(bOutput, 0, 160);
				player.flush();
				iCounter++;
			}
		}

	}

	@Override
	public void stopPlaying()
	{
		setShouldBePlayingAudio(false);
	}

	/**
	 * Creates the audio recorder if there is no initialised one, with a buffer size that is a multiple of the
	 * input block size
	 */
	public void initRecorder()
	{
		// check to make sure bluetooth is all good at this point
		requestAudioInit();

		// A released AudioRecord reports STATE_UNINITIALIZED, so a recorder released by the
		// recording loops is replaced here.
		if (recorder == null || recorder.getState() != AudioRecord.STATE_INITIALIZED)
		{
			// recorder has not been previously initialised so initialise here
			iRecorderMinBufferSize = AudioRecord.getMinBufferSize(iSampleRate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT) * 2;
			while (iRecorderMinBufferSize % inputBlockSize != 0)
				iRecorderMinBufferSize++;

			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, iSampleRate, iRecorderChannelConfig,
					iPCMAudioFormat, iRecorderMinBufferSize);
			int timeout = 200;
			try
			{
				while (timeout > 0 && recorder.getState() != AudioRecord.STATE_INITIALIZED)
				{
					Thread.sleep(50);
					timeout -= 50;
				}
			} catch (InterruptedException ie)
			{
			}

			if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
			{
				Logger.e("Audio reader failed to initialize");
				bCurrentlyRecordingAudio = false;
				return;
			}
		}
	}

	public void recordAudioToFile(String mFileName)
	{
		initRecorder();
		// stopRecording joins this thread, so the file is closed before the recorder is released
		recorderThread = Thread.currentThread();

		String mFullPath = FileUtils.fullFilePathFromName(context, mFileName);
		FileOutputStream fOS = null;
		try
		{
			fOS = new FileOutputStream(mFullPath);
			BufferedOutputStream bOS = new BufferedOutputStream(fOS);
			recordAudioToOutputStream(bOS);

		} catch (Exception ex)
		{
			Logger.e("Error opening file outputstream", ex);
			bCurrentlyRecordingAudio = false; // a recorder that cannot start leaves no recording
		} finally
		{
			try
			{
				if (fOS != null)
					fOS.close();
			} catch (IOException e)
			{
			}
		}
	}

	public void recordAudioToFile(String strFileName, int secsToRecordFor)
	{

	}

	public boolean isRecordingAudio()
	{
		return bCurrentlyRecordingAudio;
	}

	public void stopRecording()
	{
		// The listener receives the list here, and again from the recorder thread when it exits.
		if (inputListener != null)
			inputListener.setTotalRecordedAudio(recorderAudioHolder);

		synchronized (this)
		{
			bShouldBeRecordingAudio = false;
			bCurrentlyRecordingAudio = false; // ends the loop of a recording to file
		}

		try
		{
			// join returns only after the recorder thread has seen the cleared flag, which can
			// take up to one read plus one wait.
			if (recorderThread != null)
				recorderThread.join();
		} catch (InterruptedException e)
		{
		}

		synchronized (this)
		{
			if (recorder != null)
			{
				recorder.release();
				recorder = null;
			}
		}

		Logger.d("Recorder stop completed");
	}

	// interface for specifying that a listener for the reading events
	public static abstract class Listener
	{
		public static final int ERR_OK = 0;
		public static final int ERR_INIT_FAILED = 1;
		public static final int ERR_READ_FAILED = 2;

		// called when the read-thread has finished
		// returns a vector containing all the audio buffers from the recorder
		public abstract void setTotalRecordedAudio(Vector<AudioHolder> mRecordedAudio);

		// called for each buffer that is read
		public abstract void onReadComplete(short[] buffer, int sourceIndex);

		// called when there was an error
		public abstract void onReadError(int error);
	}

	private Thread recorderThread = null;

	/**
	 * 1600 samples, which is 200 ms at 8000 Hz.
	 */
	private int inputBlockSize = Constants.RECORDER_INPUT_BLOCK_SIZE_IN_SHORTS;
	private short[][] inputBuffer = null;
	private int inputBufferWhich = 0, inputBufferIndex = 0;
	private Listener inputListener = null;
	private long sleepTime = 0;
	Vector<AudioHolder> recorderAudioHolder = null;

	public void startAudioRecord(Listener listener)
	{
		bShouldBeRecordingAudio = true;
		Logger.d("starting recording to VAD");
		recorderAudioHolder = new Vector<AudioHolder>();
		// set the listener for read-complete events
		inputListener = listener;
		sourceBufferIndex = 0;

		synchronized (this)
		{
			initRecorder();

			recorderAudioHolder.removeAllElements();

			// how long to wait after each block is read (milliseconds), 90% of a block's duration
			sleepTime = (long) ((1000.0f / ((float) iSampleRate / (float) inputBlockSize)) * 0.9);
			Logger.d("sleep time " + sleepTime);

			// allocate a set of buffers for reading
			int DOUBLE_BUFFER_SIZE = 2;
			inputBuffer = new short[DOUBLE_BUFFER_SIZE][inputBlockSize];
			inputBufferWhich = 0;
			inputBufferIndex = 0;
			bCurrentlyRecordingAudio = true;

			recorderThread = new Thread(new Runnable()
			{
				public void run()
				{
					recorderVadRun();
				}
			}, "Audio Recorder");
			recorderThread.start();
		}

	}

	/*
	 * Records speech and pushes it to the voice activity detection
	 */
	private void recorderVadRun()
	{
		// A recorder that failed to initialise (the microphone is busy, say) cannot start.
		if (recorder.getState() != AudioRecord.STATE_INITIALIZED)
		{
			Logger.e("Audio recorder is not initialised");
			bCurrentlyRecordingAudio = false;
			readError(Listener.ERR_INIT_FAILED);
			return;
		}

		// record normal audio
		recorder.startRecording();

		try
		{
			while (bShouldBeRecordingAudio)
			{
				long stime = System.currentTimeMillis();

				if (!bShouldBeRecordingAudio)
					break;

				int readSize = inputBlockSize;
				// Limits the read to the space left in the current block, so a read never runs
				// past the end of the buffer.
				if (readSize > (inputBlockSize - inputBufferIndex))
					readSize = inputBlockSize - inputBufferIndex;

				short[] buffer = inputBuffer[inputBufferWhich];
				int index = inputBufferIndex;
				synchronized (buffer)
				{
					int nread = recorder.read(buffer, index, readSize);
					boolean done = false;

					// Checked after the read, so a block being read when stopRecording clears the
					// flag is dropped without being passed on.
					if (bShouldBeRecordingAudio == false)
						break;

					if (nread < 0)
					{
						Logger.e("Audio read failed: error " + nread);
						readError(Listener.ERR_READ_FAILED);
						bCurrentlyRecordingAudio = false;
						break;
					}
					else
					{
						int l = inputBufferIndex + nread;
						if (l >= inputBlockSize)
						{
							// switch buffers when one is filled
							inputBufferWhich = (inputBufferWhich + 1) % 2;
							inputBufferIndex = 0;
							done = true;
						}
						else
						{
							inputBufferIndex = l;
						}
					}

					// if a buffer was filled, process it in the read-complete handler
					if (done)
					{

						// The two buffers are refilled in turn, so each AudioHolder keeps its own
						// copy of the data.
						short[] cpyBuffer = new short[buffer.length];
						System.arraycopy(buffer, 0, cpyBuffer, 0, buffer.length);
						AudioHolder ah = new AudioHolder(cpyBuffer, sourceBufferIndex);
						recorderAudioHolder.add(ah);

						readDone(ah);
						// sleep until the next block is ready
						long etime = System.currentTimeMillis();
						long sleep = sleepTime - (etime - stime);
						// At least 5 ms is always waited, even when processing took longer than
						// sleepTime.
						if (sleep < 5)
							sleep = 5;
						try
						{
							// wait releases the buffer's monitor while pausing. Interruption only
							// logs, and recording carries on.
							buffer.wait(sleep);
						} catch (InterruptedException ie)
						{
							Logger.e("wait was interrupted");
						}
					}
				}
			}

			Logger.e("setting the total recorded audio");
			if (inputListener != null)
			{
				inputListener.setTotalRecordedAudio(recorderAudioHolder);
			}

			if (recorder != null)
			{
				try
				{
					recorder.stop();
				} catch (Exception ee)
				{
				}
				try
				{
					recorder.release();
				} catch (Exception ee)
				{
				}
				bCurrentlyRecordingAudio = false;
			}

		} catch (Exception e)
		{
			Log.e("d2d", "error :: io error when recording.");
			e.printStackTrace();

			bCurrentlyRecordingAudio = false;
			recorder.stop();
			recorder.release();
		}

		bCurrentlyRecordingAudio = false;
		Logger.audio("Recorder thread exiting");
	}

	public void flagBufferAsContainsNoSpeech(int mBufferIndex, boolean actuallyDelete)
	{
		if (actuallyDelete)
		{
			AudioHolder tmpHolderrecorder = recorderAudioHolder.get(0);

			// Removes holders from the front while their source index is below mBufferIndex - 1.
			// For example, mBufferIndex 5 removes indices 0 to 3 and keeps 4 onwards.
			while (tmpHolderrecorder.getSourceIndex() < mBufferIndex - 1)
			{
				Logger.audio("actually deleteing an audio buffer");
				recorderAudioHolder.remove(0);
				tmpHolderrecorder = recorderAudioHolder.get(0);
			}
		}
		else
		{
			AudioHolder tmpHolderrecorder = recorderAudioHolder.get(mBufferIndex);
			if (tmpHolderrecorder != null)
				tmpHolderrecorder.setContainsSpeech(false);
		}
	}

	// Called when the current buffer has been read.
	private void readDone(AudioHolder mAudioHolder)
	{
		sourceBufferIndex++;
		inputListener.onReadComplete(mAudioHolder.getBuffer(), mAudioHolder.getSourceIndex());
	}

	// Called when an error has occured while reading.
	private void readError(int code)
	{
		inputListener.onReadError(code);
	}

	/*
	 * Records speech to file.
	 */
	private void recordAudioToOutputStream(BufferedOutputStream mOutputStream)
	{
		Logger.d("writing to file while recording");
		int iCounter = 0;
		bCurrentlyRecordingAudio = true;
		recorder.startRecording();
		long lStartTime = new Date().getTime();

		// set the max length of audio to record
		long lMaxTimeout = Constants.MAX_RECORD_TIMEOUT;

		byte tmpBuffer[] = new byte[iRecorderMinBufferSize];
		try
		{
			// The loop ends when bCurrentlyRecordingAudio is cleared or after
			// Constants.MAX_RECORD_TIMEOUT milliseconds. Only the bytes read are written on each pass.
			while (bCurrentlyRecordingAudio)
			{
				int nread = recorder.read(tmpBuffer, 0, tmpBuffer.length);
				if (nread > 0)
					mOutputStream.write(tmpBuffer, 0, nread);
				iCounter++;

				long lTimeNow = new Date().getTime();
				if ((lTimeNow - lStartTime) > lMaxTimeout)
					break;

			}

			// The recorder is released here, so the next recording creates a new one through
			// initRecorder.
			recorder.stop();
			recorder.release();
			mOutputStream.flush();
			mOutputStream.close();
		} catch (IOException e)
		{
			Log.e("d2d", "error :: io error when recording");
			e.printStackTrace();
		}
	}

	/**
	 * initialise the audio manager for either bluetooth sco or using the phone / device's sound
	 */
	private void initAudioManager()
	{
		// switch to in-call mode and back to normal
		setAudioManagerMode(AudioManager.MODE_IN_CALL);
		// Ends in MODE_NORMAL. audioManagerMode holds the last mode that was set.
		setAudioManagerMode(AudioManager.MODE_NORMAL);

		selectAppropriateStream();

		if (am.isBluetoothScoAvailableOffCall() && Bluetooth.isBluetoothHeadsetConnected(context))
		{
			Logger.d("we want to play to bluetooth and it should be possible so starting bluetooth sco");

			am.setSpeakerphoneOn(false);
			requestAudioInit();
		}
		else
		{
			Logger.w("bluetooth not available so setting up to play/record through speaker");
			am.setSpeakerphoneOn(true);
		}
	}

	/**
	 * Starts bluetooth SCO when a headset is connected and SCO is available but not yet on, then waits for it
	 */
	public void requestAudioInit()
	{
		if (am == null)
			Logger.audio("am is null");
		else
			Logger.audio("am is not null" + am.isBluetoothScoOn());

		if ((am != null) && bBluetoothRequired && Bluetooth.isBluetoothHeadsetConnected(context)
				&& am.isBluetoothScoAvailableOffCall() && !am.isBluetoothScoOn())
		{
			Logger.audio("sco on :: " + am.isBluetoothScoOn());
			Logger.e("app wants to use BT Sco but sco although available is not currently on");
			// This runs before SCO is started, so getCurrentAudioStream still reports STREAM_MUSIC
			// and the volume is applied to that stream.
			setVolume(getPreferenceVolume());
			am.startBluetoothSco();

			// Waits the full 700 ms (14 polls of 50 ms) whether or not SCO comes on sooner. The
			// resulting state is only logged.
			int iTimeout = 700;
			while (iTimeout > 0)
			{
				Logger.audio("waiting for audio init " + iTimeout);
				iTimeout -= 50;
				try
				{
					Thread.sleep(50l);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			Logger.d("sco on :: " + am.isBluetoothScoOn());
		}
		else
		{
			Logger.audio("no audio init required ");
		}
	}

	/**
	 * Stores the device's speakerphone and volume settings so they can be restored on clean up
	 */
	private void storeDeviceAudioSettings()
	{
		// a var to store the speakerphone on value
		boolean bSpeakerPhoneOn = am.isSpeakerphoneOn();

		// work out which stream to store the settings from
		int iPlayerStream = this.selectAppropriateStream();

		// and now the volume level
		int iVolumeLevel = am.getStreamVolume(iPlayerStream);

		Logger.d("Storing device audio settings ");
		Logger.i(" \tbSpeakerPhoneOn " + bSpeakerPhoneOn);
		Logger.i(" \tiPlayerStream " + iPlayerStream);
		Logger.i(" \tiVolumeLevel " + iVolumeLevel);

		D2dPreference pref = new D2dPreference(context);
		pref.setPref("audio_speakerphone_on", bSpeakerPhoneOn);
		pref.setPref("audio_volume", iVolumeLevel);
		pref.setPref("audio_volume_stream", selectAppropriateStream());
	}

	/**
	 * Restores the speakerphone and volume settings stored when this manager was created
	 */
	private void restoreDeviceAudioSettings()
	{
		Logger.i("restoring Device Audio Settings");

		if (am == null)
		{
			Logger.e("audiomanager is already null so no work to do here");
		}
		else
		{
			D2dPreference pref = new D2dPreference(context);

			String key = "audio_speakerphone_on";

			if (pref.contains(key))
			{
				Logger.i("restoring " + key + " to " + pref.getBooleanPref(key));

				// set the speakerphone - nice try
				try
				{
					if (am.isSpeakerphoneOn() != pref.getBooleanPref(key).booleanValue())
						am.setSpeakerphoneOn(pref.getBooleanPref(key));
				} catch (Exception ee)
				{
					Logger.e("exception trying to setSpeakerphoneOn to " + pref.getBooleanPref(key));
				}
			}

			String keyVolume = "audio_volume";
			String keyStream = "audio_volume_stream";

			if (pref.contains(keyVolume) && pref.contains(keyStream))
			{
				Logger.i("restoring volume to " + pref.getIntPref(keyVolume) + " to stream " + pref.getIntPref(keyStream));

				// set the volume - nice try
				am.setStreamVolume(pref.getIntPref(keyStream), pref.getIntPref(keyVolume), 0);
			}
		}
	}

	/*
	 * returns true if the current activity satisifes the requirements needed for background listening
	 */
	public boolean shouldListenInBackground(Verb mCurrentVerb)
	{
		// Requires the exact class, so subclasses of VerbList return false.
		if (!mCurrentVerb.getClass().equals(VerbList.class))
		{
			return false;
		}

		if (!Bluetooth.isBluetoothHeadsetConnected(context))
		{
			return false;
		}

		return true;
	}

	public class AudioHolder
	{
		private short[] buffer;
		private int sourceIndex;
		private boolean containsSpeech = false;

		public AudioHolder(short[] mBuffer, int mSourceIndex)
		{
			setBuffer(mBuffer);
			setSourceIndex(mSourceIndex);
			// New holders start out marked as containing speech.
			setContainsSpeech(true);
		}

		public short[] getBuffer()
		{
			return buffer;
		}

		private void setBuffer(short[] buffer)
		{
			this.buffer = buffer;
		}

		public int getSourceIndex()
		{
			return sourceIndex;
		}

		private void setSourceIndex(int sourceIndex)
		{
			this.sourceIndex = sourceIndex;
		}

		public void setContainsSpeech(boolean containsSpeech)
		{
			this.containsSpeech = containsSpeech;
		}

		public boolean containsSpeech()
		{
			return containsSpeech;
		}
	}

	private boolean shouldBePlayingAudio()
	{
		boolean shouldBePlayingAudio;
		synchronized (this)
		{
			shouldBePlayingAudio = bShouldBePlayingAudio;
		}
		return shouldBePlayingAudio;
	}

	private void setShouldBePlayingAudio(boolean mShouldBePlayingAudio)
	{
		synchronized (this)
		{
			bShouldBePlayingAudio = mShouldBePlayingAudio;
		}
	}

	private void setAudioManagerMode(int newMode)
	{
		am.setMode(newMode);
		audioManagerMode = newMode;
	}

	public void setHaveJustBeenListening(boolean haveJustBeenListening)
	{
		this.haveJustBeenListening = haveJustBeenListening;
	}

	public boolean haveJustBeenListening()
	{
		return haveJustBeenListening;
	}

	@Override
	public void cleanUp()
	{
		// Settings are restored first, while am is still set, before audio is stopped.
		this.restoreDeviceAudioSettings();
		this.disconnectSco();
		this.stopPlaying();
		this.stopRecording();

		int iTimeout = 500;

		// Gives the playback and recording loops up to 500 ms (10 polls) to see their cleared
		// flags.
		while ((isPlayingAudio() || isRecordingAudio()) && iTimeout > 0)
		{
			try
			{
				Logger.i("waiting for all audio to exit");
				Thread.sleep(50);
				iTimeout -= 50;
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}

		if (recorder != null)
			recorder.release();

		if (player != null)
			player.release();

		player = null;
		recorder = null;
		playerInputStream = null;
		recorderInputStream = null;

		if (am != null)
			if (am.isBluetoothScoOn())
				am.stopBluetoothSco();

		// From here on, the paths that check am for null skip their work, for example
		// writeAudioPaddingToPlayer and requestAudioInit.
		this.am = null;
	}
	
	public int getCurrentAudioStream()
	{
		if(this.isScoConnected())
			return AudioManager.STREAM_VOICE_CALL;
		else
			return AudioManager.STREAM_MUSIC;
	}
}
