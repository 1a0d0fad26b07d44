/*
 * Lets the user send phone contacts to the server, either every address book contact or a picked
 * set, and then shows the outcome. setUpScreen fills in the texts, counts and button states. The
 * upload-all path goes through a confirmation dialog, and the pick path goes through
 * PickContactsScreen and onActivityResult. Both end in httpPostTask, with a flag saying whether to
 * rebuild the local contact table first. The task shows a spinner and uploads; on HTTP 200 it
 * downloads the server's list, saves it locally and hands the result to onUploadComplete on
 * whichever screen ACTIVE_INSTANCE holds.
 */
package com.bellevio.hfp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.model.AddressBookData;
import com.bellevio.model.D2dContact;
import com.bellevio.model.D2dContactList;
import com.bellevio.model.D2dUser;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Constants;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;

public class UploadContactsScreen extends BaseScreen{



	static HttpPostObj thisHttpObj;

	/**
	 * Set in onCreate and cleared in onDestroy. The static upload task shows its outcome on the
	 * screen this field holds when it completes, if any.
	 */
	public static UploadContactsScreen ACTIVE_INSTANCE = null;
	private static final int DIALOG_UPLOADING = 1;
	
    Button goUploadAll;
    Button goSelectContacts;
    ProgressDialog progressDialog;
    /**
     * Holds the latest upload response; doInBackground writes it from the background thread.
     */
    HttpResponseObj oHttpResponseData;
    String strUserToken = "";
    EasyHandler handler;
    
    int iContactsToSync = 0;
    D2dContactList myContactList;
	
	/** Called when the activity is first created. */
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(i18n.t("upload_contacts_screen_title"));
    	// Set before any button can start a task, because httpPostTask.onPreExecute reads it to
    	// find the screen for its spinner.
    	ACTIVE_INSTANCE = this;
    	handler = new EasyHandler();
    	strUserToken = D2dUser.getCurrentUser(getApplicationContext()).getToken();
        // Application context, used by the click listeners, onActivityResult and the background
        // task for network checks, address book reads and database access.
        context = this.getApplicationContext();
        setUpScreen();
        
    }
    
    private void setUpScreen()
    {
    	setContentView(R.layout.ui_upload_contacts);
        // Name and value pairs passed with the description and warning keys to translateTextView;
        // here the only pair is app_name.
        String[][] mInsertParams = new String[][]		{ 
				new String[]		{"app_name",getString(R.string.app_name)}};
		
        
    	translateTextView(R.id.tvUploadContactsDesc,"upload_contacts_desc",mInsertParams);
    	translateTextView(R.id.tvUploadContactsCount,"upload_contacts_count");
    	translateTextView(R.id.tvUploadContactsWarning,"upload_contacts_warning",mInsertParams);
    	
    	
    	goUploadAll = (Button) this.findViewById(R.id.btnUploadAllContacts);
    	goUploadAll.setText(i18n.t("upload_contacts_all"));
    	goUploadAll.setOnClickListener(mGoListener);
    	
    	goSelectContacts = (Button) this.findViewById(R.id.btnSelectContacts);
    	goSelectContacts.setText(i18n.t("upload_contacts_select"));
    	goSelectContacts.setOnClickListener(mGoListener);
    	
    	Button goDecline = (Button) this.findViewById(R.id.btnCancel);
    	goDecline.setOnClickListener(mGoListener);
    	// The cancel button is still wired to mGoListener but stays hidden, so its branch there
    	// runs only if the view is shown again.
    	goDecline.setVisibility(View.GONE);
    	
    	TextView tvContactCount = (TextView) findViewById(R.id.tvUploadContactsCount);
    	AddressBookData localAddressbookData = new AddressBookData(getApplicationContext());
    	int iTotalContacts = localAddressbookData.getContactsCountOnly(false);
     	int iSelectedContacts = D2dContactList.getCountFromDb(context);
     	if (iTotalContacts > 0)
     	{
     		// Shows stored contacts over address book contacts; for example, 12 stored out of 250
     		// gives the count label followed by " : 12/250".
     		tvContactCount.setText(i18n.t("upload_contacts_count") + " : " + iSelectedContacts + "/" + iTotalContacts);
     		// Only upload-all is limited: above the maximum it is disabled, while picking contacts
     		// stays possible.
     		if (iTotalContacts > Constants.MAX_NUMBER_OF_CONTACTS_TO_UPLOAD){
                //too many contacts to upload all at once
    			goUploadAll.setEnabled(false);
    		}
     	} else 
     	{
     		// With no address book contacts neither path has anything to send, so both buttons are
     		// turned off.
     		goUploadAll.setEnabled(false);
     		goSelectContacts.setEnabled(false);
     		tvContactCount.setText(i18n.t("upload_contacts_no_contacts"));
     	}
    	
    	
     	
    }
    
	private View.OnClickListener mGoListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.btnUploadAllContacts)  //Upload All
            {
            	showConfirmDialog();
            }
            
            else if (v.getId() == R.id.btnSelectContacts)  //Select Contacts
            {
                
                Intent selectContacts = new Intent(context,PickContactsScreen.class);
                // The pick screen's result comes back in onActivityResult under
                // REQUEST_CODE_PICK_CONTACTS.
                startActivityForResult(selectContacts,EasyHandler.REQUEST_CODE_PICK_CONTACTS);
            }else if (v.getId() == R.id.btnCancel)  //Cancel
            {
            	setResult(RESULT_OK);
    			finish();
            }
        }
    };

	    
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Uploads only when the pick screen reports that the contacts were updated; any other
		// result code does nothing.
		if ((requestCode == EasyHandler.REQUEST_CODE_PICK_CONTACTS) && (resultCode == EasyHandler.RESULT_CODE_CONTACTS_UPDATED))
		{
			if (DeviceUtils.isNetworkAvailable(context))
	    	{
				// false skips rebuilding the table, so the upload sends whatever the local contact
				// table holds after picking.
				new httpPostTask().execute(new boolean[] {false});
	    	} else
	    		Toast.makeText(context, i18n.t("toast_no_network_available"), Toast.LENGTH_SHORT).show();
	    	
		}
		
      
	}
	
	
	private void showConfirmDialog()
	{
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setTitle(i18n.t("confirm_upload_title"));
		confirmDialog.setIcon(android.R.drawable.ic_dialog_info);
		confirmDialog.setMessage(i18n.t("confirm_upload_desc"));
		confirmDialog.setPositiveButton(i18n.t("button_ok"), new DialogInterface.OnClickListener() { 
			@Override public void onClick(DialogInterface dialog, int which) 
			{ 
				if (DeviceUtils.isNetworkAvailable(context))
		    	{
					// true makes the task clear the local table and save every address book
					// contact before it uploads.
					new httpPostTask().execute(new boolean[] {true});
		    	} else
		    		Toast.makeText(context, i18n.t("toast_no_network_available"), Toast.LENGTH_SHORT).show();
					
			} 
		});
		// A null listener only closes the dialog and starts nothing.
		confirmDialog.setNegativeButton(i18n.t("button_cancel"), null);
	    confirmDialog.show();
		
	}
	
	/**
	 * Static task. The background work uses the screen it was started from, which may be left or
	 * rotated meanwhile; the outcome goes to ACTIVE_INSTANCE.
	 */
	private static class httpPostTask extends AsyncTask<boolean[], Void, Void> {
		boolean bSuccess;
		HttpResponseObj responseObj;
		UploadContactsScreen screen;
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread when execute is called. The screen is captured here because
			// ACTIVE_INSTANCE may change or be cleared before the background work ends.
			screen = ACTIVE_INSTANCE;
			ACTIVE_INSTANCE.showDialog(DIALOG_UPLOADING);
			bSuccess = false;
		}

		@Override
		protected Void doInBackground(boolean[]... params) {
			// Each execute call passes one boolean array, and its first element is the upload-all
			// flag.
			boolean mUploadAll = params[0][0];
			
			// Rebuild step: the table is emptied first so no earlier entries stay, then each
			// address book contact is saved as a local contact.
			if (mUploadAll){
				//clear contacts from local DB
				D2dContactList.clearContactsTable(screen.context);
				
				//save all local contacts as d2dcontacts
	    		AddressBookData addressBookData = new AddressBookData(screen.context);
	    		
	    		for (D2dContact mContact: addressBookData.readContactsToArray(false)){
	    			Logger.d("saving : " + mContact.getDisplayName());
	    			mContact.save();
	    		}
			} 
        
        
			responseObj = D2dContactList.uploadContactsToServer(screen.context,screen.handler);
        	// Only status 200 counts as success; any other code leaves bSuccess false and skips
        	// the download.
        	if (responseObj.getResponseCode() == 200) { bSuccess = true; }
        	
        	if (bSuccess){
        		// After a good upload the server's list is fetched and saved locally. A null list
        		// turns the result into a failure even though the upload itself went through.
        		D2dContactList serverContacts = D2dContactList.getContactsFromServer(screen.context,screen.handler);
        		if (serverContacts != null){
        			serverContacts.save(true);
        		} else {
            		bSuccess = false;	
        		}
        		
        	}
        	
        	
			// Stored on the captured screen, which may no longer be the active one.
			screen.oHttpResponseData = responseObj;

			return null;
		}
   
		@Override
		protected void onPostExecute(Void unused) {
			// Once the screen is left nothing is shown. The spinner is dismissed before the result
			// dialog is shown, if this screen shows one (a screen opened again does not).
			if (ACTIVE_INSTANCE == null) return;
			// removeDialog also discards the spinner, so the next showDialog builds it afresh
			// through onCreateDialog.
			ACTIVE_INSTANCE.removeDialog(DIALOG_UPLOADING);
		
			ACTIVE_INSTANCE.onUploadComplete(bSuccess);
		}
	}
	
	

	
	
	/**
	 * The success dialog's OK action: it returns RESULT_OK to the caller and closes the screen.
	 */
	private DialogInterface.OnClickListener mDeclineListener = new DialogInterface.OnClickListener() { 
		@Override public void onClick(DialogInterface dialog, int which) 
		{ 
			setResult(RESULT_OK);
			finish();
			} 
	};
	
	/**
	 * On success, OK closes the screen with result -1. On failure, the dialog only informs, and
	 * the upload buttons are enabled again as setUpScreen allows them for the address book.
	 */
	private void onUploadComplete(boolean bSuccess){
		if (bSuccess){
			//show success, click to close the screen
			
			AlertDialog.Builder successDialog = new AlertDialog.Builder(this);
			successDialog.setTitle(i18n.t("upload_contacts_title_success"));
			successDialog.setIcon(android.R.drawable.ic_dialog_info);
			successDialog.setMessage(i18n.t("upload_contacts_success_message"));
			successDialog.setPositiveButton(i18n.t("button_ok"), mDeclineListener);
		    successDialog.show();
			
		} else {
			
			//show fail, reenable buttons (upload all stays off over 400 contacts, both with none)
			AlertDialog.Builder failDialog = new AlertDialog.Builder(this);
				failDialog.setTitle(i18n.t("upload_contacts_title_fail"));
				failDialog.setIcon(android.R.drawable.ic_dialog_alert);
				failDialog.setMessage(i18n.t("upload_contacts_fail_message"));
				failDialog.setPositiveButton(i18n.t("button_ok"), null);
			    failDialog.show();
			    int iTotalContacts = new AddressBookData(getApplicationContext()).getContactsCountOnly(false);
			    // Example: 0 contacts disables both buttons; a count within the maximum enables
			    // both; a count above the maximum enables only picking.
			    goUploadAll.setEnabled(iTotalContacts > 0 && iTotalContacts <= Constants.MAX_NUMBER_OF_CONTACTS_TO_UPLOAD);
			    goSelectContacts.setEnabled(iTotalContacts > 0);
			
		}
	
		
	}
	   
    
    protected Dialog onCreateDialog(int id) {
    	Dialog progressDialog = null;
        switch (id) {
        case DIALOG_UPLOADING:
        	// The spinner is kept in the field as well as returned. setCancelable(true) lets back
        	// dismiss it, but nothing here stops the running task.
        	this.progressDialog = new ProgressDialog(this);
        	this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	this.progressDialog.setMessage(i18n.t("uploading_contacts_spinner"));
        	this.progressDialog.setCancelable(true);
        	progressDialog = this.progressDialog;
            break;
        default:
            progressDialog = super.onCreateDialog(id);
            break;
        }
        return progressDialog;
    }
    
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared so that a task finishing after this point finds null and shows no result.
		ACTIVE_INSTANCE = null;
	}


}
