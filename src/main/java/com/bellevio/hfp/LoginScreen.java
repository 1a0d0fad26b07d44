/*
 * Runs the sign-in screen. On a first launch it shows a terms dialog that must be accepted before
 * the form is built; otherwise it builds the form at once. Submitting checks the email and
 * password, clears the stored user and starts LoginTask, which posts the credentials off the UI
 * thread and hands the response to onLoginCallComplete. A 200 response is parsed into a D2dUser,
 * saved, and followed by device registration, whose listener callbacks either finish with a
 * success result or mark the device unregistered and shake the fields. ACTIVE_INSTANCE and handler
 * are static state that LoginTask reads.
 */
package com.bellevio.hfp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.http.UrlFactory;
import com.bellevio.model.D2dPreference;
import com.bellevio.model.D2dUser;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.RegisterDeviceTask;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class LoginScreen extends BaseRuntimeScreen implements RegisterDeviceTask.RegistrationTaskListener{
	
	private Button btnLogin = null;

	/**
	 * LoginTask is a static class with no reference to the screen, so it reads the context and its
	 * callback target through this field. onCreate sets it, so the most recently created
	 * LoginScreen receives the login result.
	 */
	public static LoginScreen ACTIVE_INSTANCE = null;
	/**
	 * Recreated on each onCreate and passed to HttpHelper inside LoginTask.
	 */
	static EasyHandler handler;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ACTIVE_INSTANCE = this;
		LoginScreen.handler = new EasyHandler();
		addToMainAreaView(R.layout.ui_login);
		setUpHeader();
		this.headerBar.setWhisperMode(null);
		
		// Defaults and the terms dialog only run until terms are accepted; after that the form is
		// built straight away.
		if (!DeviceUtils.termsAccepted(this.context)){
			this.setUpNonUserPreferenceDefaults();
			displayTermsDialog();
		} else {
			this.setupScreen();
		}
	}
	
	/**
	 * Writes target_system as "production" before the form exists, so the stored target has a
	 * value when setupScreen reads it.
	 */
	private void setUpNonUserPreferenceDefaults(){
		Logger.d("setting up default preference values");
		D2dPreference pref = new D2dPreference(context);
		pref.setPref("target_system", "production");		
	}
	
	private void displayTermsDialog() {			
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(i18n.t("terms_and_conditions_heading"));
		builder.setIcon(android.R.drawable.ic_dialog_info);

		// Inflated with a null parent because the dialog supplies the container through
		// builder.setView below.
		LayoutInflater inflater = (LayoutInflater)getApplicationContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		View layout1 = inflater.inflate(R.layout.ui_terms_dialog, null);
		TextView tv = (TextView)layout1.findViewById(R.id.tvTerms);
		
		tv.append(i18n.t("terms_and_conditions_body"));
		tv.append(i18n.t(" "));

	    String linkText = i18n.t("terms_and_conditions_body_2");  
	    SpannableString content = new SpannableString(linkText);  
	    // Both spans cover index 0 to the full length, so the whole translated link text is
	    // underlined and blue.
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);      
	    content.setSpan(new ForegroundColorSpan(Color.BLUE), 0, content.length(), 0); 
		tv.append(content);

		tv.append(i18n.t("terms_and_conditions_body_3"));
		
		// The listener is on the whole TextView, so tapping any part of the terms text opens the
		// terms page, not only the blue part.
		tv.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View arg0) {    	
		    	String mUrl = (new UrlFactory(getApplicationContext())).getWebViewUrl("/terms");
				final Intent termsLink = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));  
				startActivity(termsLink);
		    }
		});	
		
		builder.setView(layout1);
		// Back cannot dismiss the dialog, so the user must accept or decline.
		builder.setCancelable(false);			
		builder.setPositiveButton(i18n.t("terms_and_conditions_accept"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				D2dPreference mPref = new D2dPreference(context);
				// The form is only built after acceptance; declining finishes the screen with
				// RESULT_CODE_LOGIN_FAILED instead.
				mPref.setPref("terms_accepted", true);
				setupScreen();
			}
		});
		builder.setNegativeButton(i18n.t("terms_and_conditions_decline"), new DialogInterface.OnClickListener() {				
			public void onClick(DialogInterface dialog, int id) {
				setResult(EasyHandler.RESULT_CODE_LOGIN_FAILED);
				finish();
			}
		});
		AlertDialog alert = builder.create();			
		alert.show();	
	}

	
	/**
	 * Needs ui_login already added by onCreate, because every view here is found by id in that
	 * layout.
	 */
	private void setupScreen() {
		translateTextView(R.id.tvLoginButtonLabel, "login_button_label");
		translateTextView(R.id.tvLoginEmailLabel, "login_email_label");
		translateTextView(R.id.tvLoginPasswordLabel, "login_password_label");
		
		TextView appVersion = (TextView)findViewById(R.id.tvAppVersion);
		appVersion.setText(DeviceUtils.getAppAboutText(this.getApplicationContext()));
		
		this.btnLogin = (Button)findViewById(R.id.btnLogin);
		this.btnLogin.setText(i18n.t("login_button_label"));
		this.btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loginClicked();
			}
		});
		
		Button btnForgotPassword = (Button)findViewById(R.id.btnForgotPassword);
		btnForgotPassword.setText(i18n.t("login_forgot_password"));
		btnForgotPassword.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String mUrl = (new UrlFactory(getApplicationContext())).getWebViewUrl("home/forgot_password");
				final Intent helpLink = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl));  
				startActivity(helpLink);
			}
		});
		
		EditText tvEmail = (EditText)findViewById(R.id.edit_login_email);
		tvEmail.setHint(i18n.t("login_email_label"));
		tvEmail.setText("");
		tvEmail.setSingleLine();
		
		EditText tvPassword = (EditText)findViewById(R.id.edit_login_password);
		tvPassword.setHint(i18n.t("login_password_label"));
		tvPassword.setText("");
		
		TextView tvTargetLabel = (TextView)findViewById(R.id.tvTargetLabel);
		tvTargetLabel.setText(i18n.t("login_target_label"));
		Spinner spTarget = (Spinner)findViewById(R.id.spTarget);
		
		ArrayAdapter<SpinnerData> adapter = new ArrayAdapter<SpinnerData>(this, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// The two arrays are read in parallel: label i pairs with value i, so the values array
		// must be at least as long as the labels array.
		String[] targetLabel = getResources().getStringArray(R.array.target_system_entries);
		String[] targetValues = getResources().getStringArray(R.array.target_system_entryvalues);
		SpinnerData selectedData = null;
		
		// Example: labels {"Production","Staging"}, values {"production","staging"}, stored target
		// "staging" gives selectedData the second entry. If two values match, the later one wins.
		for (int i = 0; i < targetLabel.length; i++){
			SpinnerData tmp = new SpinnerData(targetValues[i], targetLabel[i]);
			adapter.add(tmp);
			if (DeviceUtils.getTargetSystem(this.context).equals(targetValues[i])) {
				selectedData = tmp;
			}
		}
		
		// The target picker is only shown and wired on D2D devices; elsewhere it is hidden and the
		// stored target is left unchanged.
		if (DeviceUtils.isD2DDevice(this.context)) {
			spTarget.setAdapter(adapter);
			spTarget.setSelection(adapter.getPosition(selectedData));
			spTarget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				 public void onItemSelected(AdapterView<?> parent, View view, int position, long rowId) {
					 SpinnerData spinnerData = (SpinnerData) parent.getItemAtPosition(position);
					 Logger.d("selected " + spinnerData.toString() + " : " + spinnerData.getKey());
					 D2dPreference mPref = new D2dPreference(context);
					 // The choice is written to preferences as soon as it is selected, with no
					 // confirm step.
					 mPref.setPref("target_system", spinnerData.getKey());
				 }

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
			tvTargetLabel.setVisibility(View.VISIBLE);
			spTarget.setVisibility(View.VISIBLE);
		}
		else {
			//hide
			tvTargetLabel.setVisibility(View.GONE);
			spTarget.setVisibility(View.GONE);
		}
		
		
		//on known development devices prefill test login details
		if (DeviceUtils.isRonansDevice(context)){
			tvEmail.setText("tester@example.com");
			tvPassword.setText("PASSWORD_PLACEHOLDER");
		}
		if (DeviceUtils.isGalaxyII(context)){
			tvEmail.setText("tester+vocandroid@example.com");
			tvPassword.setText("PASSWORD_PLACEHOLDER");
		}
	}
	
	/**
	 * Validates the fields and starts the background login. Only the first problem is reported:
	 * with both fields empty, only the email toast and shake appear.
	 */
	private void loginClicked() {
		EditText tvEmail = (EditText)findViewById(R.id.edit_login_email);
		EditText tvPassword = (EditText)findViewById(R.id.edit_login_password);
	
		String mEmail = tvEmail.getText().toString();
		String mPassword = tvPassword.getText().toString();
		
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		
		//if for whatever reason we are doing this the user needs to be logged out
		D2dPreference pref = new D2dPreference(context);
		pref.clearUser();
		pref.clearVersionMetaData();

		if (mEmail == null || mEmail.length() <= 0){
			Toast.makeText(getApplicationContext(), i18n.t("toast_login_auth_no_email"), Toast.LENGTH_SHORT).show();
			tvEmail.startAnimation(shake);
		} else if (mPassword==null || mPassword.length() <= 0) {
			Toast.makeText(getApplicationContext(), i18n.t("toast_login_auth_no_password"), Toast.LENGTH_SHORT).show();
			tvPassword.startAnimation(shake);
		} else {
			showSpinner();
			// The email is normalised later, when LoginTask reads it through getEmail.
			LoginDetails loginDetails = new LoginDetails(mEmail, mPassword);
			new LoginTask().execute(loginDetails);
		}
	}
	
	
	/**
	 * Only response code 200 counts as success; any other code closes the spinner, shows the auth
	 * error toast and shakes both fields. On success the spinner stays up until a registration
	 * callback closes it.
	 */
	public void onLoginCallComplete(HttpResponseObj responseObj){
		if (responseObj.getResponseCode() == 200){
			
			String responseXML = responseObj.getHfpResponse();
			Logger.d(responseXML);
			
			Serializer serial = new Persister();
			try {
				D2dUser newUser = serial.read(D2dUser.class, responseXML);
				newUser.saveToPrefs(getApplicationContext());
				Toast.makeText(this.context, i18n.t("login_toast_login_ok"), Toast.LENGTH_LONG).show();
				
				// The screen passes itself as the listener, so onD2dRegistrationSuccess or
				// onD2dRegistrationError ends the flow.
				RegisterDeviceTask mTask = new RegisterDeviceTask(context, this);
				mTask.execute();
				
			}catch (Exception e) {
				// A parse failure closes the dialog, logs and shows the connection problem toast,
				// but does not shake the fields.
				this.dismissDialog(SPINNER_DIALOG);
				Logger.e("Exception attempting to parse returned D2dUser on login", e);
				Toast.makeText(this.context, i18n.t("toast_general_connection_problem"), Toast.LENGTH_LONG).show();
			}
			
			
		}else {
			this.dismissDialog(SPINNER_DIALOG);
			Logger.d("There was an error logging in " + responseObj.getResponseMessage());
			Toast.makeText(this.context, i18n.t("toast_login_auth_error"), Toast.LENGTH_LONG).show();
			
			//Highlight the fields
			EditText tvEmail = (EditText)findViewById(R.id.edit_login_email);
			EditText tvPassword = (EditText)findViewById(R.id.edit_login_password);
			
			Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
			tvEmail.startAnimation(shake);
			tvPassword.startAnimation(shake);
		}
		
	}

	@Override
	public void onD2dRegistrationSuccess() {
		//dismiss progress dialog
		try{
			this.cancelSpinner();
		}catch (Exception e ) {
			Logger.e("error closing non-existant dialog no login screen");
		}
		
		final D2dPreference pref = new D2dPreference(context);
		Logger.d("Device was registered successfully");
		Toast.makeText(this.context, i18n.t("login_toast_registered_ok"), Toast.LENGTH_LONG).show();
		// Set true here and false in onD2dRegistrationError, so the flag reflects the latest
		// registration attempt.
		pref.setPref("pref_key_user_registered_with_bellevio", true);
		
		setResult(EasyHandler.RESULT_CODE_LOGIN_SUCCESSFUL); 
		finish();
		
	}

	@Override
	public void onD2dRegistrationError() {
		try{
			this.cancelSpinner();
		}catch (Exception e ) {
			Logger.e("error closing non-existant dialog no login screen");
		}
		
		
		// The user saved in onLoginCallComplete is not cleared here; only the registration flag is
		// set false.
		Toast.makeText(this.context, i18n.t("toast_general_connection_problem"), Toast.LENGTH_LONG).show();
		final D2dPreference pref = new D2dPreference(context);
		pref.setPref("pref_key_user_registered_with_bellevio", false);
		//Highlight the fields
		EditText tvEmail = (EditText)findViewById(R.id.edit_login_email);
		EditText tvPassword = (EditText)findViewById(R.id.edit_login_password);
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		tvEmail.startAnimation(shake);
		tvPassword.startAnimation(shake);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		return super.onCreateDialog(id);
	}
	
	
	
	/**
	 * The result type is Void, so the response goes from doInBackground to onPostExecute through
	 * the responseObj field.
	 */
	private static class LoginTask extends AsyncTask<LoginDetails, Void, Void> {

		private HttpResponseObj responseObj = null;
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }

		@Override
		protected Void doInBackground(LoginDetails... loginDetailsArray) {
			// Only the first LoginDetails passed to execute is used.
			HttpPostObj postObj = new HttpPostObj(LoginScreen.ACTIVE_INSTANCE.context, "/hapi/authenticate_user.xml");

			postObj.addNameValuePair("email", loginDetailsArray[0].getEmail());
			postObj.addNameValuePair("password", loginDetailsArray[0].getPassword());
			
			HttpHelper httpHelper = new HttpHelper(LoginScreen.ACTIVE_INSTANCE.context, LoginScreen.handler); 
			// A blocking network call, which is why it runs in doInBackground.
			responseObj = httpHelper.postToHttp(postObj);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs on the UI thread, so onLoginCallComplete can touch views and show toasts.
			LoginScreen.ACTIVE_INSTANCE.onLoginCallComplete(responseObj);
		}
		
	}
	
	
	private class LoginDetails {
		private String email = null;
		private String password = null;
		
		public LoginDetails(String mEmail, String mPassword){
			this.email = mEmail;
			this.password = mPassword;
		}
		
		public String getEmail() {
			email = email.replaceAll(" ", "");
			
			return email.toLowerCase();
		}
		public String getPassword() {
			return password;
		}
	}
	
	
	/**
	 * The key holds the stored target value and the value holds the label; toString returns the
	 * label, so the ArrayAdapter shows labels while the listener saves keys.
	 */
	public class SpinnerData {
		private String key = null;
		private String value = null;
		
		public String toString(){
			return this.value;
		}
		
		public SpinnerData(String mKey, String mValue){
			this.key = mKey;
			this.value = mValue;
		}
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		
		
	}
	
}
