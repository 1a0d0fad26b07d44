/*
 * Sends a form post built from sub_id, service, the verb's variables and, when one is set, the
 * current transcription. Without a network it stops and shows the main menu instead. With a
 * network it shows the spinner and builds the post on the calling thread. The request runs on a
 * worker thread: a 200 reply sends verb-complete through the captured handler, and any other code
 * goes to playErrorMessageAndComplete.
 */
package com.bellevio.hfp_message;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;

import java.util.Vector;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Posts the transcription and verb variables, with service and sub_id, to the new-activity
 * endpoint. Update 1004 is sent once after the post, whether it succeeded or not.
 */
@Root(name="send")
public class VerbSend extends Verb {

	/**
	 * Sent as the "service" field. sub_id is not a field here; it is passed to setSubId and read
	 * back with getSubId when the post is built.
	 */
	@Attribute
	private String service 				= null;
	
	public VerbSend(@Attribute(name="service") String mService, @Attribute(name="sub_id") String mId) {
		service 	= mService;
		setSubId(mId);
	}

	
	@Override
	public void process(HfpMessageInterface mCurrentActivity) {
		super.process(mCurrentActivity);
		
		if ( !DeviceUtils.isNetworkAvailable(currentActivity.getContext()) ) {
			stopAndShowMainMenu();

		} else {
			Logger.d("about to process VerbSend");
			
			final EasyHandler handler = mCurrentActivity.getHandler();
	        handler.sendUpdate(EasyHandler.UPDATE_TYPE_SHOW_SPINNER);
	
	        // The endpoint path is fixed at construction here, whereas VerbPost sets its api from
	        // a resolved URL.
	        final HttpPostObj mHttpPostObj = new HttpPostObj(mCurrentActivity.getContext(), "/hapi/new_activity.xml");
	
	       	final Vector<D2dAudioManager.AudioHolder> mAudio =  mCurrentActivity.getRecordedAudio();
	        if(mAudio != null) {
	        	Logger.e("audio vector is ok");
	        } else {
	            Logger.e("audio vector is null");
	        }
	     
	        // Fields are added before the variables and the transcription. HttpHelper writes them
	        // in the order getNameValuePairs returns them.
	        mHttpPostObj.addNameValuePair("sub_id", getSubId());
	        mHttpPostObj.addNameValuePair("service", service);
	        
	        addVariablesToPostObj(mHttpPostObj);
	        
	        // The field is left out entirely when no transcription is set, for example after
	        // VerbRecord received an empty match list.
	        if ( currentActivity.getCurrentTranscription() != null ) {
	        	Logger.d("sending transcription : " + currentActivity.getCurrentTranscription());
	        	mHttpPostObj.addNameValuePair("transcription", currentActivity.getCurrentTranscription());
	        }
	        
	        final HttpHelper httpHelper = new HttpHelper(mCurrentActivity.getContext(), mCurrentActivity.getHandler());
	        
	        // The post runs on a worker thread. On a non-200 response the error message is played,
	        // which completes the verb with 1004.
	        Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					final HttpResponseObj mHttpResponse = httpHelper.postToHttp(mHttpPostObj);
		
			        // Did it work?
			        if ( mHttpResponse.getResponseCode()== 200 ) {
			        	Logger.d("message sent successfully");
			        	// The handler was captured as a final local so the worker thread can
			        	// signal completion without going through currentActivity.
			        	handler.sendUpdate(EasyHandler.UPDATE_TYPE_VERB_COMPLETE);
			        } else {
			        	Logger.e(mHttpResponse);
			          
			        	playErrorMessageAndComplete(ERROR_TYPE_BAD_CONNECTION_ON_SEND);
			        }
	
				}
			});
	        
	        t.start();
		}
	}
	
	

}
