/*
 * Stores messages waiting to be read as rows of the inbound_queue table through DbHelper. An
 * instance carries one row's columns, and save writes them back by _id or inserts a new row. The
 * static find, findAll and delete methods run where clauses supplied by the caller, and find and
 * findAll build instances through messageFromCursor. Each call opens a writable database and
 * closes it and the helper before returning, so no connection is held between calls.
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
 * messages that are waiting to be read
 */
public class IncomingMessage {

    private String id = null;
    private String from = null;
    private String body = null;
    private String type = null;
    private String isDeleted = null;
    private String status = null;
    private String msgSequence = null;
    private int retryCount;
    Context context;

    /**
     * Defaults for a new message are type SMS, not deleted ("0"), status LOGGED and no retries,
     * while id stays null so the first save inserts.
     */
    public IncomingMessage(Context mContext) {
        this.context = mContext;
        id = null;
        type = "SMS";
        isDeleted = "0";
        status = "LOGGED";
        retryCount = 0;
    }

    public boolean save(){
        boolean saved = true;

        Logger.d("saving message to db");
        DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("msg_from", from);
        values.put("msg_body", body);
        values.put("is_deleted", isDeleted);
        values.put("msg_type",type);
        values.put("msg_status", status);
        values.put("msg_sequence", msgSequence);
        values.put("msg_retry_count", retryCount);

        // Starts below 1 so that a message with no id skips the update and goes straight to the
        // insert.
        long result = -1;
        String strTimeStamp = StringUtils.getTimeStamp();
        // msg_updateddate is refreshed on every save, whichever path runs, and the same timestamp
        // becomes msg_createddate only on insert.
        values.put("msg_updateddate", strTimeStamp);
		if (id != null) {

			String whereClause = "_id = ?";
			String[] whereArgs = new String[1];
			whereArgs[0] = id;
			result = db.update("inbound_queue", values, whereClause, whereArgs);
		}

		// An update of zero rows, as when id "7" names no existing row, falls through to an
		// insert; the new row gets its own _id, and this object's id field is left unchanged.
		if (result < 1) {
			values.put("msg_createddate", strTimeStamp);
			// Because values is never empty, the msg_body null-column argument has no effect;
			// insert returns the new row id, or -1 on error.
			result = db.insert("inbound_queue", "msg_body", values);
		}


        db.close();
        dbHelper.close();

        Logger.d("message saved to db");

        // True only for a positive result, meaning an update count of at least one or a new row
        // id; -1 from a failed insert gives false.
        return (result <= 0 ? false : saved);
    }

    /**
     * Returns the first matching row, or null when none match; with no ORDER BY, which of several
     * matches comes first is unspecified.
     */
    public static IncomingMessage find(Context mContext, String whereClause, String[] whereParams) {
        IncomingMessage msg = null;

        DbHelper dbHelper = new DbHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("inbound_queue", null, whereClause, whereParams, null, null, null);
        if (cursor != null && cursor.moveToNext()) {
            msg = messageFromCursor(mContext, cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        db.close();
        dbHelper.close();

        return msg;
    }

    /**
     * Never returns null; with no matching rows the list is empty and the error below is logged
     * even though the cursor exists.
     */
    public static ArrayList<IncomingMessage> findAll(Context mContext, String whereClause, String[] whereArgs) {
        DbHelper dbHelper = new DbHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

        ArrayList<IncomingMessage> msgs = new ArrayList<IncomingMessage>();

        Cursor cursor = db.query("inbound_queue", null, whereClause, whereArgs, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                IncomingMessage msg = messageFromCursor(mContext, cursor);
                msgs.add(msg);
            } while (cursor.moveToNext());
        } else {
            Logger.e("in find all but cursor was null");
        }
		if (cursor != null) {
			cursor.close();
		}
        db.close();
        dbHelper.close();

        return msgs;
    }

    /**
     * Reads the cursor's current row by column name, so the caller must already have positioned
     * the cursor on a row.
     */
    private static IncomingMessage messageFromCursor(Context mContext, Cursor cursor) {
        IncomingMessage msg = null;

        if (cursor != null) {
            msg = new IncomingMessage(mContext);
            msg.id = cursor.getString(cursor.getColumnIndex("_id"));
            msg.from = cursor.getString(cursor.getColumnIndex("msg_from"));
            msg.body = cursor.getString(cursor.getColumnIndex("msg_body"));
            msg.isDeleted = cursor.getString(cursor.getColumnIndex("is_deleted"));
            msg.type = cursor.getString(cursor.getColumnIndex("msg_type"));
            msg.status = cursor.getString(cursor.getColumnIndex("msg_status"));
            msg.msgSequence = cursor.getString(cursor.getColumnIndex("msg_sequence"));
            msg.retryCount = cursor.getInt(cursor.getColumnIndex("msg_retry_count"));
        }
        return msg;
    }

    /**
     * Returns the number of rows removed; a null whereClause removes every row of inbound_queue.
     */
    public static int delete(Context mContext, String whereClause, String[] whereArgs) {

        DbHelper dbHelper = new DbHelper(mContext);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

        int ret = db.delete("inbound_queue", whereClause, whereArgs);

        db.close();
        dbHelper.close();

        return ret;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(String isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsgSequence() {
        return msgSequence;
    }

    public void setMsgSequence(String msgSequence) {
        this.msgSequence = msgSequence;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
