/*
 * Plays a prompt and then records the user's reply with voice activity detection, handing the
 * recorded audio back to the activity. When sayAudio is null it skips playing and recording, shows
 * the spinner and calls expandVerb instead. Otherwise it posts the record UI to the handler and
 * starts a worker thread. That thread plays the prompt and then, under this object's lock, creates
 * a Vad and starts it unless a halt has arrived. Vad reports back through onVadCompleted, which
 * waits for recording to stop and then stores the audio, or returns to the main menu after a halt.
 * wasHalted is shared by the caller's thread, the worker thread and the Vad callback.
 */
package com.bellevio.hfp_message;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.audio.Vad;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="record")
public class VerbRecord extends Verb implements Vad.VadListener {

	
	/**
	 * Stored as given; getSayText URL-decodes it, so "Hello%20there" or "Hello+there" is shown as
	 * "Hello there".
	 */
	@Attribute(name="say", required=false)
	private String say_text 	= "";

	/**
	 * A null value selects the expandVerb branch in process. The one-argument constructor sets
	 * null explicitly, so the "" default does not reach process through that constructor.
	 */
	@Attribute(name="say_audio", required=false)
	private String sayAudio 		= "";
	
	
	/**
	 * Stays null until the worker thread gets past the halt check. stopRecording checks it for
	 * null, but onVadCompleted dereferences it directly.
	 */
	private Vad vad = null;
	/**
	 * Volatile because halt and stopRecording write it on one thread, while the worker thread and
	 * onVadCompleted read it on others.
	 */
	private volatile boolean wasHalted = false;
	
	public VerbRecord(@Attribute(name="say") String mText) {
		setSayText(mText);
		setSayAudio(null);
		
	}

	public VerbRecord(@Attribute(name="say") String mText, @Attribute(name="say_audio") String mAudio) {
		setSayText(mText);
		setSayAudio(mAudio);
		
	}	
	
	/**
	 * Play the prompt, then record the reply
	 */
	@Override
	public void process(final HfpMessageInterface mCurrentActivity) {
		super.process(mCurrentActivity);
		
		// Cleared on each run so that a halt from an earlier run of the same instance does not
		// block this recording.
		wasHalted = false;

		if ( !DeviceUtils.isNetworkAvailable(currentActivity.getContext()) ) {
			stopAndShowMainMenu();

		} else {

			// if there is no audio we need to expand the verb via server side call
			final HfpMessageInterface mHook = mCurrentActivity;

			
			if ( sayAudio==null ) {
				Logger.i("========================> record verb has no audio need to expand via server side call");
				mHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_SHOW_SPINNER);
				expandVerb();
			
			} else {
	        	// Local copy captured by the worker thread, so the prompt it plays is the value
	        	// current when process ran.
	        	final String mAudio = sayAudio;
	        	
				// PLAY the prompt
	        	Logger.d("display recording UI");
	        	final VerbRecord record = this;
	        	// Posted to the handler so the UI update runs on the handler's thread; it is not
	        	// ordered against the prompt playback below.
	        	mHook.getHandler().post(new Runnable() {
					
					@Override
					public void run() {
						String txt = StringUtils.formatVerbSayTextForRecordTitle(record.getSayText());
						mHook.displayRecordUI(txt);
					}
				});
				
	        	Logger.d("play the prompt :: " + sayAudio);

				
				Thread tRecord = new Thread(new Runnable() {
	
					@Override
					public void run() {
			        	mHook.getAudioManager().playAudioUrlOrToken(mAudio);
			        	
			        	
			        	// A halt during the prompt sets wasHalted, so no recorder is created. The check and
			        	// the start hold the lock stopRecording takes, so no halt falls between them.
			        	synchronized (record) {
				        	if ( !wasHalted) {
					        	// clear any previously recorded audio in the main activity
					        	mHook.setRecordedAudio(null);
	
					        	//  start recording after the prompt
		    					vad = new Vad(mHook.getAudioManager(), 
		    							mHook.getContext(), 
		    							mHook.getHandler(), 
		    							record);
							
		    					// Set before startRecordVad so that the recording session starts
		    					// with these beep and barge-in settings.
		    					vad.setBeepConfig( Vad.BEEP_CONFIG.BEFORE_AND_AFTER);
		    					vad.setBargeInLevel(0);
		    					vad.startRecordVad(true);			        		
				        	}
			        	}
					}
				});
				
				tRecord.start();				
	        	
	        	Logger.d("start recording");
				

			}
		}
	}
	
	
	/**
	 * Stores the first match as the transcription, or null for an empty list, and then signals
	 * verb-complete. A null list instead clears the current verb before signalling, so VerbSend
	 * later finds no transcription to send.
	 */
	public void onTranscriptionReceived(ArrayList<String> matches) {
		if ( matches!=null ) {
			if ( matches.size()>0 ) {
				currentActivity.setCurrentTranscription(matches.get(0));
			} else {
				currentActivity.setCurrentTranscription(null);
			}
			currentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_VERB_COMPLETE);
			
		} else {
			currentActivity.getSequenceManager().setCurrentVerb(null);
			currentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_VERB_COMPLETE);
		}
	}
	
	@Override
	public void onBargeIn() {
	
	}	
	
	@Override
	public void onVadCompleted(boolean mInputReceived, Vector<D2dAudioManager.AudioHolder> mRecordedAudio) {
		Logger.d("in onVadCompleted in VerbRecord");
		HfpMessageInterface mHook = currentActivity;


		// wait for vad completion to continue
		while ( vad.isCurrentlyRecording() ) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}

		if ( !wasHalted() ) {
	
			Logger.d("vad is finished let's save the audio back to the main activity");
					
			// bundle the recorded data back into the main activity
			mHook.setRecordedAudio(vad.getRecordedData());
			mHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_VERB_COMPLETE);
			
			Logger.d("VerbRecord Complete");

			
		} else {
			Logger.e("Verb was halted");
			// On a halt the recording is dropped. The sequence jumps to the main menu and the
			// process-current-verb update runs that menu verb.
			mHook.getSequenceManager().gotoMainMenu();
			mHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_PROCESS_CURRENT_VERB);

		}
	}
	
	@Override
	public void halt() {
		// The flag is set before stopping, so a worker thread that has not yet entered its locked
		// block skips creating the recorder.
		setWasHalted(true);
		stopRecording(true);
		super.halt();
	}

	/**
	 * Shares the object lock with the worker thread's check-and-start block. The argument becomes
	 * wasHalted, so stopRecording(false) ends recording while onVadCompleted still keeps the
	 * audio.
	 */
	public synchronized void stopRecording(boolean discardRecording) {
		setWasHalted(discardRecording);
		Logger.d("in VerbRecord - stopRecording called");
		
		if ( vad != null) {
			vad.shutdownVAD();
		}
	}

	public void setSayText(String text) {
		say_text = text;
	}

	public String getSayText() {
		return URLDecoder.decode(say_text);
	}

	public void setSayAudio(String audio) {
		sayAudio = audio;
	}

	public String getSayAudio() {
		return sayAudio;
	}

	public void setWasHalted(boolean wasHalted) {
		this.wasHalted = wasHalted;
	}

	public boolean wasHalted() {
		return wasHalted;
	}	
}
