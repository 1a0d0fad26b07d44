/*
 * Reads contacts from the Android contacts provider into D2dContact objects and resolves phone
 * numbers to display names. Every contact query is limited to contacts in a visible group,
 * optionally narrowed to starred ones. d2dContactFromAddressBookRecord expands each contact row,
 * running two further queries for its phone numbers and email addresses. readContactsToArray
 * stores its last result and that result's size in fields; getContactsCount reports the size,
 * which stays 0 until the method has run.
 */
package com.bellevio.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;

import com.bellevio.utils.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;

public class AddressBookData {

	/**
	 * Holds the list built by the latest readContactsToArray call.
	 */
	ArrayList<D2dContact> contactsArray;
	int contactCount = 0;
	Context context;

	public AddressBookData(Context mContext) {

		this.context = mContext;
	}


	public int getContactsCount() {

		return this.contactCount;
	}

	public void setContext(Context aContext) {
		this.context = aContext;
	}

	/**
	 * Looks up a single contact by its Android id and returns null when no visible contact has
	 * that id. If several rows came back, the last one would be kept.
	 */
	public D2dContact d2dContactFromAddressBookByAndroidID(String mAndroidId) {

		String[] projection = { Contacts._ID, Contacts.DISPLAY_NAME,
				Contacts.LAST_TIME_CONTACTED, Contacts.TIMES_CONTACTED,
				Contacts.HAS_PHONE_NUMBER, Contacts.STARRED };

		Uri contacts = Contacts.CONTENT_URI;
		String strWhere = "in_visible_group = 1 and ";
		strWhere += Contacts._ID + " = ?";

		ContentResolver cr = this.context.getContentResolver();
		Cursor recContacts = cr.query(contacts, projection, strWhere, new String[] { mAndroidId },
				Contacts.DISPLAY_NAME + " ASC"); // TODO sort by setting

		D2dContact mReturn = null;
		if (recContacts.moveToFirst()) {
			do {

				mReturn = d2dContactFromAddressBookRecord(cr, recContacts);
			} while (recContacts.moveToNext());
		} else {
			// Display an error
			Logger.d("error looking for contact with android id " + mAndroidId);

		}

		recContacts.deactivate();
		recContacts.close();

		return mReturn;

	}
	
/**
 * Counts the matching contacts without building them: only the id and starred columns are fetched,
 * and the cursor's row count is returned.
 */
public int getContactsCountOnly(boolean favouritesOnly) {

		
		String[] projection = { Contacts._ID, Contacts.STARRED};

		Uri contacts = Contacts.CONTENT_URI; 
		String strWhere = "in_visible_group = 1";
		// Favourites are contacts with STARRED = 1, added to the visible-group condition.
		if (favouritesOnly ) {
			strWhere += " and " + Contacts.STARRED + " = 1";
			
		}


		ContentResolver cr = this.context.getContentResolver();
		Cursor recContacts = cr.query(contacts, projection, strWhere, null, null);

		int mReturn = recContacts.getCount();
		recContacts.close();

		return mReturn;
	
		
}


	public ArrayList<D2dContact> readContactsToArray(Boolean favouritesOnly) {

		ArrayList<D2dContact> retArray = new ArrayList<D2dContact>();

		String[] projection = { Contacts._ID, Contacts.DISPLAY_NAME,
				Contacts.LAST_TIME_CONTACTED, Contacts.TIMES_CONTACTED,
				Contacts.HAS_PHONE_NUMBER, Contacts.STARRED };

		Uri contacts = Contacts.CONTENT_URI; 
		String strWhere = "in_visible_group = 1";
		if (favouritesOnly ) {
			strWhere += " and " + Contacts.STARRED + " = 1";
			
		}


		ContentResolver cr = this.context.getContentResolver();
		// Rows are sorted by display name ascending, so the returned list is alphabetical.
		Cursor recContacts = cr.query(contacts, projection, strWhere, null,
				Contacts.DISPLAY_NAME + " ASC"); // TODO sort by setting

		if (recContacts.moveToFirst()) {
			do {

				retArray.add(d2dContactFromAddressBookRecord(cr, recContacts));

			} while (recContacts.moveToNext());

			recContacts.deactivate();
			recContacts.close();
		} else {
			// Display an error
			Log.v("bellevio", "No contacts to display");
			recContacts.close();
		}

		// The result and its size are kept for getContactsCount. An empty provider result gives an
		// empty list and a count of 0.
		this.contactsArray = retArray;
		this.contactCount = retArray.size();
		return retArray;
	}

	/**
	 * Returns the matching display name, or the input unchanged when there is no match. If the
	 * number as given has no match, it is retried with a leading plus, so 4412345 becomes
	 * +4412345.
	 */
	public String matchNumberToContact(String strNumberIn) {

		String strReturn = strNumberIn;
		String mMatch = searchForMatch(strNumberIn);

		if (mMatch != null) {
			strReturn = mMatch;
		} else {
			mMatch = searchForMatch("+" + strNumberIn);
			if (mMatch != null) {
				strReturn = mMatch;
			}
		}
		return strReturn;

	}

	/**
	 * Queries the PhoneLookup filter URI with the URL-encoded number and returns the first match's
	 * display name, or null.
	 */
	private String searchForMatch(String strNumberIn) {

		String strReturn = null;
		Uri myURI = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(strNumberIn));

		String[] projection = new String[] { PhoneLookup.DISPLAY_NAME };
		ContentResolver cr = this.context.getContentResolver();
		Cursor sMatchingContacts = cr.query(myURI, projection, null, null,
				null);

		if (sMatchingContacts.moveToFirst()) {

			strReturn = sMatchingContacts.getString(0);

		}
		Logger.d("match number to contact got " + strReturn  + " :: " + strNumberIn);
		
		
		sMatchingContacts.deactivate();
		sMatchingContacts.close();
		return strReturn;
	}

	public D2dContact d2dContactFromAddressBookRecord(ContentResolver cr,
			Cursor recContacts) {

		D2dContact thisContact = new D2dContact(context);
		int iContactID = recContacts.getInt(recContacts
				.getColumnIndex(Contacts._ID));
		// The numeric contact id is stored as a string.
		thisContact.setAndroidId(iContactID + "");

		thisContact.setDisplayName(recContacts.getString(recContacts
				.getColumnIndex(Contacts.DISPLAY_NAME)));
		thisContact.addTimesContacted("Phone", recContacts.getString(recContacts
				.getColumnIndex(Contacts.TIMES_CONTACTED)));

		// A non-empty last-contacted value is read as epoch milliseconds and recorded as the text
		// form of a Timestamp. An empty value records nothing.
		if (recContacts
				.getString(recContacts.getColumnIndex(Contacts.LAST_TIME_CONTACTED))
				.toString().length() > 0) {
			thisContact.addLastContacted("Phone",
					new Timestamp(new Long(
							recContacts.getString(recContacts
									.getColumnIndex(Contacts.LAST_TIME_CONTACTED)))
							.longValue()).toString());
		}
		
		
		// Any STARRED value of 1 or more marks a favourite; 0 means not a favourite.
		if (recContacts.getInt(recContacts.getColumnIndex(Contacts.STARRED)) < 1) {
			thisContact.setIsFavourite(false);
		} else {
			thisContact.setIsFavourite(true);
		}

		// Phones are ordered with the super-primary number first, so the default number is added
		// before the others.
		Cursor recContactPhone = cr.query(Phone.CONTENT_URI, new String[] {
				Phone.NUMBER, Phone.TYPE }, Phone.CONTACT_ID + "="
				+ iContactID, null, Phone.IS_SUPER_PRIMARY + " DESC");

		try {

			if (recContactPhone.moveToFirst()) {
				do {
					int phoneType = recContactPhone.getInt(recContactPhone
							.getColumnIndex(Phone.TYPE));
					String phoneNumber = recContactPhone
							.getString(recContactPhone
									.getColumnIndex(Phone.NUMBER));

					// For a custom phone type, getTypeLabel returns the passed label Other. Any
					// other type gets its standard localized label.
					String phoneTypeLabel = (String) Phone.getTypeLabel(
							context.getResources(), phoneType, "Other");

					thisContact.addPhone(phoneTypeLabel, phoneNumber);

				} while (recContactPhone.moveToNext());
			}
		} finally {
			recContactPhone.close();
		}

		// Email rows are filtered by contact id and by the email MIME type.
		Cursor recContactEmail = context.getContentResolver().query(Email.CONTENT_URI,
				new String[] { Email._ID, Email.DATA, Email.TYPE,
						Email.LABEL }, Phone.CONTACT_ID + "=" + iContactID
						+ " AND " + Email.MIMETYPE + "='"
						+ Email.CONTENT_ITEM_TYPE + "'", null, null);

		try {
			if (recContactEmail.moveToFirst()) {
				do {
					int emailType = recContactEmail.getInt(recContactEmail
							.getColumnIndex(Email.TYPE));
					String emailData = recContactEmail
							.getString(recContactEmail
									.getColumnIndex(Email.DATA));
					// Passing the row's own LABEL means custom email types show the label the user
					// gave them.
					String emailTypeStr = (String) Email.getTypeLabel(
							context.getResources(), emailType,
							recContactEmail
									.getString(recContactEmail
											.getColumnIndex(Email.LABEL)));

					thisContact.addEmail(emailTypeStr, emailData);
				} while (recContactEmail.moveToNext());
			}
		} finally {
			recContactEmail.close();
		}

		return thisContact;

	}

}
