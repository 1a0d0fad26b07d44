/*
 * Collects what one form post needs: the API path, a list of name/value pairs, and optional
 * download-target or audio details that the sender checks through hasAudio and isFileDownload.
 * getUrl resolves the stored path through UrlFactory. getNameValuePairs appends session and device
 * fields to the same list before returning it, so it should be called once per request, after all
 * custom pairs are added. toLog reads that list afterwards to describe the post and its response
 * code.
 */
package com.bellevio.http;

import android.content.Context;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.hfp.R;
import com.bellevio.model.D2dUser;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class HttpPostObj
{
	
	private Context context;
	private String targetAPI;
	/**
	 * Pairs keep insertion order and duplicates are kept, so adding the same key twice sends it
	 * twice.
	 */
	private ArrayList<NameValuePair> nameValuePairs;
	private boolean isFileDownload = false;
	private String downloadFileName = null;
	private Vector<D2dAudioManager.AudioHolder> audioVector = null;
	private String audioParamName = null;
	
	public HttpPostObj(Context mContext)
	{
		nameValuePairs = new ArrayList<NameValuePair>(2);
		context = mContext;
		targetAPI = "";
		isFileDownload = false;
	}
	
	public HttpPostObj(Context mContext, String mTargetApi)
	{
		nameValuePairs = new ArrayList<NameValuePair>(2);
		context = mContext;
		targetAPI = mTargetApi;
	}
	
	
	
	/**
	 * True whenever setAudioVector was given a non-null vector, even an empty one.
	 */
	public boolean hasAudio()
	{
		return(audioVector != null);
	}
	
	
	
	/**
	 * This request requires the server side API to return a file
	 * as a resposne rather than a compact HFP result
	 */
	public boolean isFileDownload()
	{
		return(isFileDownload);
	}
	
	
	
	/**
	 * The file name the downloaded response is saved to
	 */
	public String getDownloadFileName()
	{
		return(downloadFileName);
	}
	
	/**
	 * The token travels as an ordinary form field, and the flag makes the response body be saved
	 * under mDownloadFileName instead of being parsed as a result.
	 */
	public void setDownloadFile(String mFileToken, String mDownloadFileName)
	{
		downloadFileName = mDownloadFileName;
		addNameValuePair("token", mFileToken);
		isFileDownload = true;
	}
		
	
	
	public URL getUrl()
	{
		return(new UrlFactory(context).getURL(targetAPI));
	}




	public void setApi(String mApiName)
	{
		targetAPI = mApiName;
	}


	public String getApi()
	{
		return(targetAPI);
	}
	
	
	public void addNameValuePair(String strKey, String strValue)
	{
		nameValuePairs.add(new BasicNameValuePair(strKey, strValue));	
	}
	
	/**
	 * Every call appends to the same list, so a second call adds user_token, device_id,
	 * partner_key and device_info again. The if guards only the user_token line; device_id and
	 * partner_key are added whether or not a user is logged in.
	 */
	public List<NameValuePair> getNameValuePairs()
	{
		
		D2dUser mUser = D2dUser.getCurrentUser(context);
		if(mUser != null)
			addNameValuePair("user_token", mUser.getToken());

			addNameValuePair("device_id", DeviceUtils.getDeviceID(context)); 
			addNameValuePair("partner_key", context.getString(R.string.partner_key));
			
		addNameValuePair("device_info", DeviceUtils.getDeviceDetails(context));
		return(nameValuePairs);
	}
	
	
	public void toLog(int mResponseCode)
	{
		StringBuilder sb = new StringBuilder();	
		sb.append("-- post -----------------------------------------------------------------\n\n");
		sb.append("posting :: " + getUrl() + "\n");
		for(NameValuePair pair : nameValuePairs)
		{
			String value = pair.getValue();
			// keep credentials out of the log
			if("user_token".equals(pair.getName()) || "partner_key".equals(pair.getName()))
				value = "***";
			sb.append("pair :: " + pair.getName() + " :: " + value+"\n");
		}
		
		sb.append("\n\ngot response :: " + mResponseCode + "\n\n");
		sb.append("-------------------------------------------------------------------------\n\n");
		
		Logger.w("post to " + getApi());
		Logger.http(sb.toString());
	}


	/**
	 * Audio is stored as a vector of holders with an accompanying parameter name to be added to the 
	 * form post
	 * @param mParamName
	 * @param mAudioVector
	 */
	public void setAudioVector(String mParamName, Vector<D2dAudioManager.AudioHolder> mAudioVector)
	{
		audioParamName = mParamName;
		audioVector = mAudioVector;
	}
	
	
	
	public Vector<D2dAudioManager.AudioHolder> getAudioVector()
	{
		return(audioVector);
	}
	
	public String getAudioParamName()
	{
		return(audioParamName);
	}

}
