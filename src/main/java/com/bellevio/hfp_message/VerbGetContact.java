/*
 * Runs a sequence step that asks the user to pick a contact by voice and checks the pick against a
 * required capability. process branches three ways. With no network it stops and returns to the
 * main menu. With an empty contact database it plays the global no-contacts prompt and then
 * returns to main-menu listening. Otherwise it shows the contact menu with this verb as listener,
 * starts contact-mode background recognition and plays the say_audio prompt. The chosen contact
 * arrives later through onContactSelected, which stops recognition and either completes the verb
 * or plays the error audio.
 */
package com.bellevio.hfp_message;

import android.os.Bundle;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.D2dContact;
import com.bellevio.model.D2dContactList;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;

import java.net.URLDecoder;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "get_contact")
public class VerbGetContact extends Verb implements D2dContactList.ContactSelectedListener {

	/**
	 * Simple XML treats attributes as required unless required=false, so capability, say,
	 * say_audio and say_error must be present in the get_contact element, while say_error_audio
	 * may be absent and keeps its empty default.
	 */
	@Attribute
	private String capability = "";
	
	
	@Attribute(name = "say")
	private String sayText = "";
	
	@Attribute(name = "say_audio")
	private String sayAudio = "";
	
	@Attribute(name = "say_error")
	private String sayErrorText = "";
	
	@Attribute(name = "say_error_audio", required = false)
	private String sayErrorAudio = "";
	
	
	
	/**
	 * Simple XML injects the capability attribute value here when it reads the element.
	 */
	public VerbGetContact(@Attribute(name="capability") String mCapability) {
		this.capability = mCapability;
	}
	
	
	@Override
	public void process(final HfpMessageInterface mCurrentActivity) {
		super.process(mCurrentActivity);
		
		// Kept so the anonymous runnables below can reach this verb's getters and halt state;
		// inside them, this would mean the runnable.
		final VerbGetContact contact = this;
		
		// The checks read the inherited currentActivity field after super.process rather than the
		// parameter.
		if(!DeviceUtils.isNetworkAvailable(currentActivity.getContext())){
			stopAndShowMainMenu();
		} else if (D2dContactList.getCountFromDb(mCurrentActivity.getContext()) < 1){
			// no contacts on their phone
			Thread tAudio = new Thread( new Runnable() {
		        public void run() {
		        	String mAudioToken = currentActivity.getSequenceManager().getGlobalPromptToken("no_contacts_error");
		        	currentActivity.getAudioManager().playAudioUrlOrToken(mAudioToken, new D2dAudioManager.AudioCompletedListener() {
		        		@Override
		        		public void onAudioCompleted() {
		        			currentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN);
		        		}
		        	});
		        }
		    });
			tAudio.start();
			
		} else {
			// contacts list exists, so go get it
			mCurrentActivity.displayContactsMenu(this, false);
			
	
			// start recognizing in contact mode
			final HfpMessageInterface mHook = currentActivity;
			// The start-background-listening update carries both contact recognition mode and
			// fall-through mode in its bundle.
			Bundle mBundle = new Bundle();
			mBundle.putString(EasyHandler.KEY_RECOGNITION_MODE, "contact");
			mBundle.putBoolean(EasyHandler.KEY_FALL_THROUGH_MODE_ON, true);
	    	currentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_START_BACKGROUND_LISTENING, mBundle);
	    	
			// Pauses the calling thread for half a second after asking for background listening
			// and before the prompt starts playing.
			try {
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}    
			
			
			// play audio
			Thread tAudio = new Thread( new Runnable() {
		        public void run() {
		        	String mAudioToken = contact.getSayAudio();
		        	mHook.getAudioManager().playAudioUrlOrToken(mAudioToken, new D2dAudioManager.AudioCompletedListener() {
		        		@Override
		        		public void onAudioCompleted() {
		        			// If the verb was halted while the prompt played, nothing is sent, so
		        			// a stopped verb does not restart listening.
		        			if (contact.isHaltCalled()) {
		        				// we've been stopped, so do nothing
		        			} else {
			        			// When the audio manager says this verb should listen in the
			        			// background, the start-listening update carries
			        			// KEY_CONTINUE_LISTENING=true; otherwise it is sent with no
			        			// bundle.
			        			if (mHook.getAudioManager().shouldListenInBackground(contact)){
									Bundle mBundle = new Bundle();
									mBundle.putBoolean(EasyHandler.KEY_CONTINUE_LISTENING,true);
			        				mHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_START_LISTENING, mBundle);
			        			} else {
			        				mHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_START_LISTENING);
			        			}
		        			}
		        		}
		        	});
		        }
		    });
			tAudio.start();
		}
	}
	
	
	//Implement the contact selected listener interface
    @Override
    public void onContactSelected(D2dContact selectedContact) {
    	// stop the recognizer on the handler's thread
    	currentActivity.getHandler().post(new Runnable() {
    		public void run() {
    			currentActivity.stopRecognizing();
    		}
    	});

    	// Recognition is stopped for every callback, including a null contact, for which nothing
    	// else happens.
    	if (selectedContact != null) {
    		Logger.d("here in contact selected " + selectedContact.getDisplayName());
    		// now validate that this contact has this capability
    		if (!selectedContact.getCapabilities().contains(capability)) {
    			// now speak the error message
    			final HfpMessageInterface mHook = currentActivity;
    			final VerbGetContact contact = this;
		    	// The contact lacks the required capability, so say_error_audio is played and,
		    	// once it finishes, the app returns to main-menu listening; if the attribute was
		    	// absent, the empty default is what gets passed.
		    	Thread tAudio = new Thread( new Runnable() {
			        public void run() {
						
			        	mHook.getAudioManager().playAudioUrlOrToken(contact.getErrorAudio(), new D2dAudioManager.AudioCompletedListener(){
			        		@Override
			        		public void onAudioCompleted() {
			        			mHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN);	
			        		}
			        	});
			        	Logger.d("this contact doesn't have " + contact.getCapability() + " capability");
			        }
			    });
		    	tAudio.start();

    		} else {
    			// contact has the right capability, so send them on
    			// to the next step
            	currentActivity.setSelectedContact(selectedContact);
            	// The contact is stored on the activity before VERB_COMPLETE is sent, so the next
            	// step can read it.
            	currentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_VERB_COMPLETE);
    		}
    	}
    }

	public void setCapability(String capability) {
		this.capability = capability;
	}


	public String getCapability() {
		return capability;
	}


	public void setErrorAudio(String errorAudio) {
		this.sayErrorAudio = errorAudio;
	}
	
	public String getErrorAudio() {
		return sayErrorAudio;
	}


	public void setSayText(String sayText) {
		this.sayText = sayText;
	}


	public String getSayText() {
		// Decodes on each read while the stored value stays encoded; for example, "Say%20a+name"
		// returns "Say a name".
		return URLDecoder.decode(sayText);
	}


	public void setSayAudio(String sayAudio) {
		this.sayAudio = sayAudio;
	}


	/**
	 * Audio tokens are returned as stored, unlike the text getters, which URL-decode.
	 */
	public String getSayAudio() {
		return sayAudio;
	}
	
	public void setSayErrorText(String sayErrorText) {
		this.sayErrorText = sayErrorText;
	}


	public String getSayErrorText() {
		return URLDecoder.decode(sayErrorText);
	}

}
