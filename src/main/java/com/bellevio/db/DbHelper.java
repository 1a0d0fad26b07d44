/*
 * Defines the SQLite schema for the app's local database and creates or rebuilds it. Table shapes
 * come from getTableDef, which builds a TableDef for each name. getTableDefs walks tableNames in
 * order, and onCreate turns each TableDef into CREATE TABLE SQL, then adds an index and an extra
 * column to file_cache. Any version change goes through onUpgrade, which drops every listed table
 * and calls onCreate, so stored rows do not survive an upgrade. clearTable and getColumnNames
 * serve callers that work with a single table.
 */
package com.bellevio.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bellevio.utils.Logger;

import java.util.ArrayList;

public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this number makes Android call onUpgrade on the next open, which drops and recreates
	 * every table listed in tableNames.
	 */
	private static final int DATABASE_VERSION = 14;
	
	private static final String COLUMN_TYPE_DATE = "";
	private static final String COLUMN_TYPE_TEXT = "text";
	private static final String COLUMN_TYPE_INTEGER = "integer";
	
	 /**
	  * Every *_ROWID constant is "_id". TableDef always adds its id column under
	  * DbHelper.FILE_ROWID, so these names all match that generated column.
	  */
	 public final static String SENT_ROWID = "_id";
	 public final static String SENT_DEST_NUMBER = "dest_number";
	 public final static String SENT_TIMESTAMP = "time_sent";
	 public final static String SENT_BODY = "body";
	 
	 public final static String FILE_ROWID = "_id";
	 public final static String FILE_TOKEN = "token";
	 public final static String FILE_SIZE = "size";
	 public final static String FILE_PATH = "file_path";
	 public final static String FILE_LAST_PLAYED = "last_played";
	 public final static String FILE_CACHE_TYPE = "cache_type";
	 
	 public final static String CACHE_TYPE_PROTECTED = "protected";
	 public final static String CACHE_TYPE_NORMAL = "normal";
	 public final static String CACHE_TYPE_MAIN_MENU = "main_menu";
	 
	 public final static String MSGQ_ROWID = "_id";
	 public final static String MSGQ_MSG_RETRY_COUNT = "msg_retry_count";
	 public final static String MSGQ_MSG_TYPE = "msg_type";
	 public final static String MSGQ_MSG_STATUS = "msg_status";
	 public final static String MSGQ_MSG_BODY = "msg_body";
	 public final static String MSGQ_MSG_FROM = "msg_from";
	 public final static String MSGQ_MSG_SEQUENCE = "msg_sequence";
	 public final static String MSGQ_MSG_CREATEDDATE = "msg_createddate";
	 public final static String MSGQ_MSG_UPDATEDDATE = "msg_updateddate";
	 public final static String MSGQ_ISDELETED = "is_deleted";
	 
	 
	 public final static String CC_ROWID = "_id";
	 public final static String CC_COUNTRYCODE = "cc_code";
	 public final static String CC_COUNTRYNAME = "cc_name";
	 public final static String CC_COUNTRYNUMBER = "cc_number";
	 public final static String CC_ORDER_BY = "cc_orderby";
	 
	 public final static String TABLE_CONTACTS = "contacts";
	 public final static String COL_CONTACT_ID = "contact_id";
	 public final static String COL_CONTACT_ANDROID_ID = "contact_android_id";
	 public final static String COL_CONTACT_DISPLAY_NAME = "display_name";
	 public final static String COL_CONTACT_SERVICE_LIST = "service_list";
	 public final static String COL_CONTACT_ORDER_BY = "order_by";
	 
	 public final static String MSG_TYPE_SMS = "SMS";
	 public final static String MSG_TYPE_EMAIL = "EMAIL";
	 
	 public final static String MSG_STATUS_LOGGED = "LOGGED";
	 public final static String MSG_STATUS_POSTED = "POSTED";
	 public final static String MSG_STATUS_PLAYED = "PLAYED";
	 public final static String MSG_STATUS_RETRY = "RETRY";
	 public final static String MSG_STATUS_IN_PROGRESS = "IN_PROGRESS";
	 
	 public static final String TABLE_SENT_LOG = "sent_log";
	 public static final String TABLE_ACCESS_NUMBERS = "access_numbers";
	 public static final String TABLE_FILE_CACHE = "file_cache";
	 public static final String TABLE_MESSAGES = "inbound_queue";
	 
	 /**
	  * This order sets the order in which onCreate creates tables and onUpgrade drops them. A
	  * table missing from this array is neither created nor dropped.
	  */
	 public static final String[] tableNames = new String[]
	 								{ TABLE_CONTACTS,
			 						  TABLE_MESSAGES, 
			 						  TABLE_SENT_LOG, 
			 						  TABLE_ACCESS_NUMBERS, 
			 						  TABLE_FILE_CACHE };
     
     public DbHelper(Context context) {
         // Opens the database file named "handsfreeplus". The null factory selects the default
         // cursor factory.
         super(context, "handsfreeplus", null, DATABASE_VERSION);
     }
     
     public void onCreate(SQLiteDatabase db) {
    	 
    	ArrayList<TableDef> tables = getTableDefs();

    	for(TableDef tableSQL : tables){
    		Logger.d("creating table " + tableSQL.tableName);
    		// Each CREATE runs in its own try, so a failing table is logged and the remaining
    		// tables are still created.
    		try {
    			db.execSQL(tableSQL.getCreateSQL());
    		} catch (Exception mExcept) {
    			Logger.e("Exception executing SQL on database ",mExcept);
    		}
    	}
    	 
    	// Indexes file_cache on (file_path, last_played). Unlike the CREATE TABLE statements, this
    	// statement and the ALTER below run outside a try, so a failure here propagates out of
    	// onCreate.
    	String indexSQL = " CREATE INDEX idx_file_cache ON " + TABLE_FILE_CACHE + " (file_path," + FILE_LAST_PLAYED + ");";
    	db.execSQL(indexSQL);
    	 
    	// Adds a "deleted" int column to file_cache after the table is created. The column is not
    	// part of the TableDef, so getColumnNames(TABLE_FILE_CACHE) does not list it.
    	String alterSQL = " ALTER TABLE " + TABLE_FILE_CACHE + " ADD deleted int  ";
    	db.execSQL(alterSQL);
     }
     
     public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	 Logger.d("Upgrading database from version " + oldVersion + " to " + newVersion);
    	 ArrayList<TableDef> tables = getTableDefs();
    	 
    	 for(TableDef tableSQL : tables){
    		 try {	    			
    			 // The drops use IF EXISTS, and SQLite removes a table's indexes along with the
    			 // table, so idx_file_cache does not clash when onCreate creates it again.
    			 db.execSQL(tableSQL.getDropSQL());
    		 } catch (Exception e) {
    			 Logger.e("Error dropping table " + tableSQL.getDropSQL(),e);
    		 }
    	 }
         // Recreating after the drops leaves the current schema with all tables empty.
         onCreate(db);
     }
     
     /**
      * tableName must be one of the names getTableDef knows. For any other name getTableDef
      * returns null, and this call throws NullPointerException.
      */
     public String[] getColumnNames(String tableName){
    	 return getTableDef(tableName).getColumns();
     }
     
     /**
      * Builds a fresh TableDef for each name in tableNames, in array order.
      */
     public static ArrayList<TableDef> getTableDefs(){
    	 ArrayList<TableDef> mTables = new ArrayList<TableDef>();
    	 for(String tableName : tableNames) mTables.add(getTableDef(tableName));
    	 return mTables;
     }
     
     /**
      * Matches tableName with equals, so a null argument throws NullPointerException and an
      * unknown name returns null. Each call builds a new TableDef. The column order here becomes
      * the column order in CREATE TABLE and in getColumns, after the _id column.
      */
     public static TableDef getTableDef(String tableName){
    	 TableDef mTmp = null;
    	 
    	 if(tableName.equals(TABLE_CONTACTS)){
    		 mTmp = new TableDef(TABLE_CONTACTS);
    		 mTmp.addColumnDef(COL_CONTACT_ID, COLUMN_TYPE_INTEGER);
    		 mTmp.addColumnDef(COL_CONTACT_ANDROID_ID, COLUMN_TYPE_INTEGER);
    		 mTmp.addColumnDef(COL_CONTACT_DISPLAY_NAME, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(COL_CONTACT_SERVICE_LIST, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(COL_CONTACT_ORDER_BY, COLUMN_TYPE_INTEGER);
    	 }else if(tableName.equals(TABLE_MESSAGES)){
    		 mTmp = new TableDef(TABLE_MESSAGES);
    		 // The message queue reuses the contacts column name contact_id for its own column.
    		 mTmp.addColumnDef(COL_CONTACT_ID, COLUMN_TYPE_INTEGER);
    		 mTmp.addColumnDef(MSGQ_MSG_FROM, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(MSGQ_MSG_BODY, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(MSGQ_ISDELETED, COLUMN_TYPE_INTEGER);
    		 mTmp.addColumnDef(MSGQ_MSG_TYPE, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(MSGQ_MSG_STATUS, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(MSGQ_MSG_RETRY_COUNT, COLUMN_TYPE_INTEGER);
    		 mTmp.addColumnDef(MSGQ_MSG_SEQUENCE, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(MSGQ_MSG_CREATEDDATE, COLUMN_TYPE_DATE);
    		 mTmp.addColumnDef(MSGQ_MSG_UPDATEDDATE, COLUMN_TYPE_DATE);
    	 }else if(tableName.equals(TABLE_SENT_LOG)){
    		 mTmp = new TableDef(TABLE_SENT_LOG);
    		 mTmp.addColumnDef(SENT_DEST_NUMBER, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(SENT_TIMESTAMP, COLUMN_TYPE_DATE);
    		 mTmp.addColumnDef(SENT_BODY, COLUMN_TYPE_TEXT);
    	 }else if(tableName.equals(TABLE_ACCESS_NUMBERS)){
    		 mTmp = new TableDef(TABLE_ACCESS_NUMBERS);
    		 mTmp.addColumnDef(CC_COUNTRYCODE, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(CC_COUNTRYNAME, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(CC_COUNTRYNUMBER, COLUMN_TYPE_TEXT);
    		 mTmp.addColumnDef(CC_ORDER_BY, COLUMN_TYPE_INTEGER);
    	 }else if(tableName.equals(TABLE_FILE_CACHE)){
    	    mTmp = new TableDef(TABLE_FILE_CACHE);
     		mTmp.addColumnDef(FILE_TOKEN, COLUMN_TYPE_TEXT);
     		mTmp.addColumnDef(FILE_SIZE, COLUMN_TYPE_INTEGER);
     		mTmp.addColumnDef(FILE_PATH, COLUMN_TYPE_TEXT);
     		mTmp.addColumnDef(FILE_LAST_PLAYED, COLUMN_TYPE_DATE);
     		mTmp.addColumnDef(FILE_CACHE_TYPE, COLUMN_TYPE_TEXT);
    	 }
    	 
    	 return mTmp;
     }
     
     /**
      * Deletes every row of the named table but keeps the table and its schema. The name is
      * concatenated straight into the SQL, so it must be an existing table name. The writable
      * database is closed once the delete has run.
      */
     public void clearTable(String tableName){
    	 String sql = "delete from " + tableName;
    	 SQLiteDatabase db = this.getWritableDatabase();
    	 db.execSQL(sql);
    	 db.close();
     }
}
