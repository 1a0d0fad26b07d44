/*
 * Shows the device's visible contacts, sorted by display name, in a multi-choice list with a
 * search box, and stores the chosen set to the database. onCreate queries the contacts provider,
 * hides the buttons and disables the search box, then loads the saved contact list on a background
 * thread. The handler posts onContactsLoaded back to the UI thread, which builds the adapter from
 * the cursor and the saved list and shows the controls. Row taps pass the contact ID to the
 * adapter and enable Save. Save asks for confirmation, then rewrites the stored table from the
 * adapter's list and finishes with the updated result code.
 */
package com.bellevio.hfp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.bellevio.model.D2dContactList;
import com.bellevio.model.EasyHandler;
import com.bellevio.ui.ContactPickerAdapter;
import com.bellevio.utils.I18n;
import com.bellevio.utils.Logger;

public class PickContactsScreen extends ListActivity {
	/**
	 * Menu item ID shared by onCreateOptionsMenu and onOptionsItemSelected.
	 */
	private final int MENU_DESELECT_ALL = 1000;
	
	boolean changesMade;
	Context context;
	ContactPickerAdapter contactPickerAdapter;
	/**
	 * Reassigned by every runQuery call, so it always holds the cursor from the latest query.
	 */
	Cursor mAllContactsCursor;
	Cursor mSelectedContactsCursor;
	EditText filterText;
	/**
	 * Assigned on the loader thread and read by the adapter only after the handler hands control
	 * back to the UI thread.
	 */
	D2dContactList contactsList;
	Menu contextMenu;
	Handler handler;
	I18n i18n;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the UI thread, so runnables the loader thread posts to it run on the UI
		// thread.
		handler = new Handler();
		context = this.getApplicationContext();
		changesMade = false;
		i18n = ((HandsFreePlusBase)getApplicationContext()).getI18n();
		
		this.setTitle(i18n.t("pick_contacts_title"));

		this.setContentView(R.layout.ui_pick_contacts_view);
		this.filterText = (EditText) this.findViewById(R.id.search_box);
		filterText.addTextChangedListener(filterTextWatcher);

		this.getListView().setFastScrollEnabled(true);
		this.getListView().setPadding(5, 5, 5, 5);

		Button btnSave = (Button) this.findViewById(R.id.btnSaveContactList);
		btnSave.setText(i18n.t("button_ok"));
		// Save stays disabled until a row click or the Clear menu item enables it.
		btnSave.setEnabled(false);
		
		btnSave.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				saveButtonClicked();
			}
		});
		
		Button btnCancel = (Button) this.findViewById(R.id.btnCancelContactList);
	
		btnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Cancel finishes without touching the database.
				setResult(EasyHandler.RESULT_CODE_CANCEL);
				finish();
			}
		});
		btnCancel.setText(i18n.t("button_cancel"));
		
		// populate the adapter
		// get the cursor
		runQuery(null);
		// runQuery(null) applies no name filter and has just assigned mAllContactsCursor, so this
		// is the unfiltered cursor the activity will manage.
		this.startManagingCursor(mAllContactsCursor);
		
		this.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		LinearLayout bh = (LinearLayout)findViewById(R.id.buttonsHolder);
		// The buttons stay hidden and the search box disabled while loading, because onTextChanged
		// and Save both use contactPickerAdapter, which is null until onContactsLoaded runs.
		bh.setVisibility(LinearLayout.INVISIBLE);
		
		ProgressBar progressSpinner =(ProgressBar)findViewById(R.id.progressSpinner);
		progressSpinner.setVisibility(ProgressBar.VISIBLE);
		this.filterText.setEnabled(false);
		
		// load the saved contact list off the UI thread, then build the adapter
		Thread tLoader = new Thread(new Runnable() {
			public void run() {
				contactsList = new D2dContactList(context);
				contactsList.loadFromDb();
				// Posting through the handler keeps adapter creation and view changes on the UI
				// thread, after loadFromDb has returned.
				handler.post(new Runnable() {
					public void run() {
						onContactsLoaded();	
					}					
				});
			}
		});
		tLoader.start();
	}
	
	private void onContactsLoaded() {
		// The adapter pairs every row of the current cursor with the saved list, which decides
		// each row's selected state.
		contactPickerAdapter = new ContactPickerAdapter(
				this.getApplicationContext(), 
				mAllContactsCursor,
				contactsList);
		
		this.setListAdapter(contactPickerAdapter);
		
		LinearLayout bh = (LinearLayout)findViewById(R.id.buttonsHolder);
		bh.setVisibility(LinearLayout.VISIBLE);
		
		ProgressBar progressSpinner =(ProgressBar)findViewById(R.id.progressSpinner);
		progressSpinner.setVisibility(ProgressBar.GONE);
		this.filterText.setEnabled(true);
	}
	
	private void saveButtonClicked() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(PickContactsScreen.this);
		
		confirmDialog.setTitle(i18n.t("confirm_upload_title"));
		confirmDialog.setIcon(android.R.drawable.ic_dialog_info);
		confirmDialog.setMessage(i18n.t("confirm_upload_desc"));
	
		confirmDialog.setPositiveButton(i18n.t("button_save"), new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int which) {
				// Only the positive button saves; the negative button has no listener, so it just
				// dismisses the dialog.
				saveUpdatesToContactList();
			}
		});
		
		confirmDialog.setNegativeButton(i18n.t("button_cancel"), null);
		confirmDialog.show();		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		contextMenu = menu;
		contextMenu.add(0, MENU_DESELECT_ALL, 0, i18n.t("menu_clear"))
		 .setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case MENU_DESELECT_ALL:
	        	// Until the saved list has loaded (the adapter is built then) there is nothing to
	        	// clear. The list is emptied in place and the adapter rebuilt so every row redraws
	        	// unselected. Save is enabled so the empty list can be stored.
	        	if (contactPickerAdapter == null) break;
	        	// Falls through into the empty default case, so the method still reaches the final
	        	// return.
	        	contactsList.clear();
	        	contactPickerAdapter = new ContactPickerAdapter(
	    				this.getApplicationContext(), 
	    				mAllContactsCursor,
	    				contactsList);
	        	setListAdapter(contactPickerAdapter);
	        	getListView().invalidate();
	        	
	        	Button btnSave = (Button) this.findViewById(R.id.btnSaveContactList);
				btnSave.setEnabled(true);
			
	        default:
	
	    }
	    // Returns false for every item, including the one handled above.
	    return false;
	}	
	
	private void saveUpdatesToContactList() {
		Logger.d("about to save updates to db and exit");
		// Uses the list held by the adapter, which carries the selections made on this screen.
		D2dContactList mContactList = contactPickerAdapter.getContactList();
		
		// clear out previous values from db first
		mContactList.clearContactsTable();
		
		// inserting items into fresh.
		mContactList.save(true); 
	
		setResult(EasyHandler.RESULT_CODE_CONTACTS_UPDATED);
		finish();
	}
	
	private TextWatcher filterTextWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		
		}

		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			
		}

		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// changeCursor closes the cursor it replaces, so the activity manages the new one
			// instead (it requeries its managed cursors on restart).
			stopManagingCursor(mAllContactsCursor);
			// Text the user has emptied is passed as "" and not null, so the pattern becomes %%,
			// which matches any non-null display name.
			Cursor mCursor = runQuery(s.toString());
			startManagingCursor(mCursor);
			contactPickerAdapter.changeCursor(mCursor);
			contactPickerAdapter.notifyDataSetChanged();
		}
	};

	/**
	 * Besides returning the cursor, it hides the soft keyboard and overwrites mAllContactsCursor.
	 */
	private Cursor runQuery(String mFilterString) {
		getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// run query 
		String[] projection = new String[] { 
				ContactsContract.Contacts._ID, 
				ContactsContract.Contacts.DISPLAY_NAME,
				ContactsContract.Contacts.LAST_TIME_CONTACTED,
				ContactsContract.Contacts.TIMES_CONTACTED,
				ContactsContract.Contacts.HAS_PHONE_NUMBER,
				ContactsContract.Contacts.STARRED
		};

		final Uri contacts = ContactsContract.Contacts.CONTENT_URI;

		// Only contacts in visible groups are listed. The filter is bound as an argument and
		// wrapped in % on both sides, so typing "ann" gives "%ann%", which matches "Joanna".
		String strWhere = "in_visible_group = 1 ";
		String[] whereArgs = null;
		if(mFilterString != null) {
			strWhere += " and display_name like ?";
			whereArgs = new String[] { "%" + mFilterString + "%" };
		}
		mAllContactsCursor = getContentResolver().query(contacts, projection,
				strWhere, whereArgs, "display_name ASC");
		
		return mAllContactsCursor;
	}

	protected void onDestroy() {
		super.onDestroy();
		filterText.removeTextChangedListener(filterTextWatcher);
	}
	
	protected void finalize() throws Throwable {
		// Closes only the cursor from the most recent query.
		mAllContactsCursor.close();
		super.finalize();
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		changesMade = true;
		int selectedCount;		
		// The cast requires every row view the adapter supplies to be a ContactRowView.
		ContactPickerAdapter.ContactRowView crv = (ContactPickerAdapter.ContactRowView)v;

		// add to selected list
		if(contactPickerAdapter != null) {
			// selectContact returns the total count of selected contacts, which is only logged
			// here.
			selectedCount = contactPickerAdapter.selectContact(crv.getAndroidID());	
			Logger.d(selectedCount + " contacts selected in total");
			contactPickerAdapter.notifyDataSetChanged();
			
			Button btnSave = (Button) this.findViewById(R.id.btnSaveContactList);
			btnSave.setEnabled(true);
		}
		super.onListItemClick(l, v, position, id);
	}
}
