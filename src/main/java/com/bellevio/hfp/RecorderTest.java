/*
 * A test screen that records speech and plays it back. The Record button plays a start cue, then
 * builds a Vad over the shared audio manager and starts voice-detected recording, with this
 * activity as its listener. When the Vad reports completion, the recorded chunks are stored and
 * played back. The Play button replays the stored chunks. The message handler only logs status
 * updates.
 */
package com.bellevio.hfp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.audio.Vad;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Logger;

import java.util.Vector;

public class RecorderTest extends Activity implements Vad.VadListener{

	Context context;
	EasyHandler handler;
	Vad vad;
	D2dAudioManager am;
	/**
	 * Holds the chunks from the latest onVadCompleted and is replaced on each completion.
	 */
	Vector<D2dAudioManager.AudioHolder> lastRecordedAudio;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplication();
		setContentView(R.layout.recordtest);
		
		handler = new EasyHandler();
		
		// setupHandler replaces the field before the manager is built, so the manager and the Vad
		// built in recordAudio both get the logging handler.
		setupHandler();
		am = new D2dAudioManager(getApplicationContext(),handler);

		Button btnRecord = (Button) findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				recordAudio();
			}
		});
		
		Button btnPlay = (Button) findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playLastRecorded();
			}
		});
	}
	
	public void recordAudio(){
		Logger.d("starting audio recording");
		am.playAudioFile(R.raw.vad_start);
		
		// Each press builds a new Vad and replaces the field, so callbacks arrive from whichever
		// Vad was started last.
		vad = new Vad(am, context, handler, this);
		vad.startRecordVad(false);
		
	}
	
	public void setupHandler(){
		handler = new EasyHandler(){
			 public void handleMessage(Message msg) {
				 super.handleMessage(msg);
				
				Bundle data = msg.getData();

				int updateType = data.getInt("update_type");
				Logger.d("===========> MainRuntime Screen handler called ============> update type is : " + updateType);
				// 1000: listening has resumed
				if (updateType == EasyHandler.UPDATE_TYPE_VAD_IN_PROGRESS) {
					Logger.i("listening");
				} 
			 }			
		};
	}

	@Override
	public void onVadCompleted(boolean mInputReceived, Vector<D2dAudioManager.AudioHolder> mRecordedAudio) {
		Logger.d("in here vad completed " + mInputReceived);
		lastRecordedAudio = mRecordedAudio;
		am.playAudioFile(R.raw.vad_complete);
		try {
			// Pauses the calling thread for one second after the completion cue; if interrupted,
			// the stack trace is printed and playback still follows.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		playLastRecorded();
		
	}
	
	/**
	 * Plays the completion cue, then the stored chunks, then the cue again.
	 */
	public void playLastRecorded(){
		Logger.d("attempting to play last recorded");
		am.playAudioFile(R.raw.vad_complete);
		// Null until the first onVadCompleted; then it only logs, and both sounds still play.
		if(lastRecordedAudio == null){
			Logger.e("no audio to record");
		} else {
			am.playAudioVector(lastRecordedAudio);
		}
		am.playAudioFile(R.raw.vad_complete);
	}

	/**
	 * Barge-in notifications are ignored.
	 */
	@Override
	public void onBargeIn() {
		
	}

	/**
	 * Only logs; the stored recording is left unchanged.
	 */
	public void onVadCancelled() {
		Logger.d("vad was cancelled");
	}
	
	
}
