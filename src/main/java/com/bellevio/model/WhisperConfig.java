package com.bellevio.model;

import android.content.Context;

import com.bellevio.hfp.HandsFreePlusBase;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.I18n;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.util.ArrayList;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name = "whisper_setup")
public class WhisperConfig {

	
    /**
     * Has no annotation, so it is not written to XML. It is true after save and false right after
     * a successful read.
     */
    private boolean bUpdatesMade = false;

	@Attribute(name = "whisper_mode")
	private String whisperMode = null;

	/**
	 * Modes are strings taken from the whisper_mode attribute and compared with equals.
	 */
	public static final String WHISPER_MODE_ON = "2";
	public static final String WHISPER_MODE_OFF = "0";
	
	// its allow_whispers value is mirrored in pref_key_user_whisper_sms_config
	public static final String SMS_SUBSCRIPTION_ID = "sms_subscription_id";
	
	@ElementList(inline = true, required = false)
	private ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

	/**
	 * getWhisperConfig never returns null, so this returns the stored mode.
	 */
	public static String getCurrentWhisperStatus(Context mContext){
		String whispers = WHISPER_MODE_OFF;
		WhisperConfig whisperConfig = getWhisperConfig(mContext);
		if(whisperConfig != null){
			whispers = whisperConfig.getWhisperMode();
		}
		return whispers;
	}
	
	public static boolean areWhispersOn(Context mContext){
		boolean whispersAreOn = false;
		WhisperConfig whisperConfig = getWhisperConfig(mContext);
		if(whisperConfig != null && whisperConfig.getWhisperMode().equals(WHISPER_MODE_ON)){
			whispersAreOn = true;
		}
		return whispersAreOn;
	}
	
	
	public static boolean shouldPlaySms(Context mContext){
		boolean playSms = false;
		// we're only going to play sms messages _if_ we're not in beta mode, or if we are 
		// and whispers are on - which means we should even be checking to see if whispers 
		// are turned on for sms messages
		boolean continueCheck = false;
		boolean shouldCheckBasedOnBetaStatus = !DeviceUtils.isInBetaMode(mContext);
		
		// Non-beta devices go straight to the sms setting; beta devices need whisper mode on
		// first.
		if(shouldCheckBasedOnBetaStatus || areWhispersOn(mContext)){
			continueCheck = true;
		}
		
		if(continueCheck){
			Subscription smsSubscription = getSMSSubscription(mContext);
			// Only the exact string "true" enables sms playback.
			if(smsSubscription != null && smsSubscription.getAllowWhispers().equals("true")){
				playSms = true;
			}
		}
		return playSms;
	}
	/**
	 * Turns whisper mode off and disables whispers for every subscription except sms.
	 */
	public void resetToNonBetaMode(){
		// the sms subscription stays at whatever state the user's
		// preferences had it at
		setWhisperMode(WHISPER_MODE_OFF);
		// Changes only this object; nothing is stored until save is called.
		for(Subscription mSubscription : subscriptions){
			if(!mSubscription.getSubId().equals(SMS_SUBSCRIPTION_ID)){
				mSubscription.setAllowWhispers("0");
			}
		}
	}
	
	
	/**
	 * A parse failure, including no stored XML yet, is replaced by an OFF config and saved. The
	 * mode is also forced OFF and saved when the device is not registered or has no guid. After
	 * either case wereUpdatesMade returns true. The sms subscription is always rebuilt from its
	 * own preference.
	 */
	public static WhisperConfig getWhisperConfig(Context mContext){
		D2dPreference mPref = new D2dPreference(mContext);
		String mPushGuid = mPref.getPref("pref_key_user_device_guid");
		
		WhisperConfig whisperConfig;
		String whisperXml = mPref.getPref("pref_key_user_whisper_config");
		Serializer serial = new Persister();
		try {
			whisperConfig = serial.read(WhisperConfig.class, whisperXml,
					false);
			// The save calls below set this back to true.
			whisperConfig.setUpdatesMade(false);
		} catch (Exception e) {
			Logger.w("Exception loading whisper setup xml - setting some sane defaults");
			whisperConfig = new WhisperConfig();
			whisperConfig.setWhisperMode(WHISPER_MODE_OFF);
			whisperConfig.save(mContext);
		}
		
		// add in the actual sms subscription settings, before any save below copies them back
		whisperConfig.addSubscription(getSMSSubscription(mContext));
		
		// if we're not registered, or have no push_guid we're not going to allow whisperMode!
		if(!mPref.getBooleanPref("pref_key_user_registered_with_bellevio") || mPushGuid == null
				|| mPushGuid.length() <1){
			whisperConfig.setWhisperMode(WhisperConfig.WHISPER_MODE_OFF);
			whisperConfig.save(mContext);
		}
		
		return whisperConfig;
	}
	
	
	
	
	/**
	 * A subscription with the same id only has its allowWhispers replaced. A new one goes to index
	 * 0, so sms heads the list. Nothing happens when the list is null.
	 */
	private void addSubscription(
            Subscription mSubscription) {
		if(getSubscriptions() != null){
			boolean exists = false;
			for(Subscription sub : getSubscriptions()){
				if(sub.getSubId().equals(mSubscription.getSubId())){
					exists = true;
					sub.setAllowWhispers(mSubscription.getAllowWhispers());
					break;
				}
			}
			if(!exists){
				subscriptions.add(0, mSubscription);
			}
		}
		
	}


	/**
	 * The application context must be HandsFreePlusBase, or the cast throws. An unset preference
	 * gives "false".
	 */
	private static Subscription getSMSSubscription(Context mContext){
		I18n i18n = ((HandsFreePlusBase)mContext.getApplicationContext()).getI18n();
		D2dPreference mPref = new D2dPreference(mContext);
		String smsValue = mPref.getPref("pref_key_user_whisper_sms_config","false");
		
		Subscription smsSubscription = new Subscription();
		smsSubscription.setSubId(SMS_SUBSCRIPTION_ID);
		smsSubscription.setAllowWhispers(smsValue);
		smsSubscription.setIcon("text");
		smsSubscription.setName(i18n.t("preferences_sms_subscription_label"));
		return smsSubscription;
	}
	
	

	/**
	 * The sms setting is copied into its own preference. getWhisperConfig reads that preference
	 * back over the XML copy, so the preference wins.
	 */
	public void save(Context mContext){
		
		setUpdatesMade(true);
		D2dPreference mPref = new D2dPreference(mContext);

		// pull out the sms subscription settings and save them to the sms prefs

		Subscription smsSetting = getSubscription(this, SMS_SUBSCRIPTION_ID);
		
		if(smsSetting != null){
			mPref.setPref("pref_key_user_whisper_sms_config", smsSetting.getAllowWhispers());
		}
		
		
		String xml = StringUtils.toXml(this);
		
		mPref.setPref("pref_key_user_whisper_config", xml);
		Logger.d("new whisper config is \n" + xml);
	}
	

	public static Subscription getSubscription(WhisperConfig whisperConfig, String mSubId){
		ArrayList<Subscription> subscriptions = whisperConfig
				.getSubscriptions();
		if (subscriptions != null) {
			for (Subscription sub : subscriptions) {
				if (sub.getSubId().equals(mSubId)) {
					return sub;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Stores "true" or "false" on every subscription with that id. An unknown id changes nothing,
	 * and nothing is saved.
	 */
	public void setWhispersAllowed(String subId, boolean isChecked) {

		// ensure the proper subscription's value is updated
		for (Subscription sub : subscriptions) {
			if (sub.getSubId().equals(subId)) {
				sub.setAllowWhispers(isChecked+"");
			}
		}
	}

	/**
	 * sends the current whisper settings to the server
	 */
	public static void updateSettingsToServer(
			HfpMessageInterface thisActivity) {
		(new HfpVersion.UpdateWhisperSettingsTask(
				thisActivity)).execute();
	}

	/**
	 * retrieves the latest settings from the server
	 */
	public static void refreshSettingsFromServer(
			HfpMessageInterface thisActivity,
			boolean callbackOnComplete) {
		(new HfpVersion.RefreshWhisperSettingsTask(
				thisActivity, callbackOnComplete)).execute();
	}

	
	public void setSubscriptions(ArrayList<Subscription> subscriptions) {
		this.subscriptions = subscriptions;
	}

	public ArrayList<Subscription> getSubscriptions() {
		return subscriptions;
	}

	
	public void setWhisperMode(String whisperStatus) {
		this.whisperMode = whisperStatus;
	}

	public String getWhisperMode() {
		return whisperMode;
	}


	public void setUpdatesMade(boolean bUpdatesMade) {
		this.bUpdatesMade = bUpdatesMade;
	}


	public boolean wereUpdatesMade() {
		return bUpdatesMade;
	}
}
