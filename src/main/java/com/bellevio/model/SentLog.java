/*
 * Keeps a log of sent SMS messages in the sent_log table, one instance per row. save writes the
 * destination number and body, either updating by _id or inserting. The static findAll and
 * deleteWhere methods run where clauses supplied by the caller, and findAll rebuilds instances
 * through objFromCursor. Each call opens and closes its own writable database.
 */
package com.bellevio.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bellevio.db.DbHelper;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.util.ArrayList;

/**
 * A log of sent sms messages
 */
public class SentLog {

    /**
     * Set only from a loaded row because there is no setter, so a new SentLog always inserts on
     * save.
     */
    private String id = null;
    private String sentTo = null;
    private String sentAt = null;
    private String body = null;
    Context context;

    public SentLog(Context mContext) {
        this.context = mContext;
    }

	public boolean save() {
        boolean saved = true;

        DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String strTimeStamp = StringUtils.getTimeStamp();

		ContentValues values = new ContentValues();
		values.put("dest_number", sentTo);
		values.put("body", body);

		long result = -1;
		// Updates change only dest_number and body, so time_sent keeps the value stamped at the
		// first insert.
		if (id != null) {
			String whereClause = "_id = ?";
			String[] whereArgs = new String[1];
			whereArgs[0] = id;

			result = db.update("sent_log", values, whereClause, whereArgs);
		}

		// An update of zero rows falls through to an insert stamped with the current time; the
		// sentAt field is never written, so a value passed to setSentAt is not stored.
		if (result < 1) {
			values.put("time_sent", strTimeStamp);
			result = db.insert("sent_log", "msg_body", values);
		}

		db.close();
		dbHelper.close();

        // Success means a positive update count or a new row id, and -1 from a failed insert
        // returns false.
        return (result <= 0 ? false : saved);
	}


    /**
     * Returns an empty list, never null, when nothing matches, and in that case the error is
     * logged even though the cursor exists.
     */
    public static ArrayList<SentLog> findAll(Context mContext, String whereClause, String[] whereArgs) {
        ArrayList<SentLog> ret = new ArrayList<SentLog>();

        DbHelper dbHelper = new DbHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor cursor = db.query("sent_log", null, whereClause, whereArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                SentLog obj = objFromCursor(mContext, cursor);
                ret.add(obj);
            } while (cursor.moveToNext());
        } else {
            Logger.e("in find all but cursor was null");
        }
		if (cursor != null) {
			cursor.close();
		}
        db.close();
        dbHelper.close();

        return ret;
    }


    /**
     * Returns the count of deleted rows; a null clause clears the whole log.
     */
    public static int deleteWhere(Context mContext, String whereClause, String[] whereArgs) {
        DbHelper dbHelper = new DbHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        int ret = db.delete("sent_log", whereClause, whereArgs);
        db.close();
        dbHelper.close();
        return ret;
    }

    private static SentLog objFromCursor(Context mContext, Cursor cursor) {
        SentLog obj = null;

        if (cursor != null) {
            obj = new SentLog(mContext);
            obj.id = cursor.getString(cursor.getColumnIndex("_id"));
            obj.sentTo = cursor.getString(cursor.getColumnIndex("dest_number"));
            obj.sentAt = cursor.getString(cursor.getColumnIndex("time_sent"));
            obj.body = cursor.getString(cursor.getColumnIndex("body"));
        }
        return obj;
    }

    public String getId() {
        return id;
    }

    public String getSentTo() {
        return sentTo;
    }

    public void setSentTo(String sentTo) {
        this.sentTo = sentTo;
    }

    public String getSentAt() {
        return sentAt;
    }

    public void setSentAt(String sentAt) {
        this.sentAt = sentAt;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
