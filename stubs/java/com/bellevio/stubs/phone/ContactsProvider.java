/*
 * Fills an in-memory SQLite database in onCreate from the file Phone.install sets, so install must
 * come first. Queries run against its contacts table and its phones and emails views.
 */
package com.bellevio.stubs.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for the phone's contacts provider (authority com.android.contacts) for the queries
 * model/AddressBookData and hfp/PickContactsScreen make: Contacts (with their in_visible_group,
 * starred and display_name selections), the Phone and Email data rows of a contact, and
 * PhoneLookup by number. The selections run as given on SQLite tables holding the address book in
 * stubs/data/contacts.txt, or in the file Phone.install was given.
 */
public class ContactsProvider extends ContentProvider {

	static File file;
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table contacts (_id integer primary key, display_name text, last_time_contacted integer,"
				+ " times_contacted integer, has_phone_number integer, starred integer, in_visible_group integer)");
		db.execSQL("create table data (_id integer primary key, contact_id integer, mimetype text, data1 text,"
				+ " data2 integer, data3 text, data4 text, is_super_primary integer default 0)");
		db.execSQL("create view phones as select * from data where mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		db.execSQL("create view emails as select * from data where mimetype = '" + Email.CONTENT_ITEM_TYPE + "'");
		try {
			for (String line : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n")) {
				String[] col = line.split("\\|", -1);
				if (line.startsWith("#") || col.length < 7) continue;
				ContentValues contact = new ContentValues();
				contact.put("display_name", col[0]);
				contact.put("starred", Integer.parseInt(col[1]));
				contact.put("in_visible_group", Integer.parseInt(col[2]));
				contact.put("times_contacted", Integer.parseInt(col[3]));
				contact.put("last_time_contacted", Long.parseLong(col[4]));
				contact.put("has_phone_number", col[5].length() > 0 ? 1 : 0);
				long id = db.insert("contacts", null, contact);
				addData(id, Phone.CONTENT_ITEM_TYPE, col[5]);
				addData(id, Email.CONTENT_ITEM_TYPE, col[6].trim());
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return true;
	}

	/** mRows: type:value,type:value */
	private void addData(long mContactId, String mMimeType, String mRows) {
		for (String row : mRows.split(",")) {
			int colon = row.indexOf(':');
			if (colon < 0) continue;
			ContentValues data = new ContentValues();
			data.put("contact_id", mContactId);
			data.put("mimetype", mMimeType);
			data.put("data2", Integer.parseInt(row.substring(0, colon)));
			data.put("data1", row.substring(colon + 1));
			data.put("data4", PhoneNumberUtils.stripSeparators(row.substring(colon + 1)));
			db.insert("data", null, data);
		}
	}

	@Override
	public Cursor query(Uri mUri, String[] mProjection, String mSelection, String[] mSelectionArgs, String mSortOrder) {
		String path = mUri.getPath();
		if (path.startsWith("/phone_lookup/")) {
			return db.query("contacts", mProjection, "_id in (select contact_id from phones where data4 = ?)",
					new String[] { PhoneNumberUtils.stripSeparators(mUri.getLastPathSegment()) }, null, null, mSortOrder);
		}
		String table = path.equals("/contacts") ? "contacts" : path.equals("/data/phones") ? "phones" : path.equals("/data/emails") ? "emails" : null;
		if (table == null) throw new IllegalArgumentException("Unknown contacts uri " + mUri);
		return db.query(table, mProjection, mSelection, mSelectionArgs, null, null, mSortOrder);
	}

	@Override
	public String getType(Uri mUri) {
		// This is always null here, while the platform contacts provider gives the MIME type of
		// each URI.
		return null;
	}

	@Override
	public Uri insert(Uri mUri, ContentValues mValues) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri mUri, String mSelection, String[] mSelectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri mUri, ContentValues mValues, String mSelection, String[] mSelectionArgs) {
		throw new UnsupportedOperationException();
	}
}
