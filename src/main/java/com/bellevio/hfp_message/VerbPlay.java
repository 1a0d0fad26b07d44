/*
 * Plays one say_audio URL or token as a verb. process starts a thread that hands the audio to the
 * audio manager and calls onComplete from the completion callback, so the verb finishes only after
 * playback ends.
 */
package com.bellevio.hfp_message;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.utils.Logger;

import java.net.URLDecoder;

import org.simpleframework.xml.Attribute;

public class VerbPlay extends Verb {
	
	/**
	 * Optional text kept beside the audio; process never uses it, and getText returns it
	 * URL-decoded.
	 */
	@Attribute(name="say",required=false) private String sayText = "";
	
	/**
	 * Required attribute, unlike say.
	 */
	@Attribute(name="say_audio") private String sayAudio = "";
	
	/**
	 * The one-argument form leaves sayText empty.
	 */
	public VerbPlay(@Attribute(name="say_audio") String mAudio) {
		
		this.setSayAudio(mAudio);
	}    

	public VerbPlay(@Attribute(name="say") String mTitle, @Attribute(name="say_audio") String mAudio) {
		
		this.setText(mTitle);
		this.setSayAudio(mAudio);
	}

	public void process(HfpMessageInterface mCurrentActivity)
	{
        super.process(mCurrentActivity);
        final HfpMessageInterface mHook = mCurrentActivity;
        final VerbPlay play = this;
        Thread tAudio = new Thread(new Runnable() {
            public void run() {
            	// play.onComplete() is called once the audio has finished
            	D2dAudioManager.AudioCompletedListener listener = new D2dAudioManager.AudioCompletedListener() {
                    public void onAudioCompleted() {
                		Logger.d("in audio callback in verb play");
                	    play.onComplete();
                    }
                };
                D2dAudioManager am = mHook.getAudioManager();
        	    am.playAudioUrlOrToken(play.getSayAudio(),listener);
                
            }
        });
        tAudio.start();		
	}
	

	public void setText(String mText) {
		this.sayText = mText;
	}
	public String getText() {
		return URLDecoder.decode(this.sayText);
	}
	
	public void setSayAudio(String sayAudio) {
		this.sayAudio = sayAudio;
	}
	public String getSayAudio() {
		return sayAudio;
	}


}
