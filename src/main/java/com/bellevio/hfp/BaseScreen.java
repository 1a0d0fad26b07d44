/*
 * Base activity that gives each screen its context, a handler, translations from the application's
 * I18n, a managed wait spinner, toast and text helpers, and the push registration flow. The flow
 * runs in order: registerGoogleReceiver listens for registration broadcasts, then
 * startGoogleRegistrationProcess shows the spinner and requests registration on a background
 * thread. The receiver then routes the result to onGoogleRegistrationError or
 * onGoogleRegistrationSuccess. Success starts a RegisterDeviceTask, whose listener callbacks here
 * close the spinner and record the outcome in the pref_key_user_registered_with_bellevio
 * preference.
 */
package com.bellevio.hfp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevio.model.D2dPreference;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.RegisterDeviceTask;
import com.bellevio.model.WhisperConfig;
import com.bellevio.ui.WaitDialog;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.I18n;
import com.bellevio.utils.Logger;

public class BaseScreen extends Activity implements RegisterDeviceTask.RegistrationTaskListener, DialogInterface.OnCancelListener {

	/**
	 * Set to this activity in onCreate and null before that, so any helper that uses it needs
	 * onCreate to have run.
	 */
	protected Context context;
	protected EasyHandler handler = new EasyHandler();
	
	WhisperConfig whisperConfig;
	I18n i18n;
	
	//Spinners and custom spinners (propgresbars) which overlay the screen
    protected WaitDialog mWaitSpinner;
    private String spinnerMsg = null;
    boolean isSpinning = false;
    
	BroadcastReceiver googleRegistrationReceiver;
	
	//Here we define some dialogs and spinners of use
	protected static final int SPINNER_DIALOG = 3333;
	protected static final int CUSTOM_SPINNER_DIALOG = 1004;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// Requires the application object to be a HandsFreePlusBase, because the cast throws
		// otherwise.
		i18n = ((HandsFreePlusBase) getApplicationContext()).getI18n();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
		
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	    Window window = getWindow();
	    window.setFormat(PixelFormat.RGBA_8888);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog mRet = null;
    	// These are managed dialogs: Android calls this method once per id and reuses the returned
    	// dialog for later showDialog calls. mWaitSpinner is therefore assigned only when
    	// SPINNER_DIALOG is first created.
    	switch(id){
    	case(SPINNER_DIALOG):
			mWaitSpinner = new WaitDialog(context, this);
			mRet = mWaitSpinner;
			break;
    	default:
    		mRet = super.onCreateDialog(id);
    		break;
    	}
    	return mRet;
    }
    
    /*
     * Used to determine if Spinner is cancelled by user
     */
	public void onCancel(DialogInterface dialog) {
		Logger.e("spinner was cancelled");
	}
    
    /**
     * Shows the wait spinner unless it is already showing.
     */
    public void showSpinner(){
    	// Calls showDialog when no spinner reference exists or the spinner is not on screen. Any
    	// exception is logged rather than thrown.
    	if(mWaitSpinner == null || !mWaitSpinner.isShowing()){
    		try{
    			this.showDialog(SPINNER_DIALOG);
    		}catch(Exception ex){
    			Logger.e("Exception showing spinner");
    		}
    	}
    }
    
    /**
     * Dismisses the wait spinner and drops the reference to it.
     */
    public void cancelSpinner(){
    	try{
    		// dismissDialog throws IllegalArgumentException for an id that was never shown through
    		// showDialog, and that case is caught and logged. The field is cleared, but the
    		// activity keeps the managed dialog object itself.
    		dismissDialog(SPINNER_DIALOG);
    		if(mWaitSpinner != null){
    			mWaitSpinner = null;
    		}
    	}catch(Exception ex){
    		Logger.e("exception cancelling non-existant dialog");
    	}
    }
    
    public String getSpinnerMsg() {
		return spinnerMsg;
	}
    
    public void setSpinnerMsg(String spinnerMsg) {
		this.spinnerMsg = spinnerMsg;
	}
    
    /**
     * mToast is final so the anonymous Runnable can capture it. The toast is posted through
     * handler, and nothing is shown when handler is null.
     */
    public void doToast(final String mToast){
		if(handler!=null){
			handler.post(new Runnable(){
				public void run(){
					Toast.makeText(context,mToast,Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * The id must exist in the current content view; otherwise findViewById returns null and
	 * setText throws. mCode is a key looked up through i18n.
	 */
	public void translateTextView(int mViewID, String mCode){
		TextView mTmp = (TextView) findViewById(mViewID);
		mTmp.setText(i18n.t(mCode));
	}
	
	public void translateTextView(int mViewID, String mCode, String[][] mInsertParams){
		TextView mTmp = (TextView) findViewById(mViewID);
		mTmp.setText(i18n.t(mCode, mInsertParams));
	}
	
	/**
	 * Looks the view up under parentView instead of the activity content, for views held in a
	 * separately inflated layout.
	 */
	public void translateTextView(int mViewID, String mCode, View parentView){
		TextView mTmp = (TextView) parentView.findViewById(mViewID);
		mTmp.setText(i18n.t(mCode));
	}
	
	public void translateTextView(Layout layout, int mViewID, View parentView, String mCode, String[][] mInsertParams){
		TextView mTmp = (TextView) parentView.findViewById(mViewID);
		mTmp.setText(i18n.t(mCode, mInsertParams));
	}
	
	protected void registerGoogleReceiver(){
    	googleRegistrationReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				
				// Uses the broadcast's context parameter, which shadows the activity field.
				D2dPreference pref = new D2dPreference(context);
	        	
	        	String mError = intent.getStringExtra("error");
	        	
	        	// A non-empty error extra takes priority. Otherwise an unregistered extra triggers
	        	// the reset below, and anything else is treated as a new registration_id.
	        	if(mError != null && mError.length() > 0){
	        		onGoogleRegistrationError(mError);
	        	}else{
	        		String mUnregistered = intent.getStringExtra("unregistered");
	        		if(mUnregistered != null){
	        			//Clear the registration preferences and turn whisper mode off
	        			pref.setPref("pref_key_user_device_guid", "");
	        			pref.setPref("pref_key_user_registered_with_bellevio", false);
	        			whisperConfig = WhisperConfig.getWhisperConfig(context);
	    				whisperConfig.setWhisperMode("0");
	    				whisperConfig.save(context);
	        		}else{
	        			String mRegistration = intent.getStringExtra("registration_id");
		            	// Stores registration_id as the device GUID before
		            	// onGoogleRegistrationSuccess starts RegisterDeviceTask.
		            	pref.setPref("pref_key_user_device_guid", mRegistration);
		            	onGoogleRegistrationSuccess();
	        		}
	        	}
			}
		};
		
		Logger.d("register google receiver");
		
		IntentFilter intentFilter = new IntentFilter("com.google.android.c2dm.intent.REGISTRATION");
        intentFilter.addCategory("com.bellevio.hfp");
        
        // Only broadcasts from senders holding the C2DM SEND permission are delivered. A null
        // scheduler runs onReceive on the main thread, where it can show dialogs.
        this.registerReceiver(googleRegistrationReceiver, intentFilter, "com.google.android.c2dm.permission.SEND", null);
	}
	
	/**
	 * registerGoogleReceiver must be called first, because the result arrives only as a broadcast.
	 * The request runs on a new thread, so the UI thread stays free while the spinner shows.
	 */
	protected void startGoogleRegistrationProcess(){
		Logger.d("starting google registration process");
		showDialog(SPINNER_DIALOG);
	    Thread tRegister = new Thread(new Runnable(){
	    	public void run(){
	    		DeviceUtils.requestPushRegistration(context);
	    	}
	    });
	    tRegister.start();
	}
	
	/*
	 * If there was an error, they can register again or cancel
	 */
	protected void onGoogleRegistrationError(String mErrorCode){
		cancelSpinner();
		Logger.e("Error registering with Google : " + mErrorCode);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String mDialogText = i18n.t("register_for_push_error_intro") + "\n";
        
        // Known error codes append a specific message. Any other code leaves only the intro line.
        if(mErrorCode.equals("SERVICE_NOT_AVAILABLE")){
        	mDialogText += i18n.t("register_for_push_error_SERVICE_NOT_AVAILABLE");
        }else if(mErrorCode.equals("ACCOUNT_MISSING")){
        	mDialogText += i18n.t("register_for_push_error_ACCOUNT_MISSING");
        }else if(mErrorCode.equals("AUTHENTICATION_FAILED")){
        	mDialogText += i18n.t("register_for_push_error_AUTHENTICATION_FAILED");
        }else if(mErrorCode.equals("TOO_MANY_REGISTRATIONS")){
        	mDialogText += i18n.t("register_for_push_error_TOO_MANY_REGISTRATIONS");
        }else if(mErrorCode.equals("INVALID_SENDER")){
        	mDialogText += i18n.t("register_for_push_error_INVALID_SENDER");
        }else if(mErrorCode.equals("PHONE_REGISTRATION_ERROR")){
        	mDialogText += i18n.t("register_for_push_error_PHONE_REGISTRATION_ERROR");
        }
        
		builder.setTitle(i18n.t("register_for_push_error"));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout1 = inflater.inflate(R.layout.ui_terms_dialog, null);
		TextView tv = (TextView) layout1.findViewById(R.id.tvTerms);
		tv.setText(mDialogText);
		
		builder.setView(layout1);
		// The dialog is not cancelable, so the user must choose Retry, which restarts the whole
		// Google registration, or Cancel, which only closes the dialog.
		builder.setCancelable(false);
		builder.setPositiveButton(i18n.t("button_retry"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				startGoogleRegistrationProcess();
			}
		});
		
		builder.setNegativeButton(i18n.t("button_cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/*
	 * Onece they have a google device id, register with D2D
	 */
	protected void onGoogleRegistrationSuccess(){
		Logger.d("Successfully registered with Google");
		
		// Shows the spinner when isSpinning is false, then starts RegisterDeviceTask with this
		// activity as its listener. The onD2dRegistration methods below cancel the spinner.
		if(!isSpinning) showDialog(SPINNER_DIALOG);
			
        (new RegisterDeviceTask(context,this)).execute();
	}
	
	public void onD2dRegistrationSuccess(){
		cancelSpinner();
		Logger.d("Successfully registered with D2D Server");
		doToast(i18n.t("login_toast_registered_ok"));
		D2dPreference pref = new D2dPreference(context);
		// Set to true only after the server registration succeeds. The error path below sets the
		// same preference to false.
		pref.setPref("pref_key_user_registered_with_bellevio", true);
	}
	
	@Override
	public void onD2dRegistrationError(){
		cancelSpinner();
		D2dPreference pref = new D2dPreference(context);
		pref.setPref("pref_key_user_registered_with_bellevio", false);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        String mDialogText = i18n.t("toast_general_connection_problem");
        
		builder.setTitle(i18n.t("register_for_push_error"));
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout1 = inflater.inflate(R.layout.ui_terms_dialog, null);
		TextView tv = (TextView) layout1.findViewById(R.id.tvTerms);
		tv.setText(mDialogText);
		
		builder.setView(layout1);
		builder.setCancelable(false);
		builder.setPositiveButton(i18n.t("button_retry"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Retry repeats only the device registration step through
				// onGoogleRegistrationSuccess, without a new Google registration request.
				onGoogleRegistrationSuccess();
			}
		});
		
		builder.setNegativeButton(i18n.t("button_cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		
		AlertDialog alert = builder.create();
		alert.show();
	}
	
}
