package com.bellevio.utils;

import android.content.Context;

import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.model.EasyHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	
	/**
	 * Resolves a name inside the app's private files dir, e.g. "a.amr" gives "<filesDir>/a.amr".
	 */
	public static String fullFilePathFromName(Context context, String mFileName) {
		String externalDir = getAppFileDir(context).getPath();
		String fullFileName = externalDir + "/" + mFileName;
		return fullFileName;
	}

	public static File getAppFileDir(Context context) {
		return context.getFilesDir();
	}
	
	/**
	 * Icons and audio share the files dir, so the cache-clearing methods tell them apart only by
	 * file name.
	 */
	public static File getIconDir(Context context) {
		return FileUtils.getAppFileDir(context);
	}
	
	public static String getIconFullPath(Context context, String mToken) {
		return FileUtils.getIconDir(context).getAbsolutePath() + "/" + mToken + ".png";
	}
	
	public static String getAudioFullPath(Context context, String mToken) {
		// E.g. token "abc" maps to "<filesDir>/MOB_abc_low.amr".
		return FileUtils.getAudioDir(context).getAbsolutePath() + "/" + getAudioFileNameFromToken(mToken);
	}
	
	public static File getAudioDir(Context context) {
		return FileUtils.getAppFileDir(context);
	}
	
	
	/**
	 * File.length() returns 0 for a missing file, so a missing file and an empty file look the
	 * same.
	 */
	public static long getFileSize(Context context, String mFileName) {
		File mFile = new File(mFileName);
		return mFile.length();
	}
	
	public static String getAudioFileTokenFromUrl(String mUrl) {
		// the token is the last path segment of the url
		String[] parts = mUrl.split("/");
		// E.g. ".../audio/abc" yields "abc". split drops trailing empty strings, so "a/b/" yields
		// "b".
		String mToken = parts[parts.length -1];
		return mToken;
	}
	public static String getAudioFileNameFromToken(String mToken) {
		//MOB_<token>_low.amr
		String fileName = "MOB_" + mToken + "_low.amr";
		return fileName;
	}
	public static String getAudioFileNameFromUrl(String mUrl) {
		String mToken = getAudioFileTokenFromUrl(mUrl);
		return getAudioFileNameFromToken(mToken);
	}

	/**
	 * Deletes every file in the shared dir whose name lacks ".png", not only the .amr files.
	 */
	public static void clearAudioCache(Context context) {
		Logger.d("clearing local file cache ");
		File iconDir = getIconDir(context); 
		if (iconDir.isDirectory()) {
			File[] files = iconDir.listFiles();
			for (File aFile : files) {
				if(!aFile.getName().contains(".png")){
					Logger.files("deleting file " + aFile.getName() + " : " + aFile.delete());
				}
			}
		}
	}
	/**
	 * Deletes every file whose name contains ".png" anywhere in it.
	 */
	public static void clearIconCache(Context context) {
		Logger.d("clearing local file cache ");
		File iconDir = getIconDir(context); 
		if (iconDir.isDirectory()) {
			File[] files = iconDir.listFiles();
			for (File aFile : files) {
				if(aFile.getName().contains(".png")){
					Logger.files("deleting file " + aFile.getName() + " : " + aFile.delete());
				}
			}
		}
	}
	/**
	 * Checks whether audio file already exists in local storage
	 * Returns true if file is not already present
	 * @param mToken
	 * @return
	 */
	public static boolean preCacheRequired(Context mContext, String mToken) {
		String mSaveAsFileName = FileUtils.getAudioFullPath(mContext, mToken);
		File mFile = new File(mSaveAsFileName);
		return !mFile.exists();
	}
	
	/**
	 * If the token's audio file is missing from the local audio file cache, 
	 * download that audio file from the server.
	 * Returns true if the token is empty, already cached or downloaded.
	 * Note: this method should be done in a non-UI thread
	 * @param mHandler 
	 */
	public static boolean cacheAudioFileByUrlOrToken(Context mContext, EasyHandler mHandler,String mToken) {
		// A null or empty token counts as cached, and nothing is downloaded.
		boolean cached = true;
		if(mToken != null && mToken.length() >= 1){
			cached = false;
			String mSaveAsFileName = FileUtils.getAudioFullPath(mContext, mToken);
			File mFile = new File(mSaveAsFileName);
			
			if(!mFile.exists()){			
				Logger.files("File missing starting download :: " + mToken);
				HttpPostObj thisHttpObj = FileUtils.buildStreamAudioPostObj(mContext, mToken, mSaveAsFileName);
				HttpHelper httpHelper = new HttpHelper(mContext, mHandler);
				HttpResponseObj responseObj = httpHelper.downloadFile(thisHttpObj);
				// Only HTTP 200 counts as a successful download.
				if(responseObj.getResponseCode()==200){
					cached = true;
					Logger.files("File download complete         :: " + mToken);
				}else{
					Logger.e("error attempting to download token :: " + mToken);
				}
			}else{
				cached = true;
				Logger.files("File already cached\t\t\t:: " + mToken + " to " + mSaveAsFileName);
			}
		}
		return cached;
	}
	/**
	 * Requests low-quality amr, which matches the "MOB_<token>_low.amr" name the file is saved
	 * under.
	 */
	private static HttpPostObj buildStreamAudioPostObj(Context context, String mToken, String mSaveAsFileName) {
		HttpPostObj thisPostObj = new HttpPostObj(context);
		thisPostObj.setApi("/hapi/get_audio");
		thisPostObj.setDownloadFile(mToken, mSaveAsFileName);
		thisPostObj.addNameValuePair("audio_format", "amr");
		thisPostObj.addNameValuePair("quality", "low");
		return thisPostObj;
	}
	/**
	 * Given an array of tokens, returns true if any of them is missing from the local audio file cache
	 * @param mTokenList
	 * @return
	 */
	public static boolean preCacheRequired(Context mContext, String[] mTokenList) {
		boolean tokensMissing = false;
		// Stops at the first missing file. An empty list returns false.
		for (String mToken : mTokenList) {
			String mSaveAsFileName = FileUtils.getAudioFullPath(mContext,mToken);
			File mFile = new File(mSaveAsFileName);
			if(!mFile.exists()){
				tokensMissing = true;
				break;
			}
		}
		return tokensMissing;
	}
	
	public static boolean mkDirsForFilePath(String mFullFilePath) {
		// The path must contain "/". mkdirs returns false when the dir already exists, so false
		// does not always mean failure.
		int sep = mFullFilePath.lastIndexOf("/");
		String filePathWithoutFileName = mFullFilePath.substring(0,sep);
		File fTmp = new File(filePathWithoutFileName);
		return fTmp.mkdirs();
	}

	/**
	 * Copies src file to dst file.
	 * If the dst file does not exist, it is created
	 * @param srFile
	 * @param dtFile
	 */
	public static void copyfile(String srFile, String dtFile){
		InputStream in = null;
		OutputStream out = null;
		try{
		  File f1 = new File(srFile);
	      File f2 = new File(dtFile);
		  in = new FileInputStream(f1);
		  out = new FileOutputStream(f2);

		  // Copies in 1 KB chunks until read signals the end of the stream.
		  byte[] buf = new byte[1024];
		  int len;
		  while ((len = in.read(buf)) > 0){
			  out.write(buf, 0, len);
		  }
		  in.close();
		  out.close();
		  Logger.d("File copied :: " + srFile);
		}catch(FileNotFoundException ex){
	      Logger.e(ex.getMessage() + " in the specified directory.");
		}catch(IOException e){
		  Logger.e("Error copying file " + srFile, e);
		}finally{
		  // Closing a stream already closed above does nothing.
		  try{
			  if(in != null) in.close();
		  }catch(IOException e){
		  }
		  try{
			  if(out != null) out.close();
		  }catch(IOException e){
		  }
		}
	}

}
