/*
 * Runs a menu element from the XML script as a verb; menu_item and main_menu_item children are
 * kept together as MenuItem. process posts displayMenu to the handler thread, then plays a short
 * silence clip on a background thread. The clip's completion calls startListeningAndPlayPrompt,
 * which plays say_audio (or help_audio in help mode) and, when that finishes, asks the handler to
 * start listening. isHaltCalled is checked before each stage, so a halted menu stops advancing,
 * and halt stops any current audio.
 */
package com.bellevio.hfp_message;

import android.os.Bundle;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.hfp.R;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Logger;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.ElementListUnion;

@Root(name = "menu")
public class VerbMenu extends Verb {

		//menus are a list of menu items or main menu items
	    @Attribute(required=false) private String id = "";
		@Attribute(required=false) private String title = "";
		
		@Attribute(name="say",required=false) private String sayText = "";
		
		@Attribute(name="say_audio", required=false) private String sayAudio = "";
		
		/**
		 * Has no default, so it may be null; help mode then falls back to sayAudio.
		 */
		@Attribute(name="help_audio", required=false) private String helpAudio;

	    //this is a list of menu or main menu items, both held as MenuItem
		//ie. menu items (for lists, options, etc) and main menu items (for roots of the tree).
	    @ElementListUnion({@ElementList(entry="menu_item", type=MenuItem.class, inline=true), @ElementList(entry="main_menu_item", type=MainMenuItem.class, inline=true)})
	    public List<MenuItem> menuItems = new ArrayList<MenuItem>();
	    
	    private MenuItem currentMenuItem = null; //the item last looked up with setAsCurrentMenuItem

		public static final String MODE_NORMAL = "normal_mode";
		public static final String MODE_HELP = "help_mode";
		
		/**
		 * Read by process for the next prompt; startListeningAndPlayPrompt resets it to
		 * MODE_NORMAL, so help mode lasts for one prompt only.
		 */
		private String audioMode;
	    public VerbMenu() {
	    	super();
	   		setId("");
	    	setTitle("");
	    	setSayText("");
	    	setSayAudio("");
	    	setAudioMode(MODE_NORMAL);
	    }	    
	    public VerbMenu(@Attribute(name="id") String mId) {
	   		setId(mId);
	    	setTitle("");
	    	setSayText("");
	    	setSayAudio("");
	    	setAudioMode(MODE_NORMAL);
	    }
	    public VerbMenu(@Attribute(name="id") String mId, @Attribute(name="title") String title, @Attribute(name="say") String text, @Attribute(name="say_audio") String audio) {
			setId(mId);
			setTitle(title);
			setSayText(text);
			setSayAudio(audio);
	    	setAudioMode(MODE_NORMAL);
		}

	    public void halt()
	    {
	    	super.halt();
	    	// Skips stopping audio while no activity is attached.
	    	if (currentActivity != null) {
	        	D2dAudioManager am = currentActivity.getAudioManager();
	    		if (am != null) {
	        	    am.stopPlaying();
	        	}    		
	    	}
	    }
	    
	    public void process(final HfpMessageInterface mCurrentActivity)
	    {
	        super.process(mCurrentActivity);
			final HfpMessageInterface mHook = currentActivity;
			final VerbMenu menu = this;
	        // Halt is checked here and again before the audio thread starts, since the posted
	        // display runs later on the handler thread.
	        if (!isHaltCalled()) {
		        mCurrentActivity.getHandler().post(new Runnable() {
		            public void run() {
		            	// The menu is shown with a flag telling whether background listening is on
		            	// for it.
		            	if (mHook.getAudioManager().shouldListenInBackground(menu)) {
		            		mHook.displayMenu(menu, true);
		            	}else {
		            		mHook.displayMenu(menu, false);
		            	}
		            }
		        });
		        
		        if (!isHaltCalled()) {
			        Thread tAudio = new Thread(new Runnable() {
			        	D2dAudioManager.AudioCompletedListener initialSilenceListener = new D2dAudioManager.AudioCompletedListener() {
	                        public void onAudioCompleted() {
	                        	Logger.d("initial mainmenu silence audio is done starting main intro");
	    		    	        startListeningAndPlayPrompt(audioMode);
	                        }
	                    };
	    	            public void run() {
	    	            	//play a short bit of silence first, then the prompt and listening start
	                    	mHook.getAudioManager().playAudioFile(R.raw.silence_150,initialSilenceListener);           	
	    	            }
	    	        });
	    	        tAudio.start();
		        }
	        }
	    }
	    /**
	     * Blocks the calling thread for 250 ms, then starts the prompt thread. When the prompt
	     * finishes, a start-listening update is sent, with continued listening when background
	     * listening is on, unless the menu was halted meanwhile.
	     */
	    public void startListeningAndPlayPrompt(String mAudioMode) {
			final String audioModeNow = mAudioMode;
	    	final HfpMessageInterface mHook = currentActivity;
	    	Bundle mExtra = new Bundle();
	    	mExtra.putString(EasyHandler.KEY_UI_MENU_ID, getId());
	    	mExtra.putBoolean(EasyHandler.KEY_FALL_THROUGH_MODE_ON, true);
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	        if (!isHaltCalled()) {
		        final VerbMenu menu = this;
		        Thread tAudio = new Thread(new Runnable() {
		            public void run() {
		            	String mAudioToken = menu.getSayAudio();
		            	//first we check to see if we are in help_mode and if so we look for help_audio
		            	if (audioModeNow.equals(MODE_HELP) && menu.getHelpAudio() != null) mAudioToken = menu.getHelpAudio();
		                mHook.getAudioManager().playAudioUrlOrToken(mAudioToken,new D2dAudioManager.AudioCompletedListener() {
		                    public void onAudioCompleted() {
		                		// Checked again at completion, so halting during the prompt keeps
		                		// listening from starting.
		                		if (!menu.isHaltCalled()) {
		                			if (mHook.getAudioManager().shouldListenInBackground(menu)) {
				                    	Bundle mBundle = new Bundle();
				            			mBundle.putBoolean(EasyHandler.KEY_CONTINUE_LISTENING, true);
				            			mHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_START_LISTENING,mBundle);
		                			}else {
		                				mHook.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_START_LISTENING);
		                			}
		                		}
		                    }// end of onAudioCompleted
		                });            	
		            }
		        });
		        tAudio.start();
		        // Reset right after the prompt thread starts; that thread has already captured the
		        // mode in audioModeNow.
		        setAudioMode(MODE_NORMAL);
	        }
	    }
	    
		/**
		 * Each menu item gets mVerb, not this menu, as its parent.
		 */
		public void setParentVerb(Verb mVerb)
		{
			parentVerb = mVerb;
			for (MenuItem item : menuItems) {
				item.setParentVerb(mVerb);
			}
		}
		
	    public void setId(String id)
	    {
	    	this.id = id;
	    }
	    public String getId()
	    {
	    	return this.id;
	    }
	    
		public void setTitle(String title)
		{
			this.title = title;
		}
		public String getTitle()
		{
			// Title and say text are stored raw and URL-decoded on each read.
			return URLDecoder.decode(this.title);
		}
		
		public void setSayText(String text)
		{
			this.sayText = text;
		}
		public String getSayText()
		{
			return URLDecoder.decode(this.sayText);
		}		
		
		public List<MenuItem> getMenuItems()
		{
			// Returns the live list, so changes made by callers affect this menu.
			return this.menuItems;
		}
		
		public void addMenuItem(MenuItem mMenuItem)
		{
			this.menuItems.add(mMenuItem);
		}
		
		public void setSayAudio(String audio)
		{
			this.sayAudio = audio;
		}
		public String getSayAudio()
		{
			return this.sayAudio;
		}
		
	    /**
	     * Linear search by exact id: with duplicate ids the first wins, and no match returns null
	     * without changing currentMenuItem. When setAsCurrentMenuItem is true, the hit is also
	     * recorded for getCurrentMenuItem.
	     */
	    public MenuItem getMenuItemById(String menuItemId, boolean setAsCurrentMenuItem)
	    {
	    	MenuItem mMenuItem = null;
		    for (Iterator<MenuItem> iterator = this.menuItems.iterator(); iterator.hasNext();) {
		        mMenuItem = iterator.next();
		        if (mMenuItem.getId().equals(menuItemId)) {
		        	if (setAsCurrentMenuItem)setCurrentMenuItem(mMenuItem); //lets set the drillDown item for ourselves
		        	return mMenuItem;
		        }
		    }
	    	return null;
	    }

	    public void setCurrentMenuItem(MenuItem currentMenuItem) {
			this.currentMenuItem = currentMenuItem;
		}

		public MenuItem getCurrentMenuItem() {
			return currentMenuItem;
		}

		//helpAudio is what is played in help mode 
		
		public void setHelpAudio(String helpAudio) {
			this.helpAudio = helpAudio;
		}
		public String getHelpAudio() {
			return helpAudio;
		}
		
		public void setAudioMode(String audioMode) {
			this.audioMode = audioMode;
		}
		public String getAudioMode() {
			return audioMode;
		}
	    
}
