/*
 * Provides static wrappers over android.util.Log plus a toast helper. General methods log under
 * the "d2d" tag, and topic methods (http, audio, amr, vad, files) log under their own tags, as
 * listed below.
 */
package com.bellevio.utils;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.bellevio.http.HttpResponseObj;

public class Logger {
	/*
		TAGS:
		http
		audio
		amr
		vad
		files
     */
	private static String appName = "d2d"; 
	public static void toast(Context context, String str) {
		Logger.d("toasting :: " + str);
		Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
		toast.show();
	}
	public static void d(String str) {
		Log.d(appName,str);
    }
	public static void w(String str) {
    	Log.w(appName,str);
    }
	public static void i(String str) {
    	Log.i(appName,str);
    }
	public static void e(String string) {
		Log.e(appName,string);
	}
	/**
	 * The exception message is appended to the log line, and the full stack trace goes to standard
	 * error separately.
	 */
	public static void e(String string, Exception ex) {
		Log.e(appName,string + "\n" + ex.getMessage());
		ex.printStackTrace();
	}
	public static void e(String string, Throwable cause) {
		Log.e(appName,string + "\n" + cause.getMessage());
		cause.printStackTrace();
	}

	/**
	 * Writes each signed byte value separated by a space, as a single debug line.
	 */
	public static void logBytes(byte[] mBytes) {
		String mTmp = "";
		for(int i=0;i<mBytes.length;i++){
			mTmp += " " + mBytes[i];
		}
		Logger.d(mTmp);
	}
	public static void logShorts(short[] mshorts) {
		String mTmp = "";
		for(int i=0;i<mshorts.length;i++){
			mTmp += " " + mshorts[i];
		}
		Logger.d(mTmp);
	}

	public static void e(HttpResponseObj mHttpResponse) {
		if(mHttpResponse!=null){
			e("HTTP Response code : " + mHttpResponse.getResponseCode() + "\n" + mHttpResponse.getResponseMessage());
		}else{
			e("Null HttpResponseObj returned");
		}	
	}

	public static void http(String string) {
		Log.w("http", string);
	}
	public static void audio(String string) {
		Log.i("audio", string);
	}
	public static void amr(String string) {
		Log.i("amr", string);		
	}
	public static void vad(String string) {
		Log.w("vad", string);		
	}
	/**
	 * Logged twice: once under the app tag and once under "amr".
	 */
	public static void amr_error(String string) {
		Logger.e(string);
		Log.e("amr", string);		
	}
	public static void files(String string) {
		Log.i("files", string);				
	}
	/**
	 * Only the exception message is logged, with no stack trace, unlike e(String, Exception).
	 */
	public static void files_error(String string,Exception e) {
		Log.e("files", string + "\n" + e.getMessage());				
	}

}
