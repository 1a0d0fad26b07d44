/*
 * Shows the stored contacts table in a list sorted by order_by and reports a tapped row to a
 * ContactSelectedListener as a D2dContact. The cursor is queried during construction and kept in a
 * field, because itemSelected later reads the tapped row from it by position. ContactListAdapter
 * draws the rows, with listeningMode choosing their background. The database handles are closed
 * through cleanUpDb on selection and again in finalize.
 */
package com.bellevio.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellevio.db.DbHelper;
import com.bellevio.hfp.R;
import com.bellevio.model.D2dContact;
import com.bellevio.model.D2dContactList;

public class ContactsView extends LinearLayout
{
	private DbHelper dbHelper;
	private SQLiteDatabase db;
	private Cursor contacts;	
	private D2dContactList.ContactSelectedListener listener;
	private Context context;
	private boolean listeningMode;

	public ContactsView(Context mContext, D2dContactList.ContactSelectedListener mListener, boolean bListeningMode)
	{
		super(mContext);
		listener = mListener;
		context = mContext;

		listeningMode = bListeningMode;
		
		doLayout();
	}
	private void doLayout()
	{
		// load the xml layout we prepared.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(inflater.inflate(R.layout.ui_contacts_view, null));

		ListView listView = (ListView) findViewById(R.id.lvContacts);

		dbHelper = new DbHelper(context);
		db = dbHelper.getWritableDatabase();

		// Selects every column DbHelper lists for contacts with no filter, ordered by order_by
		// ascending, so rows with negative order_by (shown yellow by the adapter) come first.
		contacts = db.query("contacts", dbHelper.getColumnNames("contacts"), null,
				null, null, null, "order_by");

		ContactListAdapter mAdapter = new ContactListAdapter(context, contacts, listeningMode);
		listView.setDividerHeight(0);
		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View view, int position, long id)
			{
				itemSelected(position);
			}
		});

		db.close();
		dbHelper.close();
	}

	public void itemSelected(int position)
	{
		// The click position matches the cursor row, since the adapter shows one row per cursor
		// position in query order.
		contacts.moveToPosition(position);
		D2dContact selectedContact = new D2dContact(context);

		selectedContact.setDisplayName(contacts.getString(contacts.getColumnIndex("display_name")));
		// The contact id comes from the contact_id column, not from the cursor's _id.
		selectedContact.setId(contacts.getString(contacts.getColumnIndex("contact_id")));
		selectedContact.setCapabilities(contacts.getString(contacts.getColumnIndex("service_list")));

		cleanUpDb();
		listener.onContactSelected(selectedContact);
	}

	protected void finalize() throws Throwable
	{
		cleanUpDb();
		super.finalize();
	}


	/**
	 * Runs from both itemSelected and finalize, so it can be called more than once on the same
	 * objects; the null checks only guard against doLayout never having set them.
	 */
	private void cleanUpDb()
	{
		if (db != null)
			db.close();

		if (dbHelper != null)
			dbHelper.close();
	}
}
