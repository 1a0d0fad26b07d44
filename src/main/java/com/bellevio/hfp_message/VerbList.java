/*
 * Steps through the items of a list element from the XML script; each item has comma-separated
 * audio tokens and its own menu. process applies jump_to once, then starts a ListItemPlayer
 * thread. That thread plays the intro once, caches and plays the current item, and pre-caches the
 * next item. It then asks the handler to start listening or reports the verb complete.
 * onRecognitionCompleted forwards a match, replays after an error prompt, or advances
 * mCurrentListItemIndex. halt clears the player's volatile flag, which the player checks between
 * steps.
 */
package com.bellevio.hfp_message;

import android.os.Bundle;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.AudioSpinner;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.Logger;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "list")
public class VerbList extends Verb {
	
    /**
     * jumpTo matches these ignoring case, but ListItemPlayer.run compares jumpTo to JUMP_TO_START
     * exactly, so "Start" moves to the first item without playing the intro.
     */
    private final String JUMP_TO_START = "start";
    private final String JUMP_TO_END = "end";
    
	@Attribute
	private String title = "";
	@Attribute(name="say_audio",required=false)
	private String say_audio = "";
	@Attribute(name="say",required=false)
	private String say = "";
	@Attribute
	private String icon = "";
	/**
	 * Bound from inline list_item children; its order is the playback order that
	 * mCurrentListItemIndex walks.
	 */
	@ElementList(inline=true,name="list_item",required=false)
	private ArrayList<ListItem> listItems = null;
	/**
	 * Either start, end (any case) or the id of a list item; process applies it only on its first
	 * call.
	 */
	@Attribute(name="jump_to",required=false)
	private String jumpTo = "";
	/**
	 * The string "true" makes the next player skip the item's audio and go straight to listening;
	 * the error-prompt callback sets it, and the skipping player resets it to "false".
	 */
	@Attribute(name="skip_to_menu",required=false)
	private String skipToMenu = "";

	/**
	 * Keeps jump_to from being applied again when the list is re-processed after a prompt, so the
	 * index reached by then is kept.
	 */
	private boolean jumpToCompleted = false;
	
	/**
	 * Set once the list's say_audio intro has played, so the intro plays at most once per
	 * instance.
	 */
	private boolean introCompleted = false;
	
	private boolean okToMoveToNext = false;
	
	private int mCurrentListItemIndex = 0;
	
	ListItemPlayer listPlayer;
	
	public VerbList(@Attribute(name="sub_id") String mSubId, @Attribute(name="title") String mTitle,
			@Attribute(name="say_audio") String mAudio,
			@Attribute(name="icon") String mIcon) {
		setTitle(mTitle);
		setSayAudio(mAudio);
		setSubId(mSubId);
		setIcon(mIcon);
		setList(new ArrayList<ListItem>());
		mCurrentListItemIndex = 0;
	}
	
	
	/**
	 * Keeps mVerb as this list's parent but gives each item's menu this list as its parent;
	 * VerbMenu.setParentVerb passes that on to its menu items, so verbs under an item see the list
	 * as parent.
	 */
	public void setParentVerb(Verb mVerb) {
		parentVerb = mVerb;
		for (ListItem listItem : listItems) {
			VerbMenu menu = listItem.getMenu();
			menu.setParentVerb(this);
		}
	}
	
	/**
	 * Besides the base halt, this clears okToMoveToNext and the player's working flag; clearing
	 * the flag also stops current playback, and the player skips its remaining steps at its next
	 * check.
	 */
	public void halt()
	{
		super.halt();
		Logger.d("halting verb list");
		setOkToMoveToNext(false);
		if (listPlayer != null) {
			listPlayer.setShouldBeWorking(false);
		}
	}
	
	public void process(HfpMessageInterface mCurrentActivity)
	{
		super.process(mCurrentActivity);
		if (!DeviceUtils.isNetworkAvailable(currentActivity.getContext())) {
			stopAndShowMainMenu();
		}else {
			// jump_to positions the index only the first time; later calls resume from the current
			// item.
			if (!jumpToCompleted) {
				jumpTo(getJumpTo());
				jumpToCompleted = true;
			}
	    	listPlayer = new ListItemPlayer(currentActivity, this);
			listPlayer.start();
		}
	}

	/**
	 * Handles the speech result for the current item. Example: on no match without barge-in, the
	 * no-match prompt plays, skipToMenu becomes "true" and the list is processed again, so it
	 * listens again on the same item. On no input without barge-in, it moves to the next item, or
	 * completes after the last one.
	 */
	public void onRecognitionCompleted(RecognitionResult mRecognitionResult)
	{
		final HfpMessageInterface mHook = currentActivity;
		EasyHandler handler = currentActivity.getHandler();
        // A match is passed on by id through the handler with a process-menu-item update; the list
        // index does not change.
        if (mRecognitionResult.gotMatch()) {
        	String newMenuId = mRecognitionResult.getMatch().getId();
        	String mMatchText = mRecognitionResult.getMatch().getName();
        	doToast(mMatchText);
        	handler.putString(EasyHandler.KEY_MENU_ITEM_ID, newMenuId);
        	handler.sendUpdateNow(EasyHandler.UPDATE_TYPE_PROCESS_MENU_ITEM);
        } else {
        	String mErrorString = null;
        	String mErrorAudioToken = null;
            // Only a no-match result gets an error prompt; no input only shows a toast, and any
            // other result neither toasts nor plays.
            if (mRecognitionResult.getResult().equals(RecognitionResult.RESULT_MATCH_NONE)){
            	mErrorString = mHook.getI18n().t("voice_rec_no_match");
            	mErrorAudioToken = mHook.getSequenceManager().getGlobalPromptToken(GlobalPrompt.NO_MATCH);
            }
            if (mRecognitionResult.getResult().equals(RecognitionResult.RESULT_NO_INPUT)) {
            	mErrorString = mHook.getI18n().t("voice_rec_no_input");
            }
            if (mErrorString != null) {
            	doToast(mErrorString);
            }
			final boolean mWasABargeIn = mRecognitionResult.wasBargeInReceivedWhilePlaying();
			if (mErrorAudioToken != null) {
				final String finalErrorToken = mErrorAudioToken;
    			Logger.d("playing error audio token :: " + mErrorAudioToken);
    	        final VerbList list = this;
    	        // The error prompt plays on its own thread. Its completion callback re-processes
    	        // the current verb, first marking the list to skip the item audio unless there was
    	        // a barge-in.
    	        Thread tAudio = new Thread(new Runnable() {
    	            public void run() {
    	                mHook.getAudioManager().playAudioUrlOrToken(finalErrorToken, new D2dAudioManager.AudioCompletedListener() {
    	                    public void onAudioCompleted() {
    	                    	if (!mWasABargeIn) {
    	                    		list.setSkipToMenu("true");
    	                    	}
    	                    	mHook.getHandler().sendUpdateNow(EasyHandler.UPDATE_TYPE_PROCESS_CURRENT_VERB); 
    	                    }
    	                });            	
    	            }
    	        });
    	        tAudio.start();
			}else {
        		//without a barge-in we move on to the next item
            	if (!mWasABargeIn) {
            		if (incrementCurrentListItem()) {
                		handler.sendUpdateNow(EasyHandler.UPDATE_TYPE_PROCESS_CURRENT_VERB); //we have another item
            		}else {
                		handler.sendUpdateNow(EasyHandler.UPDATE_TYPE_VERB_COMPLETE); //no more items we are complete
            		}
            	}else {
        			//user barged in but we have no match
        			handler.sendUpdateNow(EasyHandler.UPDATE_TYPE_PROCESS_CURRENT_VERB);
            	}
			}        	
        }
	}	
	
	@Override
	public boolean incrementCurrentListItem() {
		boolean ret = false;
		if (mCurrentListItemIndex < listItems.size() - 1){
			ret = true;
			mCurrentListItemIndex++;
		}
		return ret;
	}

	@Override
	public boolean decrementCurrentListItem() {
		if (mCurrentListItemIndex > 0) mCurrentListItemIndex--;
		return true;
	}

	@Override
	public MenuItem getMenuItemById(String menuItemId, boolean setAsCurrentMenuItem) {
		Logger.d("searching for menuItemId :: "+ menuItemId);
        if(listItems!=null && listItems.size()>0){
            // The current item's menu is searched first, so a command on an item is that item's.
            ArrayList<ListItem> searched = new ArrayList<ListItem>(listItems);
            searched.add(0, searched.remove(mCurrentListItemIndex));
            for(ListItem listItem: searched) {
            	VerbMenu myMenu = listItem.getMenu();
            	if (myMenu != null) {
            		MenuItem ret = myMenu.getMenuItemById(menuItemId, setAsCurrentMenuItem);
                	if (ret != null) {
                		return ret;
                	}
            	}else {
            		// An item without a menu is logged and skipped, and the search goes on.
            		Logger.e("list item " + listItem.getMainTitle() + " menu is null");
            	}
            }
        }
        return null;
	}	
	
    public ListItem getFirstListItem() {
        return (listItems!=null && listItems.size()>0) ? listItems.get(0):null;
    }	
	
    public ListItem getCurrentListItem() {
        return (listItems!=null && listItems.size()>0) ? listItems.get(mCurrentListItemIndex):null;
    }

    public ListItem getNextListItem() {
        return (mCurrentListItemIndex < listItems.size() - 1) ? listItems.get(mCurrentListItemIndex + 1) : null;
    }
    
    /**
     * start and end are matched ignoring case; any other value is an item id matched exactly, and
     * an id no item has leaves the index unchanged. Example: "END" on four items sets the index to
     * 3.
     */
    private void jumpTo(String mJumpTo) {
    	if (mJumpTo.toLowerCase().equals(JUMP_TO_START)) {
    		mCurrentListItemIndex = 0;
    	}else if (mJumpTo.toLowerCase().equals(JUMP_TO_END)) {
    		mCurrentListItemIndex = listItems.size() - 1;
    	}else {
	    	for (int index = 0; index < listItems.size(); index++) {
	    		ListItem item = listItems.get(index);
	    		if (item.getId().equals(mJumpTo)) {
	    			mCurrentListItemIndex = index;
	    			break;
	    		}
	    	}
    	}
    }
	
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		// Stored as given and URL-decoded on each read, so "%20" and "+" both come back as spaces.
		return URLDecoder.decode(title);
	}
	public void setSayAudio(String audio) {
		this.say_audio = audio;
	}
	public String getSayAudio() {
		return say_audio;
	}
	
	public void addListItem(ListItem mListItem) {
		mListItem.setParentVerb(this);
		this.listItems.add(mListItem);
	}

	private void setList(ArrayList<ListItem> arrayList) {
		this.listItems = arrayList;
	}	
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public String getIcon() {
		return icon;
	}
	public void setJumpTo(String jumpTo) {
		this.jumpTo = jumpTo;
	}
	public String getJumpTo() {
		return this.jumpTo;
	}
	
	public void setOkToMoveToNext(boolean okToMoveToNext) {
		this.okToMoveToNext = okToMoveToNext;
	}

	public boolean isOkToMoveToNext() {
		return okToMoveToNext;
	}
	
	public void setSkipToMenu(String skipToMenu) {
		this.skipToMenu = skipToMenu;
	}
	
	public boolean shouldSkipToMenu() {
		return skipToMenu.equals("true") ? true : false;
	}
	
	public void setIntroCompleted(boolean introCompleted) {
		this.introCompleted = introCompleted;
	}
	
	public boolean isIntroCompleted() {
		return introCompleted;
	}
	
	public void setSay(String say) {
		this.say = say;
	}
	
	public String getSay() {
		return this.say;
	}
	
	
    /**
     * Runs one pass over the current item: optional intro, caching, playback, then the hand-off to
     * listening or completion. It shares the index, introCompleted and the skip flag with the
     * outer list.
     */
    class ListItemPlayer extends Thread {
    	HfpMessageInterface activityHook;
    	VerbList verbList;
    	/**
    	 * Volatile because halt writes it from another thread while run and the pre-cache thread
    	 * read it.
    	 */
    	private volatile boolean shouldBeWorking;
    	/**
    	 * Copy of the list's skip flag taken when the player is built, so a later change affects
    	 * only the next player.
    	 */
    	private boolean skipToMenu;
    	
    	public ListItemPlayer(HfpMessageInterface mHook, VerbList mVerbList) {
    		this.activityHook = mHook;
    		this.verbList = mVerbList;
    		setOkToMoveToNext(true);
    		setSkipToMenu(verbList.shouldSkipToMenu());
    		setShouldBeWorking(true);
    	}
    	
        public void run() {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            if (shouldBeWorking() ) { //we check this in case Verb list thread was halted before thread started
		        // With no items, only the list's say_audio plays, then the verb reports complete.
		        if (verbList.getCurrentListItem() == null) {
		        	Logger.d("In list with no items ... just play the audio and finish");
		        	activityHook.getAudioManager().playAudioUrlOrToken(verbList.getSayAudio());
		        	activityHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_VERB_COMPLETE);
		        }else {
		    		Logger.d(" process Verb List - current item " + verbList.getCurrentListItem().getMainTitle());
		    		if (DeviceUtils.isInBetaMode(activityHook.getContext())) {
		    			activityHook.getHandler().post(new Runnable() {
		    				public void run() {
		    					activityHook.displayListUI(verbList, false);
		    				}
		    			});
		    		} //updates the screen with the list
		    		if (shouldBeWorking()) {     //check again in case we were halted meanwhile
						// The intro plays only on the first run, and only when jump_to is exactly
						// start.
						if (!verbList.isIntroCompleted() && verbList.getJumpTo().equals(JUMP_TO_START)) {
							activityHook.getAudioManager().playAudioUrlOrToken(verbList.getSayAudio());
							verbList.setIntroCompleted(true);
						} 
		    			ListItem currentItem = verbList.getCurrentListItem();
		    			String[] audioTokens = currentItem.getAudio().split(",");
		    			EasyHandler handler = activityHook.getHandler();
		    	        // When skipping, none of the audio work below runs and the flag is
		    	        // cleared, so only one run skips.
		    	        if (! shouldSkipToMenu()) {
					    	AudioSpinner as = new AudioSpinner(activityHook.getAudioManager());
					    	if (FileUtils.preCacheRequired(activityHook.getContext(), audioTokens)) {
		    	    			as.start();
		    	    		}
					    	handler.sendUpdate(EasyHandler.UPDATE_TYPE_SHOW_SPINNER);

		    	    		for (String token : audioTokens) {
		    	    			FileUtils.cacheAudioFileByUrlOrToken(activityHook.getContext(), activityHook.getHandler(), token);
		    	    		}
					    	as.stopPlaying();
					    	activityHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_HIDE_SPINNER);
			    	        //go get next list item ahead of time for caching
					    	ListItem nextItem = verbList.getNextListItem();
							// The next item's tokens are cached on a low-priority thread that
							// stops between tokens once the player is halted.
							if (shouldBeWorking() && nextItem != null) {
						    	final String[] nextItemAudioTokens = nextItem.getAudio().split(",");
						    	Thread tPreCache = new Thread(new Runnable() {
					            	public void run() {
					            		for (String token : nextItemAudioTokens) {
					            			Logger.d("-------------------------->>>>> pre-caching file " + token);
					            			if (!shouldBeWorking()) {
												Logger.files("list was halted while pre-caching to breaking out");
												break;
											}
					            			FileUtils.cacheAudioFileByUrlOrToken(activityHook.getContext(), activityHook.getHandler(), token);
					            		}
					            	}
						    	  });
						    	tPreCache.setPriority(Thread.MIN_PRIORITY);
						    	tPreCache.start();
							}
						    if (DeviceUtils.isInBetaMode(activityHook.getContext())) {
						    	Bundle mExtra = new Bundle();
						    	mExtra.putInt(EasyHandler.KEY_BARGE_IN_LEVEL, 1);
						    	mExtra.putString(EasyHandler.KEY_UI_MENU_ID, currentItem.getMenu().getId());
						    	mExtra.putBoolean(EasyHandler.KEY_FALL_THROUGH_MODE_ON, false);
						    	activityHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_START_BACKGROUND_LISTENING,mExtra);
							}
							try {
								Thread.sleep(250);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					    	
							// Halt is checked before each token; once it is cleared, playback
							// stops and no later token plays.
							for (String token : audioTokens) {
								Logger.d("ListPlayer playing file " + token);
								if (activityHook.getAudioManager() != null) {
									if (!shouldBeWorking()) {
										activityHook.getAudioManager().stopPlaying();
										Logger.e("halt called while playing list items so exiting for loop");
										break; //VERY IMPORTANT TO BREAK OUT !
									}else {
										activityHook.getAudioManager().playAudioUrlOrToken(token);
									}
								}
							}
							Logger.d("VerbList exiting for loop");
							activityHook.getAudioManager().stopPlaying();
						}else {
							// Both the player's copy and the list's string are reset, so the next
							// player plays the item normally.
							setSkipToMenu(false);
							verbList.setSkipToMenu("false");
						}
			    		// Beta mode asks the handler to start listening, with continued listening
			    		// when background listening is allowed for this list; other modes complete
			    		// the verb without listening.
			    		if (shouldBeWorking()) {       //check again in case we were halted meanwhile
				    		Logger.d("in ListPlayer starting Recognize");
					    	if (DeviceUtils.isInBetaMode(activityHook.getContext())) {
					    		if (activityHook.getAudioManager().shouldListenInBackground(verbList)) {
					    			Bundle mBundle = new Bundle();
					    			mBundle.putBoolean(EasyHandler.KEY_CONTINUE_LISTENING, true);
					    			activityHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_START_LISTENING,mBundle); //set to listen in background 
					    		}else {
					    			activityHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_START_LISTENING); //set NOT to listen in background 
					    		}
					    	}else {
					    		activityHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_VERB_COMPLETE);
					    	}
			    		}
				    	Logger.e("======================> ListPlayer exiting <<<====================");	
		    		}
		        }//list not null
            }//halt
        }// end of run
		private boolean shouldSkipToMenu() {
			return skipToMenu;
		}

		private void setSkipToMenu(boolean skipToMenu) {
			this.skipToMenu = skipToMenu;
		}
		
		public void setShouldBeWorking(boolean shouldBeWorking) {
			// Stops current playback whichever value is set, so creating a player and halting one
			// both cut off audio.
			activityHook.getAudioManager().stopPlaying();
			this.shouldBeWorking = shouldBeWorking;
		}
		private boolean shouldBeWorking() {
			return shouldBeWorking;
		}
    }// end of list thread
}
