/*
 * Reads and writes app flags kept in D2dPreference, works out which device it is running on, and
 * builds device and version descriptions. The help-screen and initial-meta-pull flags are keyed
 * with a suffix from getSuffixForMode, so beta and basic users each keep separate values, and
 * switching beta mode changes which keys those getters read. Device identity comes from
 * getDeviceID, which uses the telephony device ID and falls back to the Android secure ID.
 * isD2DDevice matches that ID against a fixed list, and getTargetSystem uses the result to decide
 * whether a stored target environment is honoured. The rest checks connectivity, sends a push
 * registration intent and reads package version data.
 */
package com.bellevio.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bellevio.hfp.R;
import com.bellevio.model.D2dPreference;

public class DeviceUtils {

	
	/**
	 * Defaults to true, so the help screen shows until setShouldShowHelpScreen(false) writes the
	 * key for the current mode.
	 */
	public static boolean shouldShowHelpScreen(Context mContext){
		D2dPreference pref = new D2dPreference(mContext);
		return pref.getBooleanPref("pref_key_user_help_displayed_on_first_login_" + getSuffixForMode(mContext), true);
	}
	public static void setShouldShowHelpScreen(Context mContext, boolean mShouldShow){
		D2dPreference pref = new D2dPreference(mContext);
		pref.setPref("pref_key_user_help_displayed_on_first_login_" + getSuffixForMode(mContext), mShouldShow);
	}
	/**
	 * Defaults to false; in beta mode this reads the "..._beta" key, so switching mode leaves the
	 * other mode's flag untouched.
	 */
	public static boolean isInitialMetaPullComplete(Context mContext){
		D2dPreference pref = new D2dPreference(mContext);
		return pref.getBooleanPref("pref_key_user_initial_meta_pull_complete_" + getSuffixForMode(mContext), false);
	}
	public static void setInitialMetaPullComplete(Context mContext, boolean mComplete){
		D2dPreference pref = new D2dPreference(mContext);
		pref.setPref("pref_key_user_initial_meta_pull_complete_" + getSuffixForMode(mContext), mComplete);
	}
	/**
	 * in order to track beta & basic android users, sets two different stored preferences based 
	 * user's mode. If user is in beta mode it returns "beta" else "basic" 
	 * @param mContext
	 * @return
	 */
	public static String getSuffixForMode(Context mContext){
		return (isInBetaMode(mContext)) ? "beta" : "basic";
	}
	
	/**
	 * Only checks that some access-number text is stored; the text is not parsed. If nothing was
	 * ever stored, the empty default gives false.
	 */
	public static boolean hasAccessNumbers(Context mContext){
		D2dPreference pref = new D2dPreference(mContext);
		String accessNumberXML = pref.getPref("pref_key_user_access_numbers", "");
		return accessNumberXML.length() > 0;
	}
	
	public static boolean isPlayOutTextsOn(Context mContext){
		D2dPreference pref = new D2dPreference(mContext);
		// Stored as the string "true" or "false" rather than as a boolean pref; any other stored
		// value, or a missing key, reads as false.
		return pref.getPref("pref_key_user_whisper_sms_config", "false").equals("true");
	}
	public static void setPlayOutTextsOn(Context mContext, boolean mSMSOn){
		D2dPreference pref = new D2dPreference(mContext);
		if(mSMSOn){
			pref.setPref("pref_key_user_whisper_sms_config", "true");
		}else{
			pref.setPref("pref_key_user_whisper_sms_config", "false");
		}
	}
	
	/*
	 * Beta mode flag, stored in preferences
	 */
	public static boolean isInBetaMode(Context mContext) {
		D2dPreference pref = new D2dPreference(mContext);
		return pref.getBooleanPref("pref_key_user_beta_mode", false);
	}
	public static void setBetaModeOn(Context mContext, boolean mBetaModeOn) {
		D2dPreference pref = new D2dPreference(mContext);
		pref.setPref("pref_key_user_beta_mode", mBetaModeOn);
	}
	
	
	/**
	 * true: a push device guid is stored
	 * @param context
	 * @return
	 */
	public static boolean isRegisteredForPush(Context context) {
		boolean isRegistered;
		D2dPreference pref = new D2dPreference(context);
		String pushToken = pref.getPref("pref_key_user_device_guid");
		// Any non-empty stored GUID counts as registered; the value itself is not checked.
		if(pushToken.length() > 0){
			isRegistered = true;
			Logger.d("device is registered for push");
		}else{
			isRegistered = false;
			Logger.d("device is not registered for push");
		}
		return isRegistered;
	}
	
	public static String getCurrentPushGuid(Context context) {
		D2dPreference pref = new D2dPreference(context);
		String pushToken = pref.getPref("pref_key_user_device_guid");
		return pushToken;
	}
	
	/**
	 * true: registration with bellevio is stored as complete
	 * @param context
	 * @return
	 */
	public static boolean isRegisteredWithBelleVio(Context context) {
		D2dPreference pref = new D2dPreference(context);
		boolean isRegistered = pref.getBooleanPref("pref_key_user_registered_with_bellevio", false);
		return isRegistered;
	}
	
	/**
	 * true: is logged in and registered
	 * @param context
	 * @return
	 */

	public static boolean isUserLoggedInAndRegistered(Context context) {
		D2dPreference pref = new D2dPreference(context);
		boolean isLoggedIn = false;
		String userToken = pref.getPref("pref_key_user_token");
		
		// Both a non-empty user token and the registration-complete flag are needed; a token alone
		// gives false.
		if(userToken.length() >= 1){
			/*require pref_key_user_registered_with_bellevio pref, 
			 * it indicates that registration has been completed
			 */
			boolean bellevioRegistrationComplete = pref.getBooleanPref("pref_key_user_registered_with_bellevio");
			if(bellevioRegistrationComplete){
				isLoggedIn = true;
			}
		}
		return isLoggedIn;
	}
	/**
	 * Non-D2D devices always use production; D2D devices may use a supported
	 * environment or a target containing "192."
	 * @param mContext
	 * @return
	 */
	public static String getTargetSystem(Context mContext){
		// Traced: on a non-D2D device a stored "staging" becomes "production". On a D2D device,
		// "sandbox" is returned from the loop, "test" matches nothing and falls to "production",
		// and "192.x" is returned as stored.
		D2dPreference mPref = new D2dPreference(mContext);
		String mTarget = mPref.getPref("target_system", "production");
		if(!DeviceUtils.isD2DDevice(mContext)){
			mTarget = "production";
		}else{
			// Targets containing "192." skip the supported-environment check and are returned
			// unchanged.
			if(!mTarget.contains("192.")){
				String[] mSupportedEnvironments = {"production", "staging", "sandbox", "development"};
				for(String mEnv : mSupportedEnvironments){
					if(mEnv.equals(mTarget)){
						return mEnv;
					}
				}
				mTarget = "production";
			}
		}
		return mTarget;
	}
	
	public static boolean isProduction(Context mContext) {	
		return DeviceUtils.getTargetSystem(mContext).equals("production");
	}

	public static boolean termsAccepted(Context context) {
		D2dPreference pref = new D2dPreference(context);
		return pref.getBooleanPref("terms_accepted");
	}
	
	public static String getAppAboutText(Context mContext){ 
		// The " - " placeholder stays if the package lookup fails, so the about text still ends
		// with a version part.
		String app_ver = " - ";
        try {
            PackageInfo pk = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            app_ver = pk.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mContext.getString(R.string.pref_about_desc) + " : " + app_ver;
	}
	
	public static String getAppVersionCode(Context mContext){ 
		// Returns an empty string if the package lookup fails.
		String mVersion = "";
        try {
            PackageInfo pk = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            mVersion = pk.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return mVersion;
	}

	public static String getDeviceID(Context context) {

		// getDeviceIMEI returns "" when it catches an exception, and the telephony call may return
		// null; both cases fall back to the Android ID.
		String uniqueId = getDeviceIMEI(context);
		if(uniqueId ==null || uniqueId.length() <= 0  ){
			uniqueId = getAndroidID(context);
		}
		return uniqueId ;
	}
	
	private static String getDeviceIMEI(Context context) {
		String deviceId;
		try {
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Without phone-state permission this call can throw a SecurityException, which is
			// caught below.
			deviceId = mTelephonyMgr.getDeviceId();
		}
		catch (Exception e) {
			Logger.e("Exception attempting to get device IMEI", e);
			deviceId = "";
		}
		return deviceId; 
	} 
	
	
	/**
	 * Returns the Android ID from secure settings
	 * @param context
	 * @return
	 */
	private static String getAndroidID(Context context) {
		return Settings.Secure.getString( context.getContentResolver(),Settings.Secure.ANDROID_ID);
	} 
	
	public static final int SIM_PHONE_NUMBER = 1;
	public static final int SIM_NETWORK_COUNTRY_ISO = 2;
	public static final int SIM_IMEI = 3;
	
	/**
	 * OS:AND|VER:<sdk>|BRD:<brand>|MOD:<model> <product>_<device>|IMEI:|PHONE:|APPVER:<version code>
	 * @param context
	 * @return
	 */
	public static String getDeviceDetails(Context context){
		
		
		// IMEI and phone_number are never assigned here, so the IMEI: and PHONE: fields are always
		// emitted empty.
		String buildVersion = "";
		String brand = "";
		String dev = "";
		String mod = "";
		String IMEI = "";
		String phone_number = "";
		String app_version = "";
		
		try {
			// Build.VERSION.SDK is the API level as a string. Each Build read has its own try, so
			// one failure leaves only that field empty.
			buildVersion =  Build.VERSION.SDK;
		} catch (Exception e1) {			
			e1.printStackTrace();
		}
		try {
			brand = Build.BRAND;
		} catch (Exception e1) {			
			e1.printStackTrace();
		}
		try {
			mod = Build.MODEL + " " + Build.PRODUCT;
		} catch (Exception e1) {			
			e1.printStackTrace();
		}
		try {
			dev = Build.DEVICE;
		} catch (Exception e1) {			
			e1.printStackTrace();
		}
		
        try {
            // Looks up the fixed package name "com.bellevio.hfp" rather than
            // context.getPackageName() as getAppVersionCode does.
            PackageInfo pk = context.getPackageManager().getPackageInfo("com.bellevio.hfp", 0);
            app_version = pk.versionCode + "";
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		// Example output shape: "OS:AND|VER:10|BRD:brand|MOD:model
		// product_device|IMEI:|PHONE:|APPVER:42".
		return 
			"OS:AND|" +
			"VER:" + buildVersion + "|" +
			"BRD:" + brand + "|" +
			"MOD:" + mod + "_" + dev + "|" +
			"IMEI:" + IMEI + "|" +
			"PHONE:" + phone_number + "|" +
			"APPVER:" + app_version;
	}
	/**
	 * Sends the C2DM registration intent
	 * @param context
	 */
	public static void requestPushRegistration(Context context) {
		Logger.d("sending google push registration intent");
		// Addressed to the Google services framework package. The PendingIntent in the "app" extra
		// identifies this app to the registration service. startService returns without waiting
		// for any result.
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),0)); // boilerplate
		registrationIntent.putExtra("sender", "c2dm@push-sender.example");  
		context.startService(registrationIntent);
	}
	/***
	 * Check whether the network connection is available
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Returns true as soon as any network reports CONNECTED; a null manager or a null network
		// array gives false.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
		    NetworkInfo[] info= cm.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * get phone number (line 1) from the telephony manager
	 * @param mContext
	 * @return
	 */
	public static String getPhoneNumber(Context mContext){
		String mPhoneNumber = "";
		TelephonyManager mTelephonyMgr;
		try{
			mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			// The initial "" is kept only when an exception is thrown; otherwise whatever
			// getLine1Number returns, including null, is passed through.
			mPhoneNumber = mTelephonyMgr.getLine1Number();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return mPhoneNumber;
	}
	
	public static boolean isD2DDevice(Context mContext) {
		boolean isD2dDev = false;
		// Matched against getDeviceID, so an entry can match either a telephony ID or an Android
		// ID. The loop keeps going after a match, which does not change the result.
		String allowedDevices[] = {"000000000000000","354781049038612", "358537045892808", "A0000015D13389", "dc3efb2b96edd87a", "356525044975833", "355302040818925" }; 
		String thisDevice = DeviceUtils.getDeviceID(mContext);

		for(String deviceId : allowedDevices){
			if(thisDevice.equals(deviceId)){
				isD2dDev = true;
			}
		}		
		return isD2dDev;
	}
	
	/**
	 * Uses the same matching as isD2DDevice against two entries that both appear in the
	 * isD2DDevice list, so true here implies isD2DDevice is also true.
	 */
	public static boolean isRonansDevice(Context mContext) {
		boolean isRDev = false;
		String allowedDevices[] = {"354781049038612", "A0000015D13389" }; 
		String thisDevice = DeviceUtils.getDeviceID(mContext);

		for(String deviceId : allowedDevices){
			if(thisDevice.equals(deviceId)){
				isRDev = true;
			}
		}		
		return isRDev;
	}

	/**
	 * The single entry also appears in the isD2DDevice list.
	 */
	public static boolean isGalaxyII(Context mContext) {
		boolean isRDev = false;
		String allowedDevices[] = { "358537045892808" }; 
		String thisDevice = DeviceUtils.getDeviceID(mContext);

		for(String deviceId : allowedDevices){
			if(thisDevice.equals(deviceId)){
				isRDev = true;
			}
		}		
		return isRDev;
	}
}
