/*
 * Wraps one private SharedPreferences file named after the package with the suffix "_preferences".
 * Each getter and setter fetches that file again, and each setter commits synchronously. Keys are
 * grouped by prefix: "pref_key_user_" for user data and "pref_key_meta_" for version metadata.
 * clearUser and clearVersionMetaData remove just their prefix group, and clearAll empties the
 * file.
 */
package com.bellevio.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.bellevio.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class D2dPreference {
	/**
	 * Private mode limits the file to this app.
	 */
	public final static int PREFS_MODE = Context.MODE_PRIVATE;
	private String prefsName = null;
	Context context;
	
	public D2dPreference(Context mContext) {
		this.context = mContext;
		prefsName = getPrefsName(mContext);
	}
	
	public static String getPrefsName( Context mContext ) {
		return mContext.getPackageName() + "_preferences";
	}
	
	public void clearAll() {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		SharedPreferences.Editor editor = settings.edit();
		editor.clear();
		editor.commit();
	}
	
	public void clearUser() {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		SharedPreferences.Editor editor = settings.edit();
		
		// getAll gives a snapshot, and removals through the editor take effect only at commit, so
		// looping over the keys while removing is allowed.
		Map<String, ?> allSettings = settings.getAll();
		
		Logger.d("clear user preferences");
		
		for ( String key : allSettings.keySet() ) {
			if ( key.startsWith("pref_key_user_")) {
				Logger.d ("deleting preference key :: " + key);
				editor.remove(key);				
			}
		}
		editor.commit();
	}
	
	public void clearVersionMetaData() {
		
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		SharedPreferences.Editor editor = settings.edit();
		
		Map<String, ?> allSettings = settings.getAll();		
		Logger.d("clear version metadata");
		
		for ( String key : allSettings.keySet() ) {
			if ( key.startsWith("pref_key_meta_")) {
				Logger.d ("deleting metadata key :: " + key);
				editor.remove(key);				
			}
		}
		editor.commit();
	}
	
	/**
	 * Static so it can run without an instance. Matches only keys starting with
	 * "pref_key_meta_CURRENT", a narrower set than clearVersionMetaData removes.
	 */
	public static List<String> getAllMetaKeys(Context context) {
		List<String> tmp = new ArrayList<String>();
		SharedPreferences settings = context.getSharedPreferences(getPrefsName(context), PREFS_MODE);
		Map<String, ?> allSettings = settings.getAll();
		
		for ( String key : allSettings.keySet() ) {
			if ( key.startsWith("pref_key_meta_CURRENT")) {
				tmp.add(key);
			}
		}
		
		return tmp;
	}
	
	public boolean contains(String key) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		return settings.contains(key);
	}
	
	/**
	 * Returns "" for a missing key. A key stored with another type makes getString throw
	 * ClassCastException.
	 */
	public String getPref( String prefKey ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		return settings.getString(prefKey, "");
	}
	
	public String getPref( String prefKey, String defValue ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		return settings.getString(prefKey, defValue);
	}
	
	/**
	 * Missing keys read as false.
	 */
	public Boolean getBooleanPref( String prefKey ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		return settings.getBoolean(prefKey, false);
	}
	
	public Boolean getBooleanPref( String prefKey, boolean bDefault ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		return settings.getBoolean(prefKey, bDefault);
	}
	
	/**
	 * Missing keys read as -1, which cannot be told apart from a stored -1.
	 */
	public int getIntPref( String prefKey ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		return settings.getInt(prefKey, -1);
	}
	
	public int getIntPref( String prefKey, int defValue ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		return settings.getInt(prefKey, defValue);
	}
	
	public float getFloatPref( String prefKey, float mDefault ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		return settings.getFloat(prefKey, mDefault);
	}
	
	public void setPref( String prefName, String prefValue ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(prefName, prefValue);
		// commit writes synchronously and blocks the calling thread until done.
		editor.commit();
	}
	
	public void setPref( String prefName, Boolean prefValue ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(prefName, prefValue);
		editor.commit();
	}

	public void setPref( String prefName, int prefValue ) {
		SharedPreferences settings = context.getSharedPreferences(prefsName, PREFS_MODE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(prefName, prefValue);
		editor.commit();
	}
	
}
