/*
 * Declares the host that verbs run against. It exposes the shared services (audio manager,
 * recognizer, sequence manager, handler, i18n and Android context). It holds state that verbs read
 * and replace, such as the recorded audio, the selected contact and the current transcription. It
 * also offers the UI and lifecycle entry points: menus, lists, contacts, recording, spinner, idle
 * timer and upgrade dialog.
 */
package com.bellevio.interfaces;

import android.content.Context;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.audio.Recognizer;
import com.bellevio.hfp_message.SequenceManager;
import com.bellevio.hfp_message.VerbList;
import com.bellevio.hfp_message.VerbMenu;
import com.bellevio.model.D2dContact;
import com.bellevio.model.D2dContactList;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.I18n;

import java.util.Vector;

public interface HfpMessageInterface {
	
	public D2dAudioManager 	getAudioManager();
	public I18n 			getI18n();
	/**
	 * The recorded audio is exchanged as a whole Vector; the setter replaces the held collection
	 * rather than appending to it.
	 */
	public Vector<D2dAudioManager.AudioHolder> getRecordedAudio();
	public void 			setRecordedAudio(Vector<D2dAudioManager.AudioHolder> recordedAudio);
	public D2dContact 		getSelectedContact();
	public void				setSelectedContact(D2dContact contact);
	public SequenceManager 	getSequenceManager();
	public Context 			getContext();
	public EasyHandler 		getHandler();
	public void 			displayGetSequenceUI();
	/**
	 * Both display methods take the verb whose menu or list is shown, plus a flag that requests a
	 * refresh.
	 */
	public void 			displayMenu(VerbMenu vb, boolean forceRefresh);
	public void 			displayListUI(VerbList vb, boolean forceRefresh);
	public void 			onRuntimeInitCompleted();
	public void 			listenForCommand();
	public void 			toggleListeningIcon(boolean aVal);
	public void				showSpinner();
	public void				cancelSpinner();
	public void 			setCurrentTranscription(String newTranscription);
	public String 			getCurrentTranscription();
	public Recognizer 		getRecognizer();
	public void 			runtimeEntryPoint();
	public void 			displayUpgradeDialog(boolean upgradeRequired, String message);
	/**
	 * The chosen contact is reported through the listener instead of being returned, and
	 * favouritesOnly narrows what is offered.
	 */
	public void 			displayContactsMenu(D2dContactList.ContactSelectedListener listener, boolean favouritesOnly);
	/**
	 * The start and cancel methods form a pair around the idle timer.
	 */
	public void 			startIdleTimer();
	public void 			cancelIdleTimer();
	public void 			stopRecognizing();
	public void 			displayRecordUI(String mimeType);
	public void 			displayMainMenuUI();
	public void 			displaySequenceCompleteUI();
}
