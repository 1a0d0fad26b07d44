/*
 * Fetches a new sequence from the server and hands control to it. With no network, process stops
 * and returns to the main menu; otherwise it shows the fetching UI and starts a SequenceGetter
 * worker thread. The worker plays spinner audio and posts sub_id and the verb's variables to the
 * configured API. It then parses the XML reply into a Sequence, installs it as current, caches its
 * top-level audio and asks the handler to process the current verb. halt clears the worker's
 * volatile shouldBeGetting flag and stops the audio, and the worker checks that flag before each
 * step that changes app state.
 */
package com.bellevio.hfp_message;

import android.content.Context;
import android.widget.Toast;

import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.AudioSpinner;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;

import java.net.URLDecoder;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "get_sequence")
public class VerbGetSequence extends Verb {
	
	@Attribute(required = false)
	private String url = "";
	
	@Attribute(name = "say_audio", required = false)
	private String say_audio = "";
	
	@Attribute(name = "say", required = false)
	private String say = "";
	
	SequenceGetter sequenceGetter;
	
	/**
	 * Simple XML chooses among these constructors by which attributes the element carries; with
	 * only sub_id, the API path defaults to /hapi/get_sequence.xml, while the others take url as
	 * given.
	 */
	public VerbGetSequence(@Attribute(name="sub_id") String mSubId) {
		setSubId(mSubId);
		setUrl("/hapi/get_sequence.xml");
	}
	
	public VerbGetSequence(@Attribute(name="sub_id") String mSubId, @Attribute(name="url") String mUrl) {
		setSubId(mSubId);
		setUrl(mUrl);
	}

	public VerbGetSequence(@Attribute(name="sub_id") String mSubId, @Attribute(name="url") String mUrl, @Attribute(name="say_audio") String mAudio) {
		setSubId(mSubId);
		setUrl(mUrl);
		setSayAudio(mAudio);
	}
	
	public VerbGetSequence(@Attribute(name="sub_id") String mSubId, @Attribute(name="url") String mUrl, @Attribute(name="say_audio") String mAudio, @Attribute(name="say") String mSay) {
		setSubId(mSubId);
		setUrl(mUrl);
		setSayAudio(mAudio);
		setSay(mSay);
	}

	
	@Override
	public void process(HfpMessageInterface mCurrentActivity) {
		super.process(mCurrentActivity);
		
		if(!DeviceUtils.isNetworkAvailable(currentActivity.getContext())){
			stopAndShowMainMenu();
		} else {
		 
			Logger.d("Processing VerbGetSequence");
			
			mCurrentActivity.displayGetSequenceUI();
	    	sequenceGetter = new SequenceGetter(currentActivity, this);
	    	sequenceGetter.start();
		}
	}
	
	@Override
	public void halt() {
		super.halt();
		// sequenceGetter is null when process never ran or found no network, so there is nothing
		// to stop.
		if (sequenceGetter != null) {
			sequenceGetter.stopGettingSequence();
		}
	}
	
	
	
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Decoded on each read, so an encoded url such as "%2Fhapi%2Fx.xml" yields "/hapi/x.xml".
	 */
	public String getUrl() {
		return URLDecoder.decode(url);
	}
	
	
	public void setSayAudio(String audio) {
		this.say_audio = audio;
	}
	
    public String getSayAudio(){
    	return this.say_audio;
    }
    
	public void setSay(String say) {
		this.say = say;
	}
	
    public String getSay(){
    	return URLDecoder.decode(this.say);
    }
	
	/**
	 * Inner, non-static thread, so besides its own activityHook it also reads the outer verb's
	 * currentActivity.
	 */
	class SequenceGetter extends Thread {
		
		
		/**
		 * Volatile, so a false written by halt on another thread is seen both by the worker and by
		 * the runnables it posts.
		 */
		private volatile boolean shouldBeGetting;
		HfpMessageInterface activityHook;
		VerbGetSequence verbHook;
		Context context;
		AudioSpinner audioSpinner;
		
		
		
		public SequenceGetter(HfpMessageInterface mActivityHook, VerbGetSequence mVerbHook){
			activityHook = mActivityHook;
			verbHook = mVerbHook;
			context = mActivityHook.getContext();
			setShouldBeGetting(true);
			
		}
		
		
		@Override
		public synchronized void start() {
	
			super.start();
	
		}
	
		

		
		/**
		 * Called from halt; clearing the flag keeps run from installing a sequence or sending
		 * updates, and stopping the spinner cuts its audio at once.
		 */
		public void stopGettingSequence(){
			setShouldBeGetting(false);
			
			if (audioSpinner != null) {
				audioSpinner.stopPlaying();
			}
		}


		public void run() {
			
			final EasyHandler handler = activityHook.getHandler();
			if (shouldBeGetting()){
				
				
				audioSpinner = new AudioSpinner(activityHook.getAudioManager());
				// start playing the mixspace audio
				if (!currentActivity.getSequenceManager().getInitSource().equals(SequenceManager.INIT_SOURCE_WHISPER)){
					if (verbHook.getSayAudio() != null && verbHook.getSayAudio().length() > 0){
						audioSpinner.setToken(verbHook.getSayAudio());
					}
					audioSpinner.start();
				}
				
	 			// The default API is /hapi/get_sequence.xml; a non-empty decoded url replaces it,
	 			// so a url of "" keeps the default.
	 			HttpPostObj thisPostObj = new HttpPostObj(context, "/hapi/get_sequence.xml");
	 			
	 			String mUrl = verbHook.getUrl();
	 			if (mUrl.length() > 0) {
	 				thisPostObj.setApi(mUrl);
	 			}
	 			thisPostObj.addNameValuePair("sub_id", verbHook.getSubId());
	 			verbHook.addVariablesToPostObj(thisPostObj);
	 			
	 			HttpHelper mHttpHelper = new HttpHelper(context, currentActivity.getHandler());
	 			Logger.d("Attempting to post to get_sequence api");
	 			
	 			HttpResponseObj mHttpResponse = mHttpHelper.postToHttp(thisPostObj);
	
	 			String sequenceString = "";
	 			// Only a 200 response supplies XML; any other code is logged and leaves the string
	 			// empty, which still goes through the same parse and its error handling.
	 			if(mHttpResponse.getResponseCode() == 200){
	 				sequenceString = mHttpResponse.getHfpResponse();
	 			} else {
	 				Logger.e(mHttpResponse);
	 			}
	 			
	 			// extract the sequence from the returned XML
	 	        Serializer serial = new Persister();
	 	        Logger.http(sequenceString);
	 	        
	 	        Sequence mSequence;
				try {
					// Strict is false, so XML elements or attributes with no matching field are
					// ignored rather than failing the read.
					mSequence = serial.read(Sequence.class, sequenceString, false);
					// Rechecked after the blocking request and the parse, since halt may have run
					// meanwhile; a halted getter drops the parsed sequence.
					if (shouldBeGetting()){
						
						// set the newly created sequence as the current sequence
						activityHook.getSequenceManager().setCurrentSequence(mSequence);
						
						// start caching the first verb audio and global token phrases
		    	        Logger.d("============= starting cacheTopLevelAudioForSequence <<<< =============");
		    	        // Runs on this worker thread, so the handler update below is not posted
		    	        // until caching returns.
		    	        SequenceManager.cacheTopLevelAudioForSequence(activityHook.getContext(), activityHook.getHandler(), mSequence);
		    	        Logger.d("============= complete cacheTopLevelAudioForSequence <<<< =============");
		    	        
		    	        
		    	        // do this block to make sure we call start on the main UI thread
		    			handler.post(new Runnable(){
		    				public void run() {
		    					// Checked again on the handler thread, because halt can still land
		    					// between posting and running.
		    					if (shouldBeGetting()){
		    						handler.sendUpdate(EasyHandler.UPDATE_TYPE_PROCESS_CURRENT_VERB);
		    					}
		    				}
		    			});

					}
				} catch (Exception e) {
					Logger.e("Error parsing sequence return from get_sequence call :: " + verbHook.getSubId() + "\n" + sequenceString, e);
					// On failure with the getter still active, the posted runnable returns to the
					// main menu and shows a localized toast, while PROCESS_CURRENT_VERB is sent
					// from this thread.
					if (shouldBeGetting()){
		    			handler.post(new Runnable(){
		    				
		    				public void run() {
		    					activityHook.getSequenceManager().gotoMainMenu();
		    					Toast.makeText(activityHook.getContext(), activityHook.getI18n().t("toast_sequence_parse_problem"), Toast.LENGTH_SHORT).show();
		    				}
		    			});
		    			handler.sendUpdate(EasyHandler.UPDATE_TYPE_PROCESS_CURRENT_VERB);
					}
				}
				// Stops the spinner on both paths; it is non-null here because it is created at
				// the start of this branch.
				audioSpinner.stopPlaying();
	 			Logger.e("========== sequence getter complete so exiting ================");
			}
		}


		private void setShouldBeGetting(boolean shouldBeGetting) {
			this.shouldBeGetting = shouldBeGetting;
		}


		private boolean shouldBeGetting() {
			return shouldBeGetting;
		}

		
	}
	

}
