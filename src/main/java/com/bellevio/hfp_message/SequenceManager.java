package com.bellevio.hfp_message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.bellevio.model.EasyHandler;
import com.bellevio.model.IconFactory;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Tracks where playback is in the tree of menus, sequences and verbs, how the app was started, and
 * a whisper sequence waiting to be played.
 */
public class SequenceManager {
	
	private Context context;
	EasyHandler handler;
	private Verb currentVerb;
	private MainMenu mainMenu;
	private boolean currentlyProcessingVerb;
	
	//INIT
	public static final String INIT_SOURCE_KEY = "init_source_key";
	public static final String INIT_SOURCE_USER = "user_init";
	public static final String INIT_SOURCE_WHISPER = "whisper";
	public static final String INIT_SOURCE_HEADSET = "headset";
	
	//Whisper sequences
	public static final String WHISPER_SEQUENCE_KEY = "whisper_sequence_key";
	private Sequence currentPendingWhisperSequence = null;

	private String initSource;
	
	//Whether or not the app was already running
	private boolean appAlreadyRunning;
	
	
	public SequenceManager(Context mContext, EasyHandler mHandler) {
		context = mContext;
		handler = mHandler;
		// mainMenu is still null at this point, so currentVerb starts as null until gotoMainMenu,
		// initMainMenu or setCurrentVerb runs.
		currentVerb = mainMenu;
	}
	public Verb getCurrentVerb(){
		return currentVerb;
	}

	/*
	 * This method will search the current menu for the menuitem id passed in and if found
	 * will set the current verb to the menuitem verb to process 
	 */
	public Verb getCurrentVerb(String menuItemID)
	{
		// With nothing current, the main menu is loaded and used as the starting point. Otherwise
		// whatever is playing is halted before switching away.
		if(currentVerb == null)
		{
			if(mainMenu == null)
			{
				gotoMainMenu();
			}
			currentVerb = mainMenu;
			// A main menu that could not be loaded leaves nothing to search.
			if(currentVerb == null)
			{
				return null;
			}
		}else{
			haltCurrentVerb();
		}
		
		//CHECK THE ROOT MENU
		Verb mRet =  null;
		//IF THE ROOT BEING PLAYED IS SELECTED JUST DO THAT AND RETURN IT
		if(menuItemID != null && menuItemID.equals(mainMenu.getId()))
		{
			return mainMenu; 
		}
		
		// The current verb is searched first. If the id is not found there, the search falls back
		// to the main menu.
		MenuItem mMenuItem = currentVerb.getMenuItemById(menuItemID, true);
		
		if(mMenuItem == null){
			Logger.e("mMenuItem was null after searching " +  currentVerb.getClass() +" for menuitemid " + menuItemID  + " so looking in mainmenu");
			currentVerb = mainMenu;
			mMenuItem = currentVerb.getMenuItemById(menuItemID, true);
		}
		
		if(mMenuItem != null)
		{
			Logger.d("about to get the verb to process for this menu item");
			
			Verb nextVerb = mMenuItem.getNextVerb();
			// A single retry after reset. If the item still yields no verb, the current verb is
			// returned unchanged.
			if(nextVerb == null){
				Logger.e("next verb was unexpectedly null - attempting reset of menuitem");
				mMenuItem.reset();
				nextVerb = mMenuItem.getNextVerb();
			}
			
			if(nextVerb != null){
				currentVerb = nextVerb;
				mRet = nextVerb;
					
				if(mRet.getParentVerb() != null){
					Logger.d("parent verb is a " + mRet.getParentVerb().getClass());
				}else{
					Logger.e("parentVerb is null");
				}
				Logger.e("verb to process is a " + currentVerb.getClass());
			}else{
				Logger.e("next verb to process is still null despite menuitem reset");
				mRet = currentVerb;
			}
		}else{
			// An unknown id leaves the current verb in place, although it has already been halted
			// above.
			mRet = currentVerb;
			
		}
		
		return mRet;
	}
	
public MainMenu getMainMenu()
{
	if(mainMenu == null)
	{
		mainMenu = MainMenu.inflateMainMenuFromStorage(context, handler);
	}
	return mainMenu;
}

/**
 * Returns the say audio of the first global prompt whose id matches, or null if none matches. The
 * main menu is loaded first if needed.
 */
public String getGlobalPromptToken(String promptCode)
{
	String mRet = null;
	
	for (GlobalPrompt mPrompt : getMainMenu().getGlobalPrompts()) {
		if(mPrompt.getId().equals(promptCode))
		{
			mRet = mPrompt.getSayAudio();
			break;
		}
	}
	
	return mRet;
}

/**
 * Halts the current verb and its direct parent only, not higher ancestors. With no current verb,
 * the main menu becomes current first and is the one halted.
 */
public void haltCurrentVerb()
{
	Logger.e("------------------------------> halt called <------------------------------------");
	
	if(this.currentVerb == null)
	{
		gotoMainMenu();
	}
	else
	{
		Logger.e("Current verb is a " + this.currentVerb.getClass());
	}
	if(this.currentVerb != null)
	{
		this.currentVerb.halt();
		if(this.currentVerb.getParentVerb() != null){
			this.currentVerb.getParentVerb().halt();
		}
	}
}

public void initMainMenu(MainMenu mMainMenu) {
	this.mainMenu = mMainMenu;
}

public void reset(){
	if(this.mainMenu != null){
		this.mainMenu.reset();
	}
}


public void setCurrentVerb(Verb mVerb) {
	this.currentVerb = mVerb;
	
}

/**
 * Consumes the pending whisper once, so a second call returns null until another whisper arrives.
 */
public Verb makeWhisperCurrentSequence() {
	Verb mRet  = null;
	
	
	if(getPendingWhisperSequence() != null)
	{
		mRet = this.setCurrentSequence(getPendingWhisperSequence());	
		this.setPendingWhisperSequence(null);
	}
	
	
	//null means no whisper was pending
	return mRet;
}

public Verb setCurrentSequence(Sequence newSequence) {
		if(newSequence != null)
		{
			// Parenting to the main menu lets verbComplete climb back to the menu when the whisper
			// ends.
			newSequence.setParentVerb(mainMenu);
			Verb mNextVerb = newSequence.getNextVerb();
			
			// If the sequence yields no verb, the previous current verb stays and is returned.
			if(mNextVerb != null){
				this.currentVerb = mNextVerb;
			}
		}
			

	return this.currentVerb;
}
	public void stopRecording(boolean discardRecording)
	{
		if(currentVerb != null)
		{
			// Exact class match, so a subclass of VerbRecord is not stopped here.
			if(currentVerb.getClass() == VerbRecord.class)
			{
				VerbRecord mVerb = (VerbRecord) currentVerb;
				mVerb.stopRecording(discardRecording);
			}
		}
	}



/**
 * This method is called when a verb has completed successfully
 * based on whether the verb has successfully completed this
 * will reset the current verb to the next verb in the sequence
 * @return
 */
public Verb verbComplete(){
	
	// Cleared before anything else, so the flag is false even when this ends the sequence.
	this.setCurrentlyProcessingVerb(false);
	Verb mRet = null;
	
	//defense against unexpected erroring
	if(currentVerb == null){
		gotoMainMenu();
		mRet = currentVerb;
	}else{
		//First check the next verb in the current parent sequence
		Verb mNextVerb = null;
		if(currentVerb.getParentSequence() != null){
			mNextVerb = currentVerb.getParentSequence().getNextVerb();
		}
	
		/*
		 * If there isn't one it means we are at the end of the 
		 * sequence and need to go up until we find one 
		 */
		if(mNextVerb == null){
			// Climbs the parents. A list parent that can advance becomes current again so its next
			// item plays. Otherwise the next verb in that parent's sequence is tried. currentVerb
			// is overwritten on every step.
			while(currentVerb.getParentVerb() != null){
				currentVerb = currentVerb.getParentVerb();
				if(currentVerb.incrementCurrentListItem()){
					mNextVerb = currentVerb;
					break;
				}
				//next item in this list is null so have a look at the next sequence in the parent after that
				if(currentVerb.getParentSequence() != null){
					mNextVerb = currentVerb.getParentSequence().getNextVerb();
					if(mNextVerb != null){
						break;
					}
				}
			}
		}
			
		if(mNextVerb != null)
		{
			currentVerb = mNextVerb;
			mRet = currentVerb;
		}
		else
		{
			//TELL THE CONTROLLER WE ARE DONE
			Logger.i("no next verb about to reset menu and return null which indicates we are at the end of the sequence");
		 	// After reaching the root with nothing left, the menu is reset and currentVerb is set
		 	// to null. The next getCurrentVerb call then starts again from the main menu.
		 	gotoMainMenu();//reset the root menu
			currentVerb = null;
			mRet =  currentVerb;
		}	
	}
	
	return mRet;
}

	public Verb verbExpanded(Verb expandedVerb) {
		// Logs the verb being replaced, not the new one, so currentVerb must be non-null when this
		// is called.
		Logger.d("verb " + this.currentVerb.getClass() + " successfully expanded about to process it\n" + StringUtils.toXml(this.currentVerb));
		
		Verb mRet = null; 
		
		if(expandedVerb != null){
			
			this.currentVerb = expandedVerb;
			mRet = this.currentVerb;
		}else{
			mRet = this.currentVerb;
		}
		
		return mRet;
	}
	public MainMenu gotoMainMenu(){
		Logger.e("gotoMainMenu Called :: setting sequence to main menu");
		// Resets the start source to user. After this, shouldCloseAppOnComplete is false and
		// shouldRecognizeOnInit is false.
		setInitSource(SequenceManager.INIT_SOURCE_USER);
		
		
		if(this.mainMenu == null){
			this.mainMenu = MainMenu.inflateMainMenuFromStorage(context, handler);
		}
		
		// If the menu could not be loaded, currentVerb is left as it was and null is returned.
		if(mainMenu != null){
			this.mainMenu.reset();
			currentVerb = mainMenu;
		}
		return this.mainMenu;
		
	}

	/**
	 * Defaults to user when there is no intent, no extras or no source key. For a whisper start,
	 * the XML is parsed after stripping hfp tags and kept as pending. An empty or missing string
	 * leaves no whisper pending. A parse failure is only logged, and the source stays whisper.
	 */
	public void setInitSource(Intent mInitIntent, boolean mAppAlreadyRunning) {
		String mInitSource = SequenceManager.INIT_SOURCE_USER;
		if(mInitIntent != null){
			Bundle mBundle = mInitIntent.getExtras();
			if(mBundle != null){
				if(mBundle.containsKey(SequenceManager.INIT_SOURCE_KEY)){
					mInitSource  = mBundle.getString(INIT_SOURCE_KEY);
				}
				
				if(mInitSource.equals(SequenceManager.INIT_SOURCE_WHISPER)){
					Serializer serial = new Persister();
					String whisperXml = mBundle.getString(SequenceManager.WHISPER_SEQUENCE_KEY);
					if(whisperXml != null && whisperXml.length()>0){
						try{
					    	 Sequence whisperSequence = serial.read(Sequence.class, StringUtils.stripHfpTags(whisperXml));
					    	 setPendingWhisperSequence(whisperSequence);
					     }catch(Exception e){
					         Logger.e("Exception parsing whisper_sequence",e);
					         e.printStackTrace();
					     } 
					
					}
				}
			}
		}
		
		Logger.d("init source updated to " + mInitSource + " when mAppAlreadyRunning is " + mAppAlreadyRunning);
		
		setInitSource(mInitSource);
		setAppAlreadyRunning(mAppAlreadyRunning);
	}
	
	public static boolean isGoodTimeToPlayWhisper(Context mContext){	
		//only play a whisper when no call is in progress
		boolean mRet = false;
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Only the idle call state counts. Ringing and off-hook both return false.
		if(tm.getCallState() == TelephonyManager.CALL_STATE_IDLE){
			mRet = true;
		}
		return mRet;
	}
	
	public boolean isGoodTimeToPlayWhisper(){
		return SequenceManager.isGoodTimeToPlayWhisper(this.context);
	}
	
	public boolean isThereAWhisperPending(){
		return (this.currentPendingWhisperSequence != null);
	}
	
	
	
	public boolean shouldCloseAppOnComplete() {
		boolean mRet = false;		
		// Closes only when a whisper launched the app fresh, not when it interrupted a running
		// session.
		if(isAppAlreadyRunning() == false && getInitSource().equals(SequenceManager.INIT_SOURCE_WHISPER)){
			mRet = true;
		}
		
		return mRet;
	}
	
	/**
	 * Caches menu and help audio, global prompts, each item's icon and the first verb's audio of
	 * each item sequence. Does nothing if the main menu has not been loaded yet, because this
	 * method does not load it.
	 */
	public void cacheMainMenuAudioAndIcons(){
		Logger.d("caching main menu items if required");
		Logger.files("caching main menu items if required");
		
		IconFactory mIconFactory = new IconFactory(context, handler);
		if(this.mainMenu != null){
			FileUtils.cacheAudioFileByUrlOrToken(context, handler, mainMenu.getSayAudio());
			FileUtils.cacheAudioFileByUrlOrToken(context, handler, mainMenu.getHelpAudio());
			
			for(GlobalPrompt globalPrompt : mainMenu.getGlobalPrompts()){
				FileUtils.cacheAudioFileByUrlOrToken(context, handler, globalPrompt.getSayAudio());
			}
			
			for(MenuItem menuItem : mainMenu.getMenuItems()){
				mIconFactory.cacheIconToDisk(menuItem.getIcon());
				Sequence menuItemSequence = menuItem.getSequence();
				SequenceManager.cacheTopLevelAudioForSequence(context, handler, menuItemSequence);
			
			}
			Logger.files("done main menu items");
		}
		
	}
	
/**
 * Only the first verb of the sequence, and only its say audio.
 */
public static void cacheTopLevelAudioForSequence(Context context, EasyHandler handler, Sequence mSequence){
		if(mSequence != null){
		Verb firstVerb = mSequence.getFirstVerb();
		if(firstVerb != null && firstVerb.hasSayAudio()){
			cacheAudioForVerb(context, handler, firstVerb, true);
			Logger.files("cache audio for : " + firstVerb.getClass().getName() + " :: " + firstVerb.getSubId());
		}else if(firstVerb != null){
			Logger.d("dont need audio for" + firstVerb.getClass().getName() + " :: " + firstVerb.getSubId());
		}
		}
		
	}
public static void cacheAudioForSequence(Context context, EasyHandler handler, Sequence mSequence) {
	if(mSequence != null){
	List<Verb> verbList = mSequence.getVerbs();
	for(Verb mVerb : verbList){
		Logger.files("cache audio for : " + mVerb.getClass().getName() + " :: " + mVerb.getSubId());
		cacheAudioForVerb(context, handler, mVerb, false);
	}
	}
	}
	
	/**
	 * getDeclaredMethod finds only methods declared on the runtime class itself, matching
	 * hasSayAudio. An inherited getSayAudio is not found. A null return makes toString throw,
	 * which is caught and leaves the token null.
	 */
	private static void cacheAudioForVerb(Context context, EasyHandler handler, Verb mVerbToCache, boolean cacheSayAudioOnly){
		
		
		if(mVerbToCache.hasSayAudio()){
			
			
			//get the say audio from the verb object
			Class<?> c = mVerbToCache.getClass();
			Class[] params = new Class[0];
			Object[] paramsObj = new Object[0];
			String mToken = null;
			try{
				Method sayAudioGetter = c.getDeclaredMethod("getSayAudio", params);
				mToken = sayAudioGetter.invoke(mVerbToCache, paramsObj).toString();
			}catch(Exception e){
				Logger.e("Exception calling getSayAudio by reflection ",e);
			}
			if(mToken != null){
				FileUtils.cacheAudioFileByUrlOrToken(context, handler, mToken);
			}
		}	
		
		if(cacheSayAudioOnly != false){
			return;
		}
		/*
		 * If the verb is a verblist, cache the audio tokens
		 * of its first list item.
		 */
		if(mVerbToCache.getClass().equals(VerbList.class)){
			
			VerbList mList = (VerbList)mVerbToCache;
			
			ListItem mListItem = mList.getFirstListItem();
			if(mListItem != null){
				if(mListItem.getAudio() != null){
					String[] itemAudioTokens = mListItem.getAudio().split(",");
					for(String mItem : itemAudioTokens){
						FileUtils.cacheAudioFileByUrlOrToken(context, handler, mItem);	
					}
					
					
				}
			}
			
		}
		
		
	}
	
	
	
	public boolean shouldRecognizeOnInit(){
		boolean mRet = false;
		
		// Starting from a headset goes straight to speech recognition.
		if(getInitSource().equals(SequenceManager.INIT_SOURCE_HEADSET)){
			mRet = true;
		}
		
	
		return mRet;
	}
	
	public void setInitSource(String initSource) {
		Logger.d("init set to " + initSource);
		this.initSource = initSource;
	}
	public String getInitSource() {
		return initSource;
	}
	
	public void setAppAlreadyRunning(boolean mAppAlreadyRunning){
		this.appAlreadyRunning = mAppAlreadyRunning;
	}
	
	public boolean isAppAlreadyRunning() {
		return appAlreadyRunning;
	}
	public void setCurrentlyProcessingVerb(boolean currentlyProcessingVerb) {
		this.currentlyProcessingVerb = currentlyProcessingVerb;
	}
	public boolean isCurrentlyProcessingVerb() {
		return currentlyProcessingVerb;
	}
	private Sequence getPendingWhisperSequence() {
		return currentPendingWhisperSequence;
	}
	private void setPendingWhisperSequence(Sequence whisper_sequence) {
		currentPendingWhisperSequence = whisper_sequence;
	}
	
}
