/*
 * Declares audio playback by file path, resource id or URL/token, with stop, status, cleanup.
 */
package com.bellevio.interfaces;

public interface D2dAudioInterface {
	void playAudioFile(String audioLocation);
	public boolean isPlayingAudio();
	public void	stopPlaying();
	void playAudioFile(int resId);
	void playAudioUrlOrToken(String audioUrlOrToken);
	void cleanUp();
}
