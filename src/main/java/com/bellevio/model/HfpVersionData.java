package com.bellevio.model;

import android.content.Context;

import com.bellevio.utils.Logger;

/**
 * One version code stored as two preferences, CURRENT_ and PENDING_. It is dirty whenever the two
 * differ. Nothing is written until save.
 */
public class HfpVersionData {
	
	String currentKey;
	String pendingKey;
	
	Context context;
	D2dPreference pref;
	
	private String code;
	private String currentValue;
	private String pendingValue;
	
	public HfpVersionData(Context mContext, String mCode) {
		context = mContext;
		code = mCode;
		pref = new D2dPreference(context);
		
		// For example, the code "i" uses "pref_key_meta_CURRENT_i" and "pref_key_meta_PENDING_i".
		currentKey = "pref_key_meta_CURRENT_" + getCode();
		pendingKey = "pref_key_meta_PENDING_" + getCode();
		
		// When locale is not set on first run, english is the default
		if(mCode.equals("l")) {
			setCurrentValue(pref.getPref(currentKey, "en-US"));
		} else {
			setCurrentValue(pref.getPref(currentKey, "0"));
		}
		// pending value defaults to 0 unless otherwise set
		setPendingValue(pref.getPref(pendingKey, "0"));
	}
	
	public boolean isDirty() {
		// if current certified value does not match last synced external value
		// it is dirty
		if(!getCurrentValue().equals(getPendingValue())) {
			return true;
		}
		
		return false;
	}
	
	public void setAsClean() {
		Logger.d("Setting " + getCode() + " as clean value is :: " + getPendingValue());
		// tick over the stored value to the pending value that has been synced
		// and save it to disk
		setCurrentValue(getPendingValue());
		save();
	}
	
	public void setAsDirty() {
		// set the value to a symbolic not yet set value to cause isDirty to
		// bounce true. Used to force a reset in some situations.
		setCurrentValue("0");
		save();
	}
	
	public void save() {
		Logger.d("Saving version data code : " + getCode()
				+ " | " + getCurrentValue()
				+ " | " + getPendingValue());
		pref.setPref(currentKey, getCurrentValue());
		pref.setPref(pendingKey, getPendingValue());
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String storedValue) {
		this.currentValue = storedValue;
	}

	public String getPendingValue() {
		return pendingValue;
	}

	public void setPendingValue(String pendingValue) {
		this.pendingValue = pendingValue;
	}
}
