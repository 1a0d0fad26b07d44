/*
 * Switches whisper mode between "0" (off) and "2" (on) with two image buttons, dimming the
 * unselected one and enabling the subscription list only when the mode is on. Turning the mode on
 * first needs push registration. With no device guid the Google registration flow starts, and with
 * a guid but no server registration flag onGoogleRegistrationSuccess is called.
 * onD2dRegistrationSuccess then calls selectMode again. The mode is saved only for user changes,
 * and leaving with back returns RESULT_CODE_UPDATE_WHISPER_SETTINGS when the config reports
 * updates.
 */
package com.bellevio.hfp;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevio.http.HttpResponseObj;
import com.bellevio.model.D2dPreference;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.WhisperConfig;
import com.bellevio.ui.SubscriptionSettingsAdapter;
import com.bellevio.utils.Constants;
import com.bellevio.utils.Logger;

public class WhisperPreferencesScreen extends BaseScreen {

	public static WhisperPreferencesScreen ACTIVE_INSTANCE;
	EasyHandler	 handler;
	ListView lvSubscriptions;
	boolean saveToApiOnExit;
	ImageButton btnOff;
	ImageButton btnOn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        setTitle(i18n.t("whisper_preferences_screen_title"));
        super.onCreate(savedInstanceState);
		
		saveToApiOnExit = false;
		WhisperPreferencesScreen.ACTIVE_INSTANCE = this;
		setContentView(R.layout.ui_whisper_setup);
		
		whisperConfig = WhisperConfig.getWhisperConfig(context);
		
		translateTextView(R.id.tvWhisperConfigSubTitle,"whisper_preferences_screen_sub_title");
		translateTextView(R.id.tvWhisperConfigSubTitle2,"whisper_preferences_screen_sub_title2");
		
		
		btnOff = (ImageButton) findViewById(R.id.ibWhisperModeOff);
		btnOff.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMode("0",true);
			}
		});
		
		btnOn = (ImageButton) findViewById(R.id.ibWhisperModeLong);
		btnOn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectMode("2",true);
			}
		});
		
		
		//setup rows
		lvSubscriptions = (ListView) findViewById(R.id.lvSubscriptionSettings);
		
		handler = new EasyHandler();

		lvSubscriptions.setAdapter(new SubscriptionSettingsAdapter(context,handler,whisperConfig,true));
		// Applies the stored mode without saving it. A stored value other than "0" or "2" leaves
		// the buttons and the list adapter from the line above unchanged.
		selectMode(whisperConfig.getWhisperMode(),false);

	}
	
	@Override
	public void translateTextView(int mViewID, String mCode)
	{
		TextView mTmp = (TextView) findViewById(mViewID);
		mTmp.setText(i18n.t(mCode));
	}

	@Override
	protected void onResume() {
		// The registration receiver is registered here and unregistered in onPause, which keeps
		// the two calls paired across resume and pause.
		registerGoogleReceiver();
		super.onResume();
	}
	@Override
	protected void onPause() {
		if (googleRegistrationReceiver != null)
			unregisterReceiver(googleRegistrationReceiver);
		super.onPause();
	}
	
	private void selectMode(String mMode, boolean userMadeThisChange){

		D2dPreference pref = new D2dPreference(context);
		String push_guid = pref.getPref("pref_key_user_device_guid");
		boolean registeredWithD2D = pref.getBooleanPref("pref_key_user_registered_with_bellevio");

		// Example: tapping on with an empty guid only starts registration. The mode and the
		// buttons stay unchanged until a registration callback calls selectMode again.
		if (userMadeThisChange && (push_guid == null || push_guid.length() < 1) &&  mMode.equals("2") ){
			//no push registration yet, so register with google first
			startGoogleRegistrationProcess();
		} else if (userMadeThisChange && !registeredWithD2D && mMode.equals("2")) {
			onGoogleRegistrationSuccess();
		} else {
			// Selecting the mode that is already set changes and saves nothing, but the buttons
			// and list below are still refreshed.
			if (!mMode.equals(whisperConfig.getWhisperMode())){ 
				whisperConfig.setWhisperMode(mMode);
				// The call from onCreate passes false, so loading the stored mode never writes it
				// back.
				if (userMadeThisChange)
				{ 
					Logger.d("saving whisper mode");
					whisperConfig.save(context);
					
					
				}
			}
			
			if (mMode.equals("0")){
				btnOff.setAlpha(Constants.alphaEnabled);
				btnOn.setAlpha(Constants.alphaDisabled);
				lvSubscriptions.setEnabled(false);
				// The adapter is rebuilt with the mode's flag, and the list is also enabled or
				// disabled.
				lvSubscriptions.setAdapter(new SubscriptionSettingsAdapter(context,handler,whisperConfig,false));
			}else if (mMode.equals("2")){		
				btnOff.setAlpha(Constants.alphaDisabled);
				btnOn.setAlpha(Constants.alphaEnabled);
				lvSubscriptions.setEnabled(true);
				lvSubscriptions.setAdapter(new SubscriptionSettingsAdapter(context,handler,whisperConfig,true));
			}
			
		}
	}

	public void onRegisterDeviceCallComplete(HttpResponseObj responseObj) {
		//nothing to do here
	}
	
	@Override
	public void onD2dRegistrationSuccess() {
		super.onD2dRegistrationSuccess();
		selectMode("2", true);
	}
	
	@Override
	public void onBackPressed() {
		// Without updates no result is set, so the caller gets the default RESULT_CANCELED. The
		// base back handling is not called.
		if (whisperConfig.wereUpdatesMade()){
			Logger.d("updates were made - request update to server");
			setResult(EasyHandler.RESULT_CODE_UPDATE_WHISPER_SETTINGS);
		}
		this.finish();
	}
}
