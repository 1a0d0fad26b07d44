/*
 * Holds the top-level menu, parsed from XML kept in a shared preference, along with optional
 * global prompts. refreshSubcriptions fetches new XML from the server and caches it.
 * inflateMainMenuFromStorage parses the cached copy, and when that fails it refreshes once and
 * parses again. Parent links are not part of the XML, so setParentVerbOnChildren must run after
 * each parse before items can step through their verbs. A selected item, if any, drives
 * getCurrentMenuItem and reset.
 */
package com.bellevio.hfp_message;

import android.content.Context;

import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.model.D2dPreference;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name="main_menu")
public class MainMenu extends VerbMenu {
	
    private MainMenuItem currentMenuItem = null;
    
    @ElementList(name="globals", required=false, type = GlobalPrompt.class)
    private List<GlobalPrompt> globalPrompts = new ArrayList<GlobalPrompt>();
	
    /**
     * Used when the XML carries no say_audio attribute; the say audio is then set to null.
     */
    public MainMenu(@Attribute(name="id") String mId) {
        setId(mId);
        setSayAudio(null);
    }
    
    public MainMenu(@Attribute(name="id") String mId,
    				@Attribute(name="say_audio") String mAudio) {
    	setId(mId);
        setSayAudio(mAudio);
    }

    public void setGlobalPrompts(List<GlobalPrompt> globalPrompts) {
        this.globalPrompts = globalPrompts;
    }
    
    public List<GlobalPrompt> getGlobalPrompts() {
        return globalPrompts;
    }

    /**
     * Waits for the HTTP call and returns true only for a non-null response with status 200, after
     * storing its body under pref_key_user_main_menu_xml. Any other outcome is logged and leaves
     * the stored XML untouched.
     */
    public static boolean refreshSubcriptions(Context mContext,
                                              EasyHandler handler) {
		Logger.d("about to refresh subscription info from api");
		HttpPostObj mPostObj = new HttpPostObj(mContext);
		mPostObj.setApi("/hapi/list_subscriptions.xml");
		HttpHelper httpHelper = new HttpHelper(mContext, handler);
		HttpResponseObj mHttpResponse = httpHelper.postToHttp(mPostObj);
		boolean refreshed = false;
		if ((mHttpResponse!=null)&&(mHttpResponse.getResponseCode()==200)) {
			String hfpMessage = mHttpResponse.getHfpResponse();
			D2dPreference d2dPrefs = new D2dPreference(mContext);
			d2dPrefs.setPref("pref_key_user_main_menu_xml", hfpMessage);
			refreshed = true;
			Logger.d("Main menu xml updated to /n"+hfpMessage);
		} else {
			Logger.e(mHttpResponse);
			refreshed = false;
		}
    	return refreshed;
    }
    
    public static MainMenu inflateMainMenuFromStorage(Context mContext,
                                                      EasyHandler handler) {
    	MainMenu tmpMainMenu;
    	D2dPreference d2dPrefs = new D2dPreference(mContext);
    	String mainMenuXML = d2dPrefs.getPref("pref_key_user_main_menu_xml");
        if ((tmpMainMenu = deserialize(mainMenuXML))!=null) {
    		// it was already deserialized
            tmpMainMenu.setParentVerbOnChildren();
        } else {
        	// download a fresh copy
            Logger.e("MainMenu XML in prefs was bad so downloading fresh from server");
            // The refresh result is not checked. If the refresh fails, the preference still holds
            // the same bad XML, the second parse fails too, and null is returned.
            refreshSubcriptions(mContext, handler);
            mainMenuXML = d2dPrefs.getPref("pref_key_user_main_menu_xml");
            if ((tmpMainMenu = deserialize(mainMenuXML))!=null) {
                tmpMainMenu.setParentVerbOnChildren();
            } else {
            	tmpMainMenu = null;
            }
        }
        return tmpMainMenu;
    }
    
    /**
     * Returns null both for an empty string, which is never parsed, and for XML the reader
     * rejects. The false argument turns off strict mode, so elements and attributes without a
     * matching field are ignored.
     */
    public static MainMenu deserialize(String mainMenuXML) {
    	Serializer serial = new Persister();
    	MainMenu tmpMainMenu;
        if (mainMenuXML.length() < 1) {
            tmpMainMenu = null;
        } else {
            try {
                tmpMainMenu =  serial.read(MainMenu.class, mainMenuXML, false);
            } catch (Exception ex) {
                Logger.e("Exception deserializing MainMenu from storage", ex);
                tmpMainMenu = null;
            }
        }
        return tmpMainMenu;
    }
    
    /**
     * Need to re-set the parent verb on the children who were never 
     * deserialized.
     */
    public void setParentVerbOnChildren() {
    	// Links each item's sequence verbs back to this menu; MenuItem.setParentVerb skips items
    	// without a sequence.
    	for (MenuItem menuItem : this.menuItems) {
			menuItem.setParentVerb(this); //MUST HAPPEN FOR getNextVerb to work
		}
    }

    /**
     * Returns the currentMenuItem or the first one when none are selected
     * null if none in main menu  
     */
    @Override public MenuItem getCurrentMenuItem() {
        if (currentMenuItem!=null) {
            return currentMenuItem;
        } else if (menuItems!=null && !menuItems.isEmpty()) {
            return menuItems.get(0); // return 1st
        } else {
            return null;
        }
    }
    
    /**
     * With a selection, only that item's sequence is rewound and the selection is cleared. With
     * none, every item's sequence is rewound to before its first verb.
     */
    public void reset() {
        if (currentMenuItem!=null) {
            currentMenuItem.reset();
            currentMenuItem = null;
        } else {
        	List <MenuItem> mainItems = this.getMenuItems();
            for (MenuItem menuItem:mainItems) {
                menuItem.reset();
            }        
        }
    }
    
    public void addMainMenuItem(MainMenuItem mMainMenuItem) {
        menuItems.add(mMainMenuItem);
    }
}
