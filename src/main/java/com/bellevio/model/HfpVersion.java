package com.bellevio.model;

import android.content.Context;
import android.os.AsyncTask;

import com.bellevio.hfp_message.MainMenu;
import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * Tracks server-announced version codes such as "l", "i", "s", "c" and "t_<locale>", and runs the
 * loop that brings each dirty code up to date. Each code is read fresh from preferences through
 * HfpVersionData, so the list in data is rebuilt before every check.
 */
public class HfpVersion {
	
	public static final String USER_METADATA_KEY_PREFIX = "pref_key_meta_";
	
	// Number of failed refresh attempts
	private static int retryCount = 0;
	HfpMessageInterface thisActivity;
	private ArrayList<HfpVersionData> data = new ArrayList<HfpVersionData>();
    
	public static String VERSION_CHECK_STATUS_DONE = "version_check_done";
	public static String VERSION_CHECK_STATUS_BUSY = "version_check_busy";
	
	Context context;
	
	public HfpVersion(Context mContext) {
		context = mContext;
		retryCount = 0;
		refreshData();
	}
	
	private void refreshData() {
		List<String> listOfKeys = D2dPreference.getAllMetaKeys(context);
		
		// Always clear first and rebuild
		data.clear();
		
		for(String key: listOfKeys) {
			// Stripping the CURRENT_ prefix gives back the bare code, e.g.
			// "pref_key_meta_CURRENT_t_en-US" becomes "t_en-US".
			data.add(new HfpVersionData(context, key.replace("pref_key_meta_CURRENT_", "")));
		}
	}
	
	// refreshes data on stale hfpVersionData
	public void cleanDirty(HfpMessageInterface currentActivity) {
		thisActivity = currentActivity;
		context = thisActivity.getContext();
		cleanDirty();
	}
	
	/**
	 * Cleans one code per pass, in the order l, t_<locale>, s, i, c. Each branch either marks its
	 * code clean and recurses, or starts a task whose onPostExecute calls back in here. Every
	 * required dirty code must match one of these branches, because only the exit below cancels
	 * the spinner and goes to the entry point. It is taken when all is clean, or once a request
	 * has failed, leaving what is still dirty to a later run of the loop.
	 */
	private void cleanDirty() {
		if(isDirty() && retryCount < 1) {
			// Show the loading spinner
			thisActivity.getHandler().post(new Runnable() {
				public void run() {
					thisActivity.showSpinner();
				}
			});
			
			// locale is always cleaned first if dirty
			String mTmpCode = getDirtyCode("l");
			
			// Locale goes first because the translation branch looks up its code by the i18n
			// locale, and the subscription menu depends on the locale.
			if(mTmpCode != null) {
				Logger.d("cleaning l : " + mTmpCode);
				HfpVersionData mTmp = new HfpVersionData(context, mTmpCode);
								
				// update the i18n system for the new locale
				thisActivity.getI18n().setLocale(mTmp.getPendingValue());
				
				// if the locale has changed so will the menu options as they are locale driven
				HfpVersionData mTmpSubscription = new HfpVersionData(context, "s");
				// Setting current to "0" only makes "s" dirty if a pending value other than "0"
				// was received. For example, pending "5" becomes dirty, while pending "0" stays
				// clean.
				mTmpSubscription.setAsDirty();
				
				// after submission of new locale, clean the version
				mTmp.setAsClean();
				// recursive call to continue cleaning
				cleanDirty();
			} else {
				// With the i18n locale "en-US" this matches codes starting with "t_en-US".
				mTmpCode = getDirtyCode("t_" + thisActivity.getI18n().getLocale());
				if(mTmpCode != null) {
					// If the request fails, the translation code stays dirty, so a later run of
					// the loop picks it up again.
					Logger.d("cleaning " + mTmpCode);
					// a translation has been detected for the currently set locale, refresh captions
					new RefreshTranslationsTask(this, thisActivity).execute();
				} else {
					mTmpCode = getDirtyCode("s");
					if(mTmpCode != null) {
						// Subscription is dirty, the task calls back into cleanDirty when done
						Logger.d("cleaning " + mTmpCode);
						// The task's onPostExecute marks both "s" and "i" clean whether or not the
						// fetch worked, so the icon branch is not reached after a subscription
						// refresh.
						new InflateMenuTask(thisActivity, this).execute(new boolean[]{true});
					} else {
						mTmpCode = getDirtyCode("i");
						if(mTmpCode != null) {
							Logger.d("cleaning " + mTmpCode);
							// clear the icon cache to ensure the latest from the server
							FileUtils.clearIconCache(context);
							HfpVersionData mTmp = new HfpVersionData(context, mTmpCode);
							// set as clean
							mTmp.setAsClean();
							cleanDirty();
						} else {
							mTmpCode = getDirtyCode("c");
							if(mTmpCode != null) {
								// The "c" code is only marked clean here; no config is fetched in
								// this loop.
								HfpVersionData mTmp = new HfpVersionData(context, mTmpCode);
								// set as clean
								mTmp.setAsClean();
								cleanDirty();
							}
						}
					}
				}
			}
		} else {
			// exit clean loop, all clean or a request failed
			Logger.d("all clean exiting");
			
			// hide the loading screen and redirect to entry point
			thisActivity.getHandler().post(new Runnable() {
				// Posted through the activity's handler so the UI calls run on that handler's
				// thread.
				public void run() {
					thisActivity.cancelSpinner();
					thisActivity.runtimeEntryPoint();
				}
			});
		}
	}
	
	public static String getCurrentVersionCheckStatus(Context context) {
		D2dPreference pref = new D2dPreference(context);
		return pref.getPref("pref_key_user_version_check_status", VERSION_CHECK_STATUS_DONE);
	}
	
	public static void setCurrentVersionCheckStatus(Context context, String mValue) {
		D2dPreference pref = new D2dPreference(context);
		pref.setPref("pref_key_user_version_check_status", mValue);
	}
	
	/**
	 * True at the first code that is both required and dirty. It rereads preferences, because
	 * other HfpVersionData instances save their changes directly.
	 */
	public boolean isDirty() {
		boolean result = false;
		
		refreshData();
		
		for(HfpVersionData dataElement: data) { 
			String mCode = dataElement.getCode();
			if(!isRequiredToBeCleanCode(mCode)) {
				Logger.i("skipping unrequired dirty element " + mCode);
				continue;
			}
			if(dataElement.isDirty()) {
				Logger.i("checking " + dataElement.getCode() 
						+ " : isDirty : " + dataElement.isDirty() + " : " 
						+ dataElement.getCurrentValue() + " : " 
						+ dataElement.getPendingValue());
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * With the stored locale "en-US": "t_en-US" is required and "t_fr-FR" is not. "s" and "c" are
	 * required only in beta mode. "l" and "i" are always required, and a code the clean loop has
	 * no branch for never is.
	 */
	public boolean isRequiredToBeCleanCode(String mCode) {
		boolean result = false;
		// This default matches the locale default HfpVersionData uses for "l".
		String mLocale = new D2dPreference(context).getPref("pref_key_user_locale", "en-US");
		
		// translations of locales other than the selected one are never required, nor are codes
		// other than l, s, i and c, which the clean loop has no branch for
		if(Arrays.asList("l", "s", "i", "c").contains(mCode)
				|| mCode.startsWith("t_" + mLocale)) {
			
			String[] codesNotRequiredForBasic = {"s", "c"};
			
			if(DeviceUtils.isInBetaMode(context)
					|| !Arrays.asList(codesNotRequiredForBasic).contains(mCode)) {
				result = true;
			}
		} 
		return result;
	}
	
	/**
	 * Prefix match, so "t_en-US" also matches codes that extend it. Returns the first hit in
	 * preference order, or null if none match.
	 */
	public String getDirtyCode(String mCodeToMatch) {
		String mCode = null;
		
		refreshData();
		
		for(HfpVersionData dataElement: data) { 
			mCode = dataElement.getCode();
			if(mCode.startsWith(mCodeToMatch) 
					&& isRequiredToBeCleanCode(mCode)
					&& dataElement.isDirty()) {
				return mCode;
			}
		}
		
		return null;
	}
	
	public List<HfpVersionData> getData() {
		return data;
	}
	
	public void incrementRetryCount() {
		retryCount++;
	}
	
	/**
	 * Example: <hfp_response version="l:en-US|t:2|c:3|i:4"> stores pending values l=en-US, c=3 and
	 * i=4, plus t_en-US=2. Only pending values are written, so any value that differs from its
	 * current value becomes dirty. Every pair must contain a colon, or mValue[1] throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static void parseVersionString(Context mContext, String mHfpXmlTag) {
		if(mHfpXmlTag != null) {
			Logger.d("parsing version string :: " + mHfpXmlTag);
			
			// cut out all the junk in the tag
			mHfpXmlTag = mHfpXmlTag.replace("<hfp_response version=\"", "");
			mHfpXmlTag = mHfpXmlTag.replace("\">", "");
			
			// A tag with no version attribute is unchanged by the replacements above, so it is
			// skipped here along with the empty string.
			if(!mHfpXmlTag.equals("<hfp_response>") && mHfpXmlTag.length() >= 1) {
				// In here we are left with a string that looks like l:en-US|t:2|c:3|i:4
				// explode each value into it's parts and store them
				String[] mPairs = mHfpXmlTag.split("\\|");
				String l_value = "";
				String t_value = "";
				for(String s : mPairs) {
					String[] mValue = s.split(":");
					
					// if the locale is the key keep track of it for later
					if(mValue[0].equals("l")) {
						l_value = mValue[1];
					}
					
					// the translation value is stored later with the locale as part of the key
					if(mValue[0].equals("t")) {
						t_value = mValue[1];
					} else {
						HfpVersionData tmp = new HfpVersionData(mContext, mValue[0]);
						tmp.setPendingValue(mValue[1]);
						tmp.save();
					}
				}
				
				// if no locale or version is found do not continue
				if(l_value.length() > 0 && t_value.length() > 0) {
					HfpVersionData tmp = new HfpVersionData(mContext, "t_" + l_value);
					tmp.setPendingValue(t_value);
					tmp.save();
				}
			}
		}
	}
	
	// 
	// API CALLS
	//
	
	public static boolean getWhisperConfigFromApi(Context context) {
		// Returns true only for a 200 response whose body parses to a non-null WhisperConfig that
		// was saved.
		boolean ret = false;
		
		// Setup the constant postObjFields		
		HttpPostObj httpPostObj = new HttpPostObj(context, "/hapi/whisper_setup.xml");
		
		Logger.d("refreshing whisper config from api");
		HttpHelper httpHelper = new HttpHelper(context, null);	
			
		// try to make the request
		HttpResponseObj httpResponseObj = httpHelper.postToHttp(httpPostObj);
		if(httpResponseObj.getResponseCode() == 200) {
			String xml = httpResponseObj.getHfpResponse();
			Serializer serial = new Persister();
			try {
				// A non-strict read lets Simple XML ignore elements that WhisperConfig does not
				// map.
				WhisperConfig whisperConfig = serial.read(WhisperConfig.class, xml, false);
				if(whisperConfig != null) {
					whisperConfig.save(context);
					
					// successful refresh of api data, return true is success
					ret = true;
				}
			} catch (Exception e) {
				Logger.e("Exception attempting to parse response from whisper settings api " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			Logger.e("Exception refresh whisper config from api");
			Logger.e(httpResponseObj);
		}
		
		return ret;
	}
	
	/**
	 * Returns true only when a forced refresh succeeded and a menu could be read back from
	 * storage.
	 */
	public static boolean getSubscriptionsFromApi(HfpMessageInterface thisActivity, boolean forceRefreshFromServer) {
		boolean ret = false;
		
		if(forceRefreshFromServer) {
			ret = MainMenu.refreshSubcriptions(thisActivity.getContext(), thisActivity.getHandler());
		}
		MainMenu mMainMenu = MainMenu.inflateMainMenuFromStorage(thisActivity.getContext(), thisActivity.getHandler());
		if(mMainMenu == null) {
			// No subscriptions found in storage
			ret = false;
		}
		
		// set the subscription manager up
		thisActivity.getSequenceManager().initMainMenu(mMainMenu);
		
		// if a new set of data has been downloaded cache it's various parts
		if(forceRefreshFromServer) {
			thisActivity.getSequenceManager().cacheMainMenuAudioAndIcons();
		}
		
		return ret;
	}
	
	/**
	 * Performs a blocking request, so it must run off the UI thread. On success it stores the
	 * caption XML per locale and marks "t_<locale>" clean.
	 */
	public static boolean getTranslationsFromApi(Context context) {
		
		Logger.d("refreshing translations from api in hfpVersion");
		boolean ret = false;
		D2dPreference mPref = new D2dPreference(context);
		String locale = mPref.getPref("pref_key_user_locale", "en-US");
		
		// Setup the constant postObjFields		
		HttpPostObj httpPostObj = new HttpPostObj(context, "/hapi/get_app_translations.xml");
		httpPostObj.addNameValuePair("locale", locale);
		HttpHelper httpHelper = new HttpHelper(context, null);
		
		// try to make the request
		HttpResponseObj httpResponseObj = httpHelper.postToHttp(httpPostObj);
		if(httpResponseObj.getResponseCode() == 200) {
			String captionXml = httpResponseObj.getHfpResponse();
			mPref.setPref("pref_key_user_caption_file_" + locale, captionXml);
			HfpVersionData mLocaleVersionData = new HfpVersionData(context, "t_" + locale);
			mLocaleVersionData.setAsClean();
			mLocaleVersionData.save();
			ret = true;
		} else {
			Logger.e("Exception refreshing translation data from  from api");
			Logger.e(httpResponseObj);
		}
		
		return ret;
	}
	
	/**
	 * Returns true only for a 200 response that parses to non-null AccessNumbers and is saved.
	 */
	public static boolean getAccessNumbers(Context context) {
		boolean ret = false;
		
		// Setup the constant postObjFields		
		HttpPostObj httpPostObj = new HttpPostObj(context, "/hapi/get_access_numbers.xml");
		
		Logger.d("refreshing access numbers from api");
		HttpHelper httpHelper = new HttpHelper(context, null);			
		
		// try to make the request
		HttpResponseObj httpResponseObj = httpHelper.postToHttp(httpPostObj);
		if(httpResponseObj.getResponseCode() == 200) {
			String xml = httpResponseObj.getHfpResponse();
			Serializer serial = new Persister();
			try {
				AccessNumbers accessNumbers = serial.read(AccessNumbers.class, xml, false);
				if(accessNumbers != null) {
					accessNumbers.save(context);
					
					// successful refresh of api data, return true is success
					ret = true;
				}
			} catch (Exception e) {
				Logger.e("Exception attempting to parse response from access numbers api " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			Logger.e("Exception refresh access numbers from api");
			Logger.e(httpResponseObj);
		}
		
		return ret;
	}

	//
	// ASYNC TASKS
	//

	/*
	 * Pulls the initial metadata (translations, access numbers, icons and,
	 * in beta mode, subscriptions and whisper config) and then returns to
	 * the runtime entry point.
	 */
	public static class InitialMetaPullTask extends AsyncTask<Void, Void, Void> {
		
		Context context;
		HfpMessageInterface thisActivity;
		boolean initialTasksComplete = true;
		
		public InitialMetaPullTask(HfpMessageInterface mThisActivity) {
			thisActivity = mThisActivity;
			context = thisActivity.getContext();
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.d("starting InitialMetaPullTask");
            
            thisActivity.showSpinner();
        }	
		
		@Override
		protected Void doInBackground(Void... params) {
			
			initialTasksComplete = getTranslationsFromApi(context);
			thisActivity.getI18n().reload();
			
			initialTasksComplete &= getAccessNumbers(context);
			
			// set the selected_access_number to the default one
			D2dPreference mPref = new D2dPreference(context);
			// This runs after the access numbers are saved, so the default ID comes from the fresh
			// data.
			mPref.setPref("pref_key_selected_access_number", (new AccessNumbers(context)).getDefaultAccessNumberId());
			
			// Cache required icon set to disk
			// non subscription ques, these are needed for whispers and phone_call
			IconFactory iconFactory = new IconFactory(context, thisActivity.getHandler());
			iconFactory.cacheIconToDisk("phone_call");
			iconFactory.cacheIconToDisk("whisper_green");
			iconFactory.cacheIconToDisk("whisper_blue");
			
			// Only some of the api run on basic
			if(DeviceUtils.isInBetaMode(context)) {
				boolean res = getSubscriptionsFromApi(thisActivity, true);
				if(res) {
					// Newly downloaded subscriptions so mark subscriptions, icons
					// and config as clean
					HfpVersionData mTmpSubscription = new HfpVersionData(context
							, "s");
					// Only a successful subscription download marks "s", "i" and "c" clean. The
					// whisper config is fetched either way.
					mTmpSubscription.setAsClean();
					mTmpSubscription.save();
					HfpVersionData mTmpIcons = new HfpVersionData(context
							, "i");
					mTmpIcons.setAsClean();
					mTmpIcons.save();
					HfpVersionData mTmpWhisper = new HfpVersionData(context
							, "c");
					mTmpWhisper.setAsClean();
					mTmpWhisper.save();
				}
				getWhisperConfigFromApi(context);
				
				// initialTasksComplete is always true here for beta
				initialTasksComplete = true;
			}
			
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			Logger.d("completing InitialMetaPullTask :: result " + initialTasksComplete);
        	if(initialTasksComplete) {
        		// The flag is set only when the pull counted as complete.
        		DeviceUtils.setInitialMetaPullComplete(context, true);
        	}
        	
        	if(thisActivity != null) {
        		thisActivity.cancelSpinner();
        		thisActivity.runtimeEntryPoint();
        	}
		}
	}
	
	/**
	 * Refreshes captions for the stored locale, then hands control back to the clean loop, whether
	 * the refresh worked or failed.
	 */
	public static class RefreshTranslationsTask extends AsyncTask<Void, Void, Void> {

		HfpMessageInterface mHook;
		Context context;
		boolean updateWentOk = false;
		HfpVersion thisInstance;
		
		public RefreshTranslationsTask(HfpVersion mHfpVersion, HfpMessageInterface mCurrentActivity) {
			mHook = mCurrentActivity;
			context = mCurrentActivity.getContext();
			thisInstance = mHfpVersion;
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

		@Override
		protected Void doInBackground(Void... params) {
			updateWentOk = getTranslationsFromApi(context);
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
			
			if(!updateWentOk) {
				// an error occurred so count the failure
				thisInstance.incrementRetryCount();
			} else {
				// reload the i18n lookup cache to 
				// get the new data into the page
				mHook.getI18n().reload();
			}
			
			thisInstance.cleanDirty();
        }
		
	}
	
	/**
	 * Holds the version check status at BUSY while the whisper config is fetched. It is reset to
	 * DONE whatever the fetch returns.
	 */
	public static class RefreshWhisperSettingsTask extends AsyncTask<Void, Void, Void> {

		HfpMessageInterface thisActivity;
		Context context;
		boolean callbackOnComplete = false;
		
		public RefreshWhisperSettingsTask(HfpMessageInterface mCurrentActivity, boolean mCallbackOnComplete) {
			thisActivity = mCurrentActivity;
			context = thisActivity.getContext();
			callbackOnComplete = mCallbackOnComplete;
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            // set the version check status of the app to busy
            setCurrentVersionCheckStatus(context, VERSION_CHECK_STATUS_BUSY);
        }

		@Override
		protected Void doInBackground(Void... params) {
			getWhisperConfigFromApi(context);
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
			
            // set the version check status of the app to done
            setCurrentVersionCheckStatus(context, VERSION_CHECK_STATUS_DONE);
        }
	}
	
	/**
	 * Sends the locally saved whisper settings to the server. The outcome is only logged.
	 */
	public static class UpdateWhisperSettingsTask extends AsyncTask<Void, Void, Void> {

		HfpMessageInterface thisActivity;
		Context context;
		
		public UpdateWhisperSettingsTask(HfpMessageInterface mCurrentActivity) {
			thisActivity = mCurrentActivity;
			context = thisActivity.getContext();
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

		@Override
		protected Void doInBackground(Void... params) {
			
			// Get the whisperConfig after it's been updated
			// and transmit it to the server
			WhisperConfig whisperConfig = WhisperConfig.getWhisperConfig(context);
			
			// Setup the constant postObjFields		
			HttpPostObj httpPostObj = new HttpPostObj(context, "/hapi/whisper_setup.xml");
			httpPostObj.addNameValuePair("update", "true");
			httpPostObj.addNameValuePair("whisper_mode", whisperConfig.getWhisperMode());
			
			// Populate all the subscriptions
			for(Subscription sub: whisperConfig.getSubscriptions()) {
				
				// skipping the sms_subscription_id
				if(!sub.getSubId().equals("sms_subscription_id")) {
					// Each subscription is sent as a field named "sub_id_<id>", e.g. "sub_id_7".
					httpPostObj.addNameValuePair("sub_id_" + sub.getSubId(), sub.getAllowWhispers());
				}
			}
			
			Logger.d("attempting to update whisper info to api");
			HttpHelper httpHelper = new HttpHelper(context, null);	
			
			// try to make the request
			HttpResponseObj httpResponseObj = httpHelper.postToHttp(httpPostObj);
			if(httpResponseObj.getResponseCode() == 200) {
				Logger.d("Whisper update was successful");
			} else {
				Logger.e("Exception updating whisper config to api");
				Logger.e(httpResponseObj);
			}
			
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
        	
        }
	}
	
	/**
	 * The two-argument constructor ties the task to the clean loop. The other shows and cancels
	 * its own spinner and ends in onRuntimeInitCompleted.
	 */
	public static class InflateMenuTask extends AsyncTask<boolean[], Void, Void> {
		HfpMessageInterface thisActivity;
		boolean fromCleanDirty;
		boolean forceRefreshFromServer;
		HfpVersion currentInstance;
		 
		public InflateMenuTask(HfpMessageInterface mHfpMessageInterface) {
			thisActivity = mHfpMessageInterface;
			fromCleanDirty = false;
		}
		
		public InflateMenuTask(HfpMessageInterface mHfpMessageInterface, HfpVersion mCurrentInstance) {
			thisActivity = mHfpMessageInterface;
			currentInstance = mCurrentInstance;
			fromCleanDirty = true;
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            if(!fromCleanDirty) {
            	// show spinner if not called from CleanDirty
            	// handled by cleanDirty otherwise
            	thisActivity.showSpinner();
            }
        }

		@Override
		protected Void doInBackground(boolean[]... params) {
			
			// The caller must pass a boolean array with at least one element; it says whether to
			// force a refresh from the server.
			forceRefreshFromServer = params[0][0];
			getSubscriptionsFromApi(thisActivity, forceRefreshFromServer);
			
			return null;
		}

		@Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            
            // The codes are marked clean without checking whether the fetch succeeded.
            if(forceRefreshFromServer || fromCleanDirty) {
				// Mark subscription and icon data as clean
        		HfpVersionData mTmp = new HfpVersionData(thisActivity.getContext()
        				, "s");
        		mTmp.setAsClean();
        		HfpVersionData mTmpIcons = new HfpVersionData(thisActivity.getContext()
        				, "i");
        		mTmpIcons.setAsClean();

            }
            
            // if called from clean dirty, continue cleaning
			// the remaining dirty atoms
			if(fromCleanDirty) {
				currentInstance.cleanDirty();
			} else {
				thisActivity.cancelSpinner();
				thisActivity.onRuntimeInitCompleted();
			}
        }
	}
	
	/**
	 * Status 426 means a mandatory upgrade and 418 an optional one. Both dialogs are posted to the
	 * activity's handler.
	 */
	public static class CheckAppVersionTask extends AsyncTask<Void, Void, Void> {
		
		HfpMessageInterface thisActivity = null;
		Context context = null;
		
		public CheckAppVersionTask(HfpMessageInterface mCurrentActivity) {
			thisActivity = mCurrentActivity;
			context = thisActivity.getContext();
		}
		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
		
		@Override
		protected Void doInBackground(Void... params) {
    		// Setup the constant postObjFields		
			HttpPostObj httpPostObj = new HttpPostObj(context, "/hapi/check_app_version.xml");
			httpPostObj.addNameValuePair("os", "android");
			httpPostObj.addNameValuePair("app_build_number", DeviceUtils.getAppVersionCode(context));
			
			HttpHelper httpHelper = new HttpHelper(context, thisActivity.getHandler());	
			
			// try to make the request
			final HttpResponseObj httpResponseObj = httpHelper.postToHttp(httpPostObj);
			if(httpResponseObj.getResponseCode() == 200) {
				Logger.d("App Version is up to date - no upgrade required");
			} else if(httpResponseObj.getResponseCode() == 426) {
				Logger.d("App Version is not up to date - mandatory upgrade");
				thisActivity.getHandler().post(new Runnable() {
		            public void run() {
		            	thisActivity.displayUpgradeDialog(true, httpResponseObj.getResponseMessage());
		            }
		        });
			} else if(httpResponseObj.getResponseCode() == 418) {
				Logger.d("App Version is not up to date - optional upgrade");
				thisActivity.getHandler().post(new Runnable() {
		            public void run() {
		            	thisActivity.displayUpgradeDialog(false, httpResponseObj.getResponseMessage());
		            }
		        });
			} else {
				Logger.e("Exception doing app version check to api");
				Logger.e(httpResponseObj);
			}
			return null;
		}
		
		@Override
        protected void onPostExecute(Void result) {
			
		}
	}
}
