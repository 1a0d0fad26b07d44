/*
 * Holds an ordered set of contacts and carries it between the server, the local "contacts" table
 * and the device address book. Downloads parse the server XML into this class and then push the
 * Context into every contact. Uploads first rebuild the list from the table, then serialize it
 * into one form post. loadFromDb reads only Android ids from the table, in order_by order, and
 * asks AddressBookData for the full contact. The list and its contacts share the same Context,
 * which database and HTTP calls need.
 */
package com.bellevio.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bellevio.db.DbHelper;
import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

@Root(name="contacts")
public class D2dContactList {
	/**
	 * Inline, so each contact element sits directly under the contacts root.
	 */
	@ElementList(inline=true)
	private ArrayList<D2dContact> contacts = new ArrayList<D2dContact>();
	
	Context context;
	
	public D2dContactList() { }
	public D2dContactList( Context mContext ) {
		this.context = mContext;
	}
	public D2dContactList( Context mContext, ArrayList<D2dContact> mContacts ) {
		this.context = mContext;
		this.contacts = mContacts;
	}
	
	public ArrayList<D2dContact> getContacts() {
		return contacts;
	}
	
	/**
	 * Serializes the whole list and posts it as form fields; the full_update field is always
	 * "true". Needs context set.
	 */
	public HttpPostObj buildPostObj() {
		String strContactXML = StringUtils.toXml(this);
		HttpPostObj thisPostObj = new HttpPostObj(context, "/hapi/upload_contacts.xml");
		thisPostObj.addNameValuePair("type", "xml");
		thisPostObj.addNameValuePair("full_update", "true");
		thisPostObj.addNameValuePair("contact_list", strContactXML);
		return thisPostObj;
	}
	
	public int getCount() {
		return contacts.size();
	}
	
	/**
	 * Skips the Android-id check in add(), so duplicates are kept.
	 */
	public void addWithoutCheck(D2dContact mContact) {
		contacts.add(mContact);
	}
	
	/**
	 * Duplicates are judged by Android id alone, with a linear scan per add. A second contact with
	 * the same id is dropped; a contact held with no Android id matches none.
	 */
	public void add(D2dContact mContact) {
		for (D2dContact aContact : contacts) {
			if ( aContact.getAndroidId() != null && aContact.getAndroidId().equals(mContact.getAndroidId() ) ) return;
		}
		contacts.add(mContact);
	}
	
	/**
	 * Returns null on a non-200 response, an empty body, or XML that fails to parse, so callers
	 * must check for null.
	 */
	public static D2dContactList getContactsFromServer(Context mContext, EasyHandler mHandler) {
		Logger.d("downloading contact list from the server");
		D2dContactList contactList = null;

		HttpPostObj mPostObj = new HttpPostObj(mContext, "/hapi/get_contacts.xml");
		HttpHelper httpHelper = new HttpHelper(mContext, mHandler);
		HttpResponseObj responseObj = httpHelper.postToHttp(mPostObj);
		String xmlString = "";
		
		if (responseObj.getResponseCode() == 200 ) {
			xmlString = responseObj.getHfpResponse();
		} else {
			Logger.e( responseObj );
		}
		
		if ( xmlString.length() > 0 ) {
			
			Serializer serial = new Persister();
			Logger.i(xmlString);
			try {
				// The false argument turns off strict parsing, so XML elements or attributes with
				// no matching field are tolerated.
				contactList = serial.read( D2dContactList.class, xmlString, false);
				// Contacts built from XML have no Context, so it is pushed down here before any of
				// them can save() on their own.
				contactList.setContext( mContext );
			} catch (Exception e ) {
				Logger.e("Error parsing contact list return from get_contacts call :: \n" + xmlString, e);
			}
		}
		
		return contactList;
	}
	
	public void setContext(Context mContext) {
		context = mContext;
		for (D2dContact contact : contacts) {
			contact.setContext(mContext);
		}
	}
	
	/**
	 * When asked to overwrite, the table is cleared first. All rows are then written in one
	 * transaction that is marked successful regardless of each contact's save() result.
	 */
	public void save(boolean mOverWriteExisting) {
		DbHelper dbHelper = new DbHelper(context);
		if ( mOverWriteExisting ) {
			dbHelper.clearTable("contacts");
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		for (D2dContact contact : contacts) {
			contact.save( db );
		}
		db.setTransactionSuccessful();
		db.endTransaction();
		db.close();
		dbHelper.close();
	}
	
	public void clearContactsTable() {
		DbHelper dbHelper = new DbHelper(context);
		dbHelper.clearTable("contacts");
	}
	
	public void clear() {
		contacts.clear();
	}
	
	public static void clearContactsTable(Context context) {
		DbHelper dbHelper = new DbHelper(context);
		dbHelper.clearTable("contacts");		
	}

	public static HttpResponseObj uploadContactsToServer(Context mContext, EasyHandler mHandler) {

		HttpHelper httpHelper = new HttpHelper( mContext, mHandler );
		D2dContactList myContactList = new D2dContactList(mContext);
		myContactList.loadFromDb();
		HttpPostObj thisHttpObj = myContactList.buildPostObj();
		HttpResponseObj responseObj = httpHelper.postToHttp(thisHttpObj);
		
		return responseObj;
	}

	public void setContacts(ArrayList<D2dContact> contacts) {
		this.contacts = contacts;
	}
	
	/**
	 * Searches the in-memory list, not the database table. A null id or no match returns null.
	 */
	public D2dContact findContactInTable( String mAndroidId ) {
		if (mAndroidId != null) {
			for (D2dContact d2dContact : contacts) {
				if( d2dContact.getAndroidId() != null ) {
					if ( d2dContact.getAndroidId().equals(mAndroidId)) {
						return d2dContact;
					}
				}
			}
		}
		return null;
	}
	
	public static int getCountFromDb(Context context) {
		int retCount = 0;
		DbHelper dbHelper = new DbHelper( context );
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The order_by sort has no effect on the count.
		Cursor contactCursor = db.query("contacts", 
				dbHelper.getColumnNames("contacts"), 
				null, 
				null, 
				null, 
				null, 
				"order_by");
		if (contactCursor != null ) {
			retCount = contactCursor.getCount();
		}
		contactCursor.close();
		db.close();
		dbHelper.close();		
		return retCount;
	}
	
	/**
	 * Replaces the in-memory list. Table rows whose Android id is not found by AddressBookData are
	 * skipped. Because addWithoutCheck is used, duplicate Android ids in the table give duplicate
	 * entries.
	 */
	public void loadFromDb() {
		contacts.clear();
		DbHelper dbHelper = new DbHelper( context );
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		AddressBookData addressBookData = new AddressBookData(context);
		
		Cursor contactCursor = db.query("contacts", 
				dbHelper.getColumnNames("contacts"), 
				null, 
				null, 
				null, 
				null, 
				"order_by");
		
		D2dContact tmpContact;
		
		if (contactCursor.moveToFirst()) {
			do {
				String mAndroidId = contactCursor.getString(contactCursor.getColumnIndex("contact_android_id"));
				tmpContact = addressBookData.d2dContactFromAddressBookByAndroidID( mAndroidId );
				if ( tmpContact != null ) {
					addWithoutCheck(tmpContact);
				}
			} while (contactCursor.moveToNext());		
		}
		contactCursor.close();
		db.close();
		dbHelper.close();
	}
	
	/**
	 * The database is left open so the returned cursor stays usable; the caller must close the
	 * cursor.
	 */
	public static Cursor getContactsFromDb(Context mContext) {
		DbHelper dbHelper = new DbHelper( mContext );
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Cursor results = db.query("contacts", 
				dbHelper.getColumnNames("contacts"), 
				null, 
				null, 
				null, 
				null, 
				"order_by");
		return results;
	}

	public interface ContactSelectedListener {
		public void onContactSelected( D2dContact mContact );
	}
	
	public void remove(D2dContact contact) {
		contacts.remove(contact);
	}
}
