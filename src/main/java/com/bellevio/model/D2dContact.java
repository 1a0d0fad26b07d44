/*
 * Models one contact that moves between the XML contact list, the local "contacts" table and
 * speech recognition matches. The five persisted fields (id, Android id, order, display name,
 * capabilities) are the only ones written by save() and read back by the find methods. Phone
 * numbers, emails, primary values, favourite flag and contact-history tables live only in memory.
 * The no-argument save() and the Context-taking finders open their own DbHelper. The
 * save(SQLiteDatabase) overload lets a caller batch many rows in one transaction.
 */
package com.bellevio.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneNumberUtils;

import com.bellevio.db.DbHelper;
import com.bellevio.hfp_message.RecognitionMatch;
import com.bellevio.hfp_message.RecognitionResult;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="contact")
public class D2dContact {
	
	@Attribute(name="id")
	private String id = "";
	
	@Attribute(name="remote_id")
	private String androidId = "";
	
	@Attribute(name="order")
	private String orderBy = "";
	
	@Element(name="display_name")
	private String displayName = "";
	
	@Element(name="capabilities")
	private String capabilities = "";
	
	/**
	 * This field and the ones down to context carry no XML annotation.
	 */
	private String primaryPhone = "";
	private String primaryEmail = "";
	private Boolean isFavourite = false;
	
	@ElementList(required=false)
	private ArrayList<Email> emails = new ArrayList<Email>();
	
	@ElementList(name="phone_numbers", required=false)
	private ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
	
	/**
	 * Keyed by contact type. Hashtable rejects null keys and values with a NullPointerException,
	 * so callers must pass non-null strings.
	 */
	private Hashtable<String, String> lastContacted = new Hashtable<String,String>();
	private Hashtable<String, String> timesContacted = new Hashtable<String,String>();
	
	/**
	 * Needed only by the no-argument save(); contacts built with the id constructor have none
	 * until setContext is called.
	 */
	private Context context;
	
	public D2dContact( Context mContext ) {
		super();
		context = mContext;
		capabilities = "";
		displayName = "";
	}
	
	/**
	 * Sets only id and leaves context null, so save() must not be called on such a contact without
	 * setContext first.
	 */
	public D2dContact(@Attribute(name = "id") String mId ) {
		super();
		id = mId;
	}
	
	/**
	 * Opens and closes its own database around save(SQLiteDatabase); use the overload when saving
	 * many contacts in one transaction.
	 */
	public boolean save() {
		DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean result = save( db );
		db.close();
		dbHelper.close();
		return result;
	}
	
	/**
	 * Upserts by contact id and returns false when neither the update nor the insert wrote a row.
	 * The caller owns db and its transaction.
	 */
	public boolean save( SQLiteDatabase db ) {
		boolean ok = true;
		long result = 0;
		
		Logger.d("saving " + displayName + " : " + getAndroidId() + " : " + getId());
		
		ContentValues values = new ContentValues();
		// Numeric columns get -1 when the string is not a number; for example, an id of "abc"
		// stores contact_id -1.
		values.put("contact_id", this.getIdAsInt());
		values.put("contact_android_id", this.getAndroidIdAsInt());
		values.put("display_name", this.getDisplayName());
		// getCapabilities rewrites "phone" to "text", so that form is what gets stored.
		values.put("service_list", this.getCapabilities());
		values.put("order_by", this.getOrderByAsInt());
        
		/* UPDATE */
		String where_update = "contact_id = ?";
        String[] whereArgs_update = {id};
        long  resultUpdate = db.update("contacts", values, where_update, whereArgs_update);
        result = resultUpdate;

        // No row matched the id, so insert instead. For example, with id "42" absent, update
        // returns 0 and insert returns the new row id (say 7), so ok stays true. Insert returns -1
        // on failure, which makes ok false.
        if ( resultUpdate < 1 ) {
            long  resultInsert = db.insert("contacts", "display_name", values);
            result = resultInsert;
        }
        
        if ( result <= 0 ) {
        	ok = false;
        }
        
        return ok;
	}
	
	public static D2dContact findContactByID(Context context, String mToken ) {
		D2dContact contact = null;
		
		DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor contactCursor = findContactCursorByID(db, context, mToken);
		
		// No match leaves contact null, which is what callers test for.
		if ( contactCursor.getCount() > 0 ) {
			
			contactCursor.moveToFirst();
			contact = new D2dContact( context );
			// Fields are set directly, so setDisplayName's "&" rewrite is not applied to loaded
			// names. A NULL column becomes a null field, which the getters turn into "".
			contact.displayName = contactCursor.getString( contactCursor.getColumnIndex( "display_name" ) );
			contact.capabilities = contactCursor.getString( contactCursor.getColumnIndex( "service_list" ) );
			contact.id = contactCursor.getString(contactCursor.getColumnIndex( "contact_id" ));
			contact.androidId = contactCursor.getString( contactCursor.getColumnIndex( "contact_android_id" ));
			contact.orderBy = contactCursor.getString( contactCursor.getColumnIndex( "order_by" ));
			
		}
		contactCursor.close();
		db.close();
		dbHelper.close();
		
		return contact;
	}
	
	/**
	 * The returned cursor is already on its first row (if any), and the caller must close it. db
	 * and context are used as passed, and context is not read.
	 */
	public static Cursor findContactCursorByID(SQLiteDatabase db, Context context, String mToken ) {
		String[] args = {mToken};
		Cursor contactCursor = db.query("contacts", null, "contact_id=?", args, null, null, null);
		contactCursor.moveToFirst();
		return contactCursor;
	}
	
	/**
	 * Same column copy as findContactByID, but matched on the token column through
	 * findContactCursorByToken.
	 */
	public static D2dContact findContactByToken(Context context, String mToken ) {
		D2dContact contact = null;
		
		Cursor contactCursor = findContactCursorByToken(context, mToken);
		
		if ( contactCursor.getCount() > 0 ) {
			
			contactCursor.moveToFirst();
			contact = new D2dContact( context );
			contact.displayName = contactCursor.getString( contactCursor.getColumnIndex( "display_name" ) );
			contact.capabilities = contactCursor.getString( contactCursor.getColumnIndex( "service_list" ) );
			contact.id = contactCursor.getString(contactCursor.getColumnIndex( "contact_id" ));
			contact.androidId = contactCursor.getString( contactCursor.getColumnIndex( "contact_android_id" ));
			contact.orderBy = contactCursor.getString( contactCursor.getColumnIndex( "order_by" ));
			
		}
		
		return contact;
	}
	
	public static D2dContact findContactByAndroidId( Context context, String mAndroidId ) {
		D2dContact tmpContact = null;
		DbHelper dbHelper = new DbHelper( context );
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor contactCursor = findContactCursorByAndroidId( db, context, mAndroidId );
		
		if ( contactCursor.getCount() > 0 ) {
			contactCursor.moveToFirst();
			tmpContact = new D2dContact( context );
			tmpContact.displayName = contactCursor.getString( contactCursor.getColumnIndex( "display_name" ));
			tmpContact.capabilities = contactCursor.getString( contactCursor.getColumnIndex( "service_list" ));
			tmpContact.id = contactCursor.getString( contactCursor.getColumnIndex( "contact_id" ));
			tmpContact.androidId = contactCursor.getString( contactCursor.getColumnIndex( "contact_android_id" ));
			tmpContact.orderBy = contactCursor.getString( contactCursor.getColumnIndex( "order_by" ));
		} 
		contactCursor.close();
		contactCursor.deactivate();
		db.close();
		dbHelper.close();
		
		return tmpContact;
	}
	
	/**
	 * The caller must close the returned cursor; the match is an exact string comparison against
	 * contact_android_id.
	 */
	public static Cursor findContactCursorByAndroidId(SQLiteDatabase db, Context context, String mAndroidId ) {
		String[] args = {mAndroidId};
		Cursor contactCursor = db.query("contacts", null, "contact_android_id=?", args, null, null, null);
		contactCursor.moveToFirst();
		return contactCursor;
	}

	/**
	 * Opens its own DbHelper and database, then returns the cursor on the first row.
	 */
	public static Cursor findContactCursorByToken(Context context, String mToken ) {
		DbHelper dbHelper = new DbHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String[] args = {mToken};
		Cursor contactCursor = db.query("contacts", null, "token=?", args, null, null, null);
		contactCursor.moveToFirst();
		return contactCursor;
	}
	
	/**
	 * Returns null unless the match exists and has a non-empty id and name. The result has no
	 * Context. Capabilities list "email" for an email and "text" then "phone" for a phone, joined
	 * with commas. A match with both gives "email,text,phone", which getCapabilities later turns
	 * into "email,text,text". With neither, capabilities stays "".
	 */
	public static D2dContact contactFromRecognitionResult( RecognitionResult mRecognitionResult ) {
		D2dContact mContact = null;
		RecognitionMatch mMatch = mRecognitionResult.getMatch();
		
		if ( ( mMatch != null ) && ( mMatch.getContactId().length() >= 1 ) && ( mMatch.getContactName().length() >= 1 ) ) {
			mContact = new D2dContact( mMatch.getContactId() );
			mContact.displayName = mMatch.getContactName();
			
			ArrayList<String> capabilities = new ArrayList<String>();
			
			String email = mMatch.getContactEmail();
			if ( (email != null ) && ( email.length() > 0 ) ) {
				mContact.setPrimaryEmail(email);
				capabilities.add("email");
			}
			
			String phone = mMatch.getContactPhoneNumber();
			if ( (phone != null ) && ( phone.length() > 0 ) ) {
				mContact.setPrimaryPhone(phone);
				capabilities.add("text");
				capabilities.add("phone");
			}
			
			if ( capabilities.size() > 0 ) {
				mContact.setCapabilities( StringUtils.join(capabilities, ",") );
			}
						
		}
		return mContact;
	}
	
	public void setId(String mId) {
		id = mId;
	}
	
	public String getId() {
		return id == null ? "" : id;
	}

	public void setDisplayName(String displayName) {
		
		if ( displayName != null ) {
			if ( displayName.contains("&") ) {
				// Every "&" becomes " and " with spaces, so "Tom & Jerry" becomes "Tom  and
				// Jerry" with doubled spaces.
				displayName = displayName.replace("&", " and ");
			}
		}
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName == null ? "" : displayName;
	}

	public void setPrimaryPhone(String primaryPhone) {
		// Keeps only dialable characters, so "(555) 123-4567" is stored as "5551234567".
		this.primaryPhone = PhoneNumberUtils.stripSeparators(primaryPhone);
	}

	public String getPrimaryPhone() {
		return primaryPhone == null ? "" : primaryPhone;
	}
	
	/**
	 * The getter also writes back: every "phone" in the field is replaced by "text" and stored.
	 * For example, "email,phone" becomes "email,text" for all later reads and saves.
	 */
	public String getCapabilities() {
		if ( capabilities == null ) return "";
		capabilities = capabilities.replace("phone", "text");
		return capabilities;
	}

	public void setCapabilities(String capabilities) {
		this.capabilities = capabilities;
	}

	public void setPrimaryEmail(String primaryEmail) {
		this.primaryEmail = primaryEmail;
	}

	public String getPrimaryEmail() {
		return primaryEmail == null ? "" : primaryEmail;
	}

	public void setIsFavourite(Boolean isFavourite) {
		this.isFavourite = isFavourite;
	}

	public Boolean getIsFavourite() {
		return isFavourite;
	}

	public void setLastContacted(Hashtable<String, String> lastContacted) {
		this.lastContacted = lastContacted;
	}

	public Hashtable<String, String> getLastContacted() {
		return lastContacted;
	}

	public void setTimesContacted(Hashtable<String, String> timesContacted) {
		this.timesContacted = timesContacted;
	}

	public Hashtable<String, String> getTimesContacted() {
		return timesContacted;
	}
	
	public void addTimesContacted( String contactType, String strLastContacted ) {
		// A later call with the same contact type replaces the earlier value.
		this.timesContacted.put(contactType, strLastContacted);
	}
	
	/**
	 * Returns "" when the type has never been recorded.
	 */
	public String getTimesContacted( String contactType ) {
		if ( timesContacted.containsKey(contactType) ) {
			return timesContacted.get(contactType);
		}
		return "";
	}
	
	public void addLastContacted( String contactType, String strLastContacted ) {
		this.lastContacted.put(contactType, strLastContacted);
	}
	
	public String getLastContacted( String contactType ) {
		if ( lastContacted.containsKey(contactType) ) {
			return lastContacted.get(contactType);
		}
		return "";
	}
	
	public void addEmail( String emailType, String emailAddress ) {
		emails.add(new Email(emailType, emailAddress));
	}
	
	/**
	 * Same effect as setPrimaryEmail; nothing is added to the emails list.
	 */
	public void addPrimaryEmail( String emailAddress ) {
		primaryEmail = emailAddress;
	}
	
	/**
	 * Returns the first address whose type equals emailType, or "" if none. Later entries of the
	 * same type are kept in the list but never returned here.
	 */
	public String getEmail( String emailType ) {
		String returnVal = "";
		for (Email email : emails) {
			if ( email.getType().equals(emailType) ) {
				returnVal = email.getAddress();
				return returnVal;
			}
		}
		return returnVal;
	}

	public void addPhone( String phoneType, String phoneNumber ) {
		phoneNumbers.add(new PhoneNumber(phoneType, phoneNumber));
	}
	
	/**
	 * First match by type wins, and "" means no number of that type. Numbers added by addPhone are
	 * stored as given, without separator stripping.
	 */
	public String getPhone( String phoneType ) {
		String returnVal = "";
		for (PhoneNumber phone : phoneNumbers) {
			if ( phone.getType().equals(phoneType) ) {
				returnVal = phone.getNumber();
				return returnVal;
			}
		}
		return returnVal;
	}

	/**
	 * Same stripping as setPrimaryPhone; nothing is added to phoneNumbers.
	 */
	public void addPrimaryPhone( String phoneNumber ) {
		primaryPhone = PhoneNumberUtils.stripSeparators(phoneNumber);
	}
	
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public String getOrderBy() {
		return orderBy == null ? "" : orderBy;
	}	
	
	public void setContext( Context mContext ) {
		this.context = mContext;
	}

	public void setAndroidId(String android_id) {
		this.androidId = android_id;
	}

	public String getAndroidId() {
		return androidId == null ? "" : androidId;
	}
	
	/**
	 * Any string Integer.parseInt rejects gives -1. For example, "" gives -1, "12" gives 12, "12a"
	 * gives -1, and "3000000000" overflows int and gives -1.
	 */
	private int getAndroidIdAsInt() {
		int result = -1;
		try {
			result = Integer.parseInt(getAndroidId());
		} catch (Exception e ) {
			// quietly handle the fact that the string might not be a number
		}
		return result;
	}
	
	private int getIdAsInt() {
		int result = -1;
		try {
			result = Integer.parseInt(getId());
		} catch (Exception e ) {
			// quietly handle the fact that the string might not be a number
		}
		return result;
	}
	
	private int getOrderByAsInt() {
		int result = -1;
		try {
			result = Integer.parseInt(getOrderBy());
		} catch (Exception e ) {
			// quietly handle the fact that the string might not be a number
		}
		return result;
	}

}
