/*
 * Plays a waiting sound on its own thread. run first plays an optional token or URL, then the
 * bundled spinner sound, each only while shouldBePlaying is still set. stopPlaying clears the
 * flag, stops the audio manager and blocks the caller, polling every 50 ms, until the manager
 * reports that nothing is playing.
 */
package com.bellevio.model;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.hfp.R;
import com.bellevio.utils.Logger;

public class AudioSpinner  extends Thread {
	
	private D2dAudioManager am ;
	private String token = null ;
	/**
	 * Declared volatile so that run, on the spinner thread, sees the flag that stopPlaying clears
	 * from another thread.
	 */
	private volatile boolean shouldBePlaying;
	
	
	public AudioSpinner(D2dAudioManager mAm) {
		am = mAm ;
		shouldBePlaying = true;
	}
	
	
	public AudioSpinner(D2dAudioManager mAm, String mToken) {
		am = mAm ;
		token = mToken ;
		shouldBePlaying = true;
		
	}
	
	
	public void run() {
		
		

		if (token != null && shouldBePlaying) {	
			am.playAudioUrlOrToken(token);
		}
		
		if (shouldBePlaying) {
			am.playAudioFile(R.raw.spinner_sound_amr);
		}

		
	}
	
	
	public void stopPlaying() {
		
		this.shouldBePlaying = false;
		am.stopPlaying();
		
		
		// this bit prevents the calling thread from advancing until AudioManager has stopped spinning
		
		
		while ( am.isPlayingAudio()) {
		try {
			Thread.sleep(50);
			Logger.e("Audiospinner waiting for stopPlaying to complete");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		}
	}
	
	public String getToken() {
		return token;
	}


	public void setToken(String token) {
		this.token = token;
	}
	

}
