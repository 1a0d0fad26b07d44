/*
 * Builds absolute URLs for API and web-view paths by joining a scheme, a host and a path that is
 * forced to start with a slash. The host comes from the configured target system and the partner
 * name. getURL is the entry point HttpPostObj uses: strings that already start with http pass
 * through, other strings go through getUrl, and a malformed result comes back as null. getUrl
 * overwrites instance fields with each call's path and result.
 */
package com.bellevio.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.bellevio.hfp.R;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlFactory
{

	/**
	 * Both are overwritten by every getUrl call and hold only the last path and URL built.
	 */
	private String strURL = "";
	private String strAPI = "";
	private Context context;


	public static final String API_PING = "/hapi/ping_server.xml";
	public static final String API_REGISTER_MOBILE_DEVICE = "/hapi/register_mobile_device.xml";
	public static final String API_AUTHENTICATE_USER = "/hapi/authenticate_user.xml";
	public static final String API_RECOGNISE = "/hapi/recognise.xml";
	public static final String API_GET_ACCESS_NUMBERS = "/hapi/get_access_numbers.xml";
	public static final String API_CHECK_APP_VERSION = "/hapi/check_app_version.xml";
	public static final String API_GET_APP_TRANSLATIONS = "/hapi/get_app_translations.xml";
	public static final String API_WHISPER_SETUP = "/hapi/whisper_setup.xml";
	public static final String API_NEW_ACTIVITY = "/hapi/new_activity.xml";
	public static final String API_UPLOAD_CONTACTS = "/hapi/upload_contacts.xml";
	public static final String API_GET_CONTACTS = "/hapi/get_contacts.xml";
	public static final String API_EXPAND_VERB = "/hapi/expand_verb.xml";
	public static final String API_GET_SEQUENCE = "/hapi/get_sequence.xml";
	public static final String API_GET_ICON = "/hapi/get_icon.xml";
	public static final String API_LIST_SUBSCRIPTIONS = "/hapi/list_subscriptions.xml";
	public static final String API_NEW_CHANNEL_ITEM = "/hapi/add_channel_item.xml";
	public static final String API_GET_USER_META_DATA = "/hapi/get_user_metadata.xml";
	public static final String API_GET_AUDIO = "/hapi/get_audio";
	
	
	public static final String API_TEST_BENCH = "/hapi/test_bench.json";
	
		
		
	public static final String WEB_VIEW_TERMS = "/terms";
	public static final String WEB_VIEW_FAQ = "/faq";
	public static final String WEB_VIEW_FORGOT_PASSWORD = "home/forgot_password";
	public static final String WEB_VIEW_APP_LOGIN = "/home/app_login";

	private static final String APP_DOWNLOAD_LINK = "/mobile/android/";
	
	/**
	 * Constructor 
	 * @param cntx
	 */
	public UrlFactory(Context cntx)
	{
		context = cntx;
	}



	/**
	 * Given a relative URI return the complete API url for the currently
	 * configured system
	 * @param mApi
	 */
	public String getUrl(String mApi)
	{
		return(getUrl(mApi, false));
	}
	
	
	public String getWebViewUrl(String mApi)
	{
		return(getUrl(mApi, true)); 
	}
	
	
	public String getUrl(String mApi, boolean isWebViewUrl)
	{
		strAPI = mApi;	
		// An empty path makes substring throw; "home/forgot_password" becomes
		// "/home/forgot_password".
		if(!strAPI.substring(0,1).equals("/"))
		{
			strAPI = "/" + strAPI;
		}
		
		String strInstance = getHostName(isWebViewUrl);
		if(requireSSL(strAPI))
		{
			strURL = "https://"+strInstance + strAPI;
		}
		else
		{
			strURL = "http://"+strInstance + strAPI;
		}
		return(strURL);
	}
	
	
	
	/**
	 * Derive the server host name from the configured target system
	 * and the partner name
	 * @return
	 */
	private String getHostName(boolean isWebViewUrl)
	{
		String mBaseDomain = "exampleapp.example";
		String mTargetSystem = DeviceUtils.getTargetSystem(context);
		
		// A target containing 192. is returned unchanged as the host, skipping all domain
		// building.
		if(!mTargetSystem.contains("192."))	//Isn't a local network IP
		{
			if(mTargetSystem.equals("development"))
				mTargetSystem = "dev";
			
			// "development" is shortened to dev first, so its suffix is dev, and production has no
			// suffix. An API host for staging is apistaging.exampleapp.example; for production it
			// is api.exampleapp.example.
			String mEnvironmentSuffix = mTargetSystem.equals("production") ? "" : mTargetSystem;
			String mPartnerName = context.getString(R.string.partner_name);
			if(isWebViewUrl)	
			{
				if(mPartnerName.equals("exampleapp"))
				{
					mTargetSystem = mTargetSystem.equals("production") ? "www." + mBaseDomain : mTargetSystem + "." + mBaseDomain;
					
				}
				else
				{
					mTargetSystem = mPartnerName + mEnvironmentSuffix + "." + mBaseDomain;
				}
		
			}
			else
				mTargetSystem = "api" + mEnvironmentSuffix + "." + mBaseDomain;
		}
		return(mTargetSystem);
	}
	
	
	public static String stripPrefixFromUrl(String sUrl)
	{
		if(sUrl.startsWith("http://"))
			sUrl = sUrl.replace("http://", "");
		else if(sUrl.startsWith("https://"))
			sUrl = sUrl.replace("https://", "");	
		return(sUrl.substring(sUrl.indexOf("/"), sUrl.length()));	
	}


	/**
	 * determine if the passed API should use SSL encryption
	 * @param sURL
	 * @return
	 */
	private boolean requireSSL(String sURL)
	{
		if(sURL.equals(API_AUTHENTICATE_USER))
		{
		}
		return(false);
	}

	
	/**
	 * Get the link used to download apps
	 * @param mContext
	 * @return
	 */
	public static String getDownloadUrl(Context mContext)
	{
		// Built as an API URL, so the host follows the api rule rather than the web-view one.
		return(new UrlFactory(mContext).getUrl(APP_DOWNLOAD_LINK));
	}

	
	
	
	private boolean wifiAvailable()
	{
		try
		{
			final ConnectivityManager connec =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final String wifiNetwork = "WIFI";
			// No active network makes this call throw, which is reported as false, as is any other
			// failure.
			final String name = connec.getActiveNetworkInfo().getTypeName();
			return (name.equals(wifiNetwork));
		}catch(Exception e)
		{
			return(false);
		}

	}

	
	
	
	private boolean isEmulator()
	{
	    return "sdk".equals(Build.PRODUCT) || "google_sdk".equals(Build.PRODUCT);
	}
	
	
	
	
	public URL getURL(String mUrl)
	{
		URL url = null;
		// Any string starting with http, including https, skips host building entirely.
		String mFullUrl = !mUrl.startsWith("http") ?  getUrl(mUrl) : mUrl;
		try
		{
			url = new URL(mFullUrl);
		}catch(MalformedURLException  mue)
		{
			// A malformed string is logged and null is returned; HttpPostObj.getUrl passes that
			// null on to its caller.
			Logger.e("Exception creating url :" +  mFullUrl + " ", mue);
			mue.printStackTrace();
		}
		return(url);	
	}


}
