/*
 * Models one cached audio file as a row in the file_cache table, holding its id, path, token,
 * size, cache type and last-played time. Playback code calls touchByFileName or touchByFileToken.
 * These find the row by path, or create an unsaved object, and then save it, which refreshes
 * last_played. purgeCache sums the recorded sizes and, above 2 MB, removes the least recently
 * played files. Each of those files is flagged deleted and removed from disk, and then the flagged
 * rows are dropped. Each database method opens its own helper and database and closes the database
 * before returning.
 */
package com.bellevio.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bellevio.db.DbHelper;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class AudioFile {

	
	
	private String id = null;
	private String token = null;
	private int size = 0 ;
	private String path = null;
	private String lastPlayed = null;
	private String cacheType = null;
	
	Context context;
	
	/**
	 * 2 * 1024 * 1024 = 2,097,152 bytes.
	 */
	private static int MAX_CACHE_SIZE_ALLOWED = 2 * 1024 * 1024;
	
	public AudioFile(Context mContext) {
		
		context = mContext;
		this.setCacheType("normal");
		
	}
	
	
	/**
	 * Sums the size column over every row, including rows flagged deleted. Any query error leaves
	 * the total at 0.
	 */
	public static  int getTotalCacheSize(Context mContext) {
		
		int totalSize = 0 ;
		DbHelper dbHelper = new DbHelper(mContext);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String sql = "select sum(size) from file_cache";
		try {
			Cursor c =  db.rawQuery(sql, null);
			c.moveToFirst();
			totalSize=c.getInt(0);
			c.close();
		} catch (Exception e){
			
		}
		
		db.close();
		
		return totalSize;
	}
	
	
	public boolean save() {
		
		boolean saved = true ;
		DbHelper dbHelper = new DbHelper(context);		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// last_played is always set to the current time, so every save counts as a play.
		String strTimeStamp = StringUtils.getTimeStamp();

		ContentValues values = new ContentValues();
				
		values.put("cache_type", this.getCacheType());
		values.put("last_played",strTimeStamp );
		values.put("file_path",this.getPath() );
		values.put("_id", this.getId());
		// getSize may read the size from disk if none is stored yet.
		values.put("size", this.getSize());
		values.put("token", this.getToken());
		
		long result = -1 ;
		// The row is updated by id first. It is inserted when the id is null or the update changed
		// no rows. A new object from findOrCreateByFilePath has a null id, so it is inserted.
		if (this.id != null) {
			String whereClause = "_id = ?";
			String[] whereArgs = { this.id} ;
			result = db.update("file_cache", values, whereClause, whereArgs);
		} 

		if ( result < 1) {		
			result = db.insert("file_cache", "file_path", values);				
		}		
		
		db.close();
		dbHelper.close();
		
		// insert returns -1 on failure, so a result of 0 or less means that neither the update nor
		// the insert wrote a row.
		if (result <= 0 ) {	return false; }		
				
		return saved;
	}
	
	
	
	
	public static void touchByFileToken(Context mContext, String mToken) {
		
		// The token is mapped to a full file path, and the row is matched by that path, not by its
		// token column.
		String fileName = FileUtils.getAudioFullPath(mContext, mToken);
		AudioFile audioFile = findOrCreateByFilePath(mContext, fileName);
		audioFile.save();
	}
	
	public static void touchByFileName(Context mContext,  String fileName){
		 
		// find the last played record for the filename specified
		long lStart  = new Date().getTime();
		Logger.d("touching file :: "  + fileName);
		
		AudioFile audioFile = findOrCreateByFilePath(mContext, fileName);
		audioFile.save();

		long lEnd  = new Date().getTime();
		long diff = lEnd - lStart ;	
		Logger.d("touching took " + diff);
	}
	
	
	
	
	/**
	 * Returns the first row whose path matches exactly; any further matches are ignored. With no
	 * match, it returns an unsaved object that holds only the path.
	 */
	public static AudioFile findOrCreateByFilePath(Context mContext,  String fileName) {
		String whereClause = "file_path = ? " ; 
		String[]  whereArgs = {fileName};
		
		ArrayList<AudioFile> list = findAll(mContext, whereClause, whereArgs);
		
		AudioFile ret ;
		if (list.size() > 0 ) {
			ret = list.get(0);
		} else {
			ret = new AudioFile(mContext);
			ret.path = fileName;
		}
		
		return ret;
		
 	}
	
	
	public static ArrayList<AudioFile> findAll(Context mContext, String whereClause, String[] whereArgs) {
		
		return findAll(mContext, whereClause, whereArgs, null);
	}
	
	public static ArrayList<AudioFile> findAll(Context mContext, String whereClause, String[] whereArgs, String orderBy) {
				

		ArrayList<AudioFile> ret = new ArrayList<AudioFile>();
		DbHelper dbHelper = new DbHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
	      		
		Cursor cursor  = db.query("file_cache", null, whereClause, whereArgs, null, null, orderBy);
					
		// An empty result logs an error but still returns an empty list, never null.
		if (cursor != null && cursor.moveToFirst()) {
            do {
                ret.add(AudioFile.objFromCursor(mContext, cursor));
            } while (cursor.moveToNext());
            
        } else {
        	Logger.e("in find all but cursor was null");
        }
		if(cursor!=null)
			cursor.close();
		dbHelper.close();
		db.close();
		return ret;
		
	}
	
	
	
	public static void purgeCache(Context mContext) {
		
		//check cache size
		Logger.d("purging cache");
		int totalCacheSize = getTotalCacheSize(mContext);
		
		
		
		// For example, a 2,600,000-byte cache needs 502,848 bytes purged. Files are then taken,
		// least recently played first, until the running total exceeds that amount.
		if (totalCacheSize > MAX_CACHE_SIZE_ALLOWED) {
			
			int bytesToPurge = totalCacheSize - MAX_CACHE_SIZE_ALLOWED;
			int purgedByteCount = 0 ;
			ArrayList<String> filePathsToPurge = new ArrayList<String>();
			
			Logger.d("cache is " + totalCacheSize + ":: purge of " + bytesToPurge + " bytes required");
			
			String whereClause = null;
			String whereArgs[] = new String[0] ;
			// Ascending last_played order lists the least recently played rows first.
			String orderBy = " last_played asc";
			
			ArrayList<AudioFile> filesToPurge = findAll(mContext, whereClause, whereArgs, orderBy);
			
			for (AudioFile fileToPurge : filesToPurge) {
				
				Logger.d("files to purge :: " + fileToPurge.getPath() + " | " + fileToPurge.getLastPlayed() + " | " +  fileToPurge.getSize());
				int mThisFileSize = fileToPurge.getSize();
				purgedByteCount += mThisFileSize ;
				filePathsToPurge.add(fileToPurge.getPath());
				
				// The check comes after adding, so the file that crosses the target is purged too.
				// Because the test is strict, reaching exactly the target takes one more file.
				if (purgedByteCount > bytesToPurge  ) {  break;  }
	
			}
			
			Logger.d("deleting files from cache");
			
			// mark the files deleted in the DB and remove them from disk
			for (String filePathToPurge : filePathsToPurge) {
				// Each file is flagged and removed from disk here. The flagged rows are then
				// dropped in one statement below.
				deleteFileFromDbAndDiskByPath(mContext, filePathToPurge);
			}
				
			DbHelper dbHelper = new DbHelper(mContext);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.execSQL("delete from file_cache where deleted = 1");
			
			Logger.d("finished deleting files from cache");
			db.close();
			dbHelper.close();						
			Logger.d("purge is completed");
			
		} else {
			Logger.d("cache is below threshold - no purge required");
		}
	} 
	
	
	/**
	 * Always returns 0. It flags every row with this path as deleted, then deletes the file if it
	 * exists; a missing file is only logged.
	 */
	public static int deleteFileFromDbAndDiskByPath(Context mContext, String mFileName) {
		
		int ret = 0;
	
		
		DbHelper dbHelper = new DbHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
			
		String updateSQL = "update file_cache set deleted = 1 where file_path = ?" ;		
		db.execSQL(updateSQL, new Object[] { mFileName });
		db.close();		
		dbHelper.close();
		
		
		
		File mFile = new File(mFileName);
		if (mFile.exists()) {			
			try {
				Logger.d("deleting file from cache" + mFileName);
				mFile.delete();
			} catch (Exception e) {
				Logger.e("exception deleting file " + mFileName);
			} 
		} else {
			Logger.e("asked to delete file but didn't exist " + mFileName);
		}
		
		return ret;
	}
	
	
	
	/**
	 * Removes matching rows only, leaving files on disk, and returns how many rows were removed.
	 */
	public static int deleteWhere(Context mContext, String whereClause,	String[] whereArgs) {
		
		DbHelper dbHelper = new DbHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
			
		int ret = db.delete("file_cache", whereClause, whereArgs);
		
		db.close();		
		dbHelper.close();
		
		return ret;	
	}
	
	
	

	/**
	 * Maps one row by column name and returns null only for a null cursor.
	 */
	private static AudioFile objFromCursor(Context mContext, Cursor cursor) {
		
		AudioFile obj = null;
		if (cursor != null) {
			obj = new AudioFile(mContext);
			obj.setCacheType(cursor.getString(cursor.getColumnIndex("cache_type")));
			obj.setLastPlayed(cursor.getString(cursor.getColumnIndex("last_played")));
			obj.setPath(cursor.getString(cursor.getColumnIndex("file_path")));
			obj.setId(cursor.getString(cursor.getColumnIndex("_id")));
			obj.setSize(cursor.getInt(cursor.getColumnIndex("size")));
			obj.setToken(cursor.getString(cursor.getColumnIndex("token")));
		} 
		
		return obj;	
					
	}


	public String getId() {
		return id;
	}


	/**
	 * The setter is private, because ids come only from database rows.
	 */
	private void setId(String mId) {
		this.id = mId;
	}


	public String getToken() {
		return token;
	}


	public void setToken(String token) {
		this.token = token;
	}


	/**
	 * A size below 1 with a known path is read from disk and stored in the field. Later calls then
	 * skip the disk lookup unless the file reported 0.
	 */
	public int getSize() {
		
		if (this.size < 1 && this.path != null ) {
			this.size = (int) FileUtils.getFileSize(context, path);
		}
		
		return size;
	}


	public void setSize(int size) {
		this.size = size;
	}


	public String getPath() {
		return path;
	}


	public void setPath(String path) {
		this.path = path;
	}


	public String getLastPlayed() {
		return lastPlayed;
	}


	public void setLastPlayed(String lastPlayed) {
		this.lastPlayed = lastPlayed;
	}


	public String getCacheType() {
		return cacheType;
	}


	public void setCacheType(String cacheType) {
		this.cacheType = cacheType;
	}
	
	

}
