/*
 * Binds contact cursor rows to checkbox rows for picking contacts, ticking each row whose _id is
 * already in the D2dContactList passed at construction. Each row is a ContactRowView that keeps
 * its row's _id, so a caller can hand that id to selectContact. selectContact loads the contact
 * from the address book, toggles its membership in the shared list and returns the new count.
 * bindView and newView both refresh the stored context, which selectContact later uses to build
 * AddressBookData.
 */
package com.bellevio.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevio.hfp.R;
import com.bellevio.model.AddressBookData;
import com.bellevio.model.D2dContact;
import com.bellevio.model.D2dContactList;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

public class ContactPickerAdapter extends CursorAdapter
{
	private int layoutId = R.layout.ui_contact_picker_view;
	Context context;
	D2dContactList selectedContactList;
	boolean isListening;

	public ContactPickerAdapter(Context mContext, Cursor c, D2dContactList mSelectedContactList)
	{
		super(mContext, c);
		context = mContext;
		selectedContactList = mSelectedContactList;
	}

	public void bindView(View view, Context mContext, Cursor cursor)
	{
		// Keeps context current so a later selectContact call builds AddressBookData from the
		// latest context.
		context = mContext;
		doLayout((ContactRowView) view, cursor);
	}

	public View newView(Context mContext, Cursor cursor, ViewGroup parent)
	{
		context = mContext;
		ContactRowView view = new ContactRowView(mContext, parent);

		doLayout(view, cursor);

		return view;
	}

	public void doLayout(ContactRowView view, Cursor cursor)
	{

		String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
		String mAndroidId = cursor.getString(cursor.getColumnIndex("_id"));
		
		// Stores the row's _id on the view so a click handler can recover which contact the row
		// shows.
		view.setAndroidID(mAndroidId);
		
		TextView tvDisplayName = (TextView) view.findViewById(R.id.tvContactDisplayName);
		tvDisplayName.setText(displayName);
		CheckBox chkSelected = (CheckBox) view.findViewById(R.id.chkSelected);
		
		// The check state comes only from list membership on every bind, so a recycled row never
		// keeps a tick left from the contact it showed before.
		D2dContact mTmp = selectedContactList.findContactInTable(mAndroidId);
		if (mTmp != null)
			chkSelected.setChecked(true);
		else
			chkSelected.setChecked(false);
	}

	/**
	 * Row wrapper that adds the inflated picker layout as its only child and caches the checkbox
	 * for isChecked and setChecked.
	 */
	public class ContactRowView extends LinearLayout
	{
		CheckBox chkSelected;
		private String androidID = null;

		public ContactRowView(Context context, ViewGroup parent)
		{
			super(context);

			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflated against the list parent for layout params, but added to this LinearLayout
			// rather than to the parent.
			this.addView(inflater.inflate(layoutId, parent, false));
			chkSelected = ((CheckBox) findViewById(R.id.chkSelected));
		}

		public boolean isChecked()
		{
			return chkSelected.isChecked();
		}

		public void setChecked(boolean checked)
		{
			chkSelected.setChecked(checked);
			this.invalidate();
		}
		
		public void setAndroidID(String androidID)
		{
			this.androidID = androidID;
		}

		public String getAndroidID()
		{
			return androidID;
		}
	}

	/**
	 * Toggles one contact: a list entry with the same androidId is removed, otherwise the
	 * address-book contact is added. For example, with ids "5" and "9" selected, passing "9"
	 * removes it and returns 1, and passing "3" instead adds it and returns 3.
	 */
	public int selectContact(String mAndroidId)
	{
		AddressBookData addressBookData = new AddressBookData(context);
		D2dContact mContact = addressBookData.d2dContactFromAddressBookByAndroidID(mAndroidId);
		Logger.d("selected contact : " + StringUtils.toXml(mContact));
		D2dContact contactToRemove = null;
		
		for(D2dContact contact : selectedContactList.getContacts())
		{
			// Entries whose androidId is null never match, so they are neither removed nor counted
			// as duplicates here.
			if(contact.getAndroidId() != null && contact.getAndroidId().equals(mContact.getAndroidId()))
			{
				contactToRemove = contact;
				break;
			}
		}
			
		if(contactToRemove != null)
			selectedContactList.remove(contactToRemove);
		else
			selectedContactList.add(mContact);
		
		return selectedContactList.getCount();
	}
		
	public void contactChecked()
	{

	}
	
	public D2dContactList getContactList()
	{
		return selectedContactList;
	}
}
