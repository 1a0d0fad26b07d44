package com.bellevio.hfp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.model.AccessNumber;
import com.bellevio.model.AccessNumbers;
import com.bellevio.model.D2dPreference;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.HfpVersionData;
import com.bellevio.model.WhisperConfig;
import com.bellevio.ui.RecognizerGain;
import com.bellevio.ui.WaitDialog;
import com.bellevio.ui.WhisperVolumePreference;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.FileUtils;
import com.bellevio.utils.I18n;
import com.bellevio.utils.Logger;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class PreferencesScreen extends PreferenceActivity implements DialogInterface.OnCancelListener {
	Menu menu;
	Context context;
	D2dPreference prefs;
	I18n i18n;
	
	static final int NEW_SPINNER_DIALOG = 1000;
	private WaitDialog mWaitSpinner;

	
	static PreferencesScreen thisPreferenceScreen;
	EasyHandler handler;
	
	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
		context = getApplicationContext();
		PreferencesScreen.thisPreferenceScreen = this;
		i18n = ((HandsFreePlusBase)context.getApplicationContext()).getI18n();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setTitle(i18n.t("preferences_screen_title"));
		super.onCreate(savedInstanceState);

		prefs = new D2dPreference(this.getApplicationContext());
		
		this.setPreferenceScreen(createPreferenceHierarchy(false));
		
		this.handler = new EasyHandler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				int updateType = msg.getData().getInt("update_type");
				Logger.d("Preference Screen handler received update :: "+EasyHandler.humanizeUpdateType(updateType));
			}
		};
		
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case EasyHandler.REQUEST_CODE_SETTINGS_SCREEN:
			Logger.d("in result from settings screen");
			// in this case this will be the translation back update
			if (resultCode == EasyHandler.RESULT_CODE_SETTINGS_NEW_LANGUAGE && data.hasExtra("new_language")) {
				String newLanguage = data.getStringExtra("new_language");
				Logger.d("need to update language from "+i18n.getLocale()+": to : "+newLanguage);
				showSpinner();
				new RefreshTranslationsTask(context, newLanguage).execute();
			}
			break;
		// whisper preferences screen: changed settings go to the server, as from the runtime
		case EasyHandler.REQUEST_CODE_WHISPER_MODE:
			if (resultCode == EasyHandler.RESULT_CODE_UPDATE_WHISPER_SETTINGS) {
				WhisperConfig.updateSettingsToServer(MainRuntimeScreen.thisActivity);
			}
			break;
		}
	}
	
	public void onRefreshTranslations(String newLanguage) {
		Logger.d("translations successfully updated");
		cancelSpinner();
		i18n.setLocale(newLanguage);
		i18n.reload();
		HfpVersionData tmp = new HfpVersionData(context, "t_"+newLanguage);
		tmp.setAsClean();
		tmp.save();
		this.setPreferenceScreen(createPreferenceHierarchy(false));
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("showing dialog while refreshing captions "+id);
		Dialog dialog; 
		switch (id) {    
		case NEW_SPINNER_DIALOG: 
			mWaitSpinner = new WaitDialog(this, this);
			mWaitSpinner.setCancelable(false);
			dialog = mWaitSpinner;   
			break;  
		default:    
			dialog = null;
		}   
		return dialog; 
		}

	
	
	public void onRefreshTranslationsError() {
		cancelSpinner();
	}
	
	public void showSpinner() {
		if ( mWaitSpinner == null || !mWaitSpinner.isShowing() ) {
			try {
				PreferencesScreen.thisPreferenceScreen.showDialog(NEW_SPINNER_DIALOG);
			} catch (Exception e) {
				Logger.e("error with broken dialog", e);
			}
		}
	}

	public void cancelSpinner() {
		if ( mWaitSpinner != null && mWaitSpinner.isShowing() ) {
			try {
				mWaitSpinner.dismiss(); 
			} catch (Exception e) {
				Logger.e("error with broken dialog", e);
			}
		}
	}

	
	
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu mMenu) {
		menu = mMenu;
		if (DeviceUtils.isD2DDevice(this.getApplicationContext())) {
		   MenuItem iSettings = mMenu.add(Menu.NONE, 1, 0, i18n.t("pref_developer"));
		   iSettings.setIcon(R.drawable.menu_settings);
		}
		return true;
	}

	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
			case 1:
				this.setPreferenceScreen(createPreferenceHierarchy(true));
				break;
			default:
				handled = false;
				break;
		}
	
		return handled;
	}
	
	private PreferenceScreen createPreferenceHierarchy(boolean bExtraOptionsVisible) {
		// this is a preference screen preference object NOT a new screen
		PreferenceScreen root = this.getPreferenceManager().createPreferenceScreen(this);
		// the keys of all of these preferences should be the keys in the preference manager
	
		root.addPreference(this.getAccountSettingsPreference());
		root.addPreference(this.getContactsPreference());
		root.addPreference(this.getAccessNumbersPreference());
		
		root.addPreference(this.getOnlyPlayViaBlueToothPreference());
		root.addPreference(this.getVolumePreference());
		root.addPreference(this.getBetaModePreference());
		root.addPreference(this.getWhisperModePreference());
		root.addPreference(this.getSensitivityPreference());
		root.addPreference(this.getLogoutPreference());
		
		if (bExtraOptionsVisible) {
		   root.addPreference(this.addDeveloperOnlyOptions());
		}

		root.addPreference(this.getPrefAbout());
		
		return root;
	}
	
	
	private Preference getBetaModePreference() {
		PreferenceScreen pref = this.getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(i18n.t("pref_toggle_beta_title"));
		pref.setSummary(i18n.t("pref_toggle_beta_desc"));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			public boolean onPreferenceClick(Preference preference) {
				PreferencesScreen.this.displayToggleBetaDialog();
				return true;
			}
		});
		return pref;
	}
	
	private Preference getAccessNumbersPreference() {
		ListPreference accessNumbersPref = new ListPreference(this);
		
		accessNumbersPref.setDialogTitle(i18n.t("pref_change_access_number"));
		accessNumbersPref.setKey("pref_key_selected_access_number");
		accessNumbersPref.setTitle(i18n.t("pref_change_access_number"));
		accessNumbersPref.setSummary(i18n.t("pref_change_access_number_desc"));

		ArrayList<AccessNumber> accessNumbers = AccessNumbers.getAccessNumbers(context);
		if (accessNumbers != null) {
			String[] arrCodes = new String[accessNumbers.size()];
			String[] arrDisplay = new String[accessNumbers.size()];

			int i = 0;	
			for (AccessNumber accessNumber : accessNumbers) {
				arrCodes[i] = accessNumber.getId();
				arrDisplay[i] = accessNumber.getCountry()+"\n("+accessNumber.getDisplayNumber()+")";
				i = i + 1;
			}
			accessNumbersPref.setEntries(arrDisplay);
			accessNumbersPref.setEntryValues(arrCodes);
		} else {
			accessNumbersPref.setEnabled(false);
		}

		return accessNumbersPref;
	}
	
	private Preference getAccountSettingsPreference() {
		PreferenceScreen pref = this.getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(i18n.t("pref_account_settings"));
		pref.setSummary(i18n.t("pref_account_settings_desc"));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent onlineAccount = new Intent(getApplicationContext(), OnlineScreen.class); 
				onlineAccount.putExtra("online_settings_key", "/settings");
				PreferencesScreen.this.startActivityForResult(onlineAccount, EasyHandler.REQUEST_CODE_SETTINGS_SCREEN);
				return false;
			}
		});
		return pref;
	}
	
	private Preference addDeveloperOnlyOptions() {
		PreferenceScreen developerPreferences = this.getPreferenceManager().createPreferenceScreen(this);
		developerPreferences.setTitle(i18n.t("pref_developer"));
		developerPreferences.setSummary(i18n.t("pref_developer_desc"));
		// clear audio cache
		developerPreferences.addPreference(this.getClearAudioCache());
		// clear icon cache
		developerPreferences.addPreference(this.getClearIconCache());
		developerPreferences.addPreference(this.getPlayTestAudioPreference());
		
		return developerPreferences;
	}
	
	private Preference getContactsPreference() {
		PreferenceScreen pref = this.getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(i18n.t("upload_contacts_title"));
		String params[][] = {
			{"app_name", this.getString(R.string.app_name)}                                               
		};
		pref.setSummary(i18n.t("upload_contacts_desc", params));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent contactsScreen= new Intent(getApplicationContext(), UploadContactsScreen.class); 
				PreferencesScreen.this.startActivity(contactsScreen);
				return false;
			}
		});
		return pref;
	}
	
	private Preference getVolumePreference() {
		WhisperVolumePreference pref = new WhisperVolumePreference(this, null);
		pref.setTitle(i18n.t("pref_whisper_volume"));
		pref.setKey("pref_key_user_whisper_volume");
		pref.setSummary(i18n.t("pref_whisper_volume_desc"));
		pref.setDialogTitle(i18n.t("pref_whisper_volume"));
		pref.setDialogIcon(this.getResources().getDrawable(R.drawable.icon_whisper_long));
		return pref;
	}
	
	private Preference getSensitivityPreference() {
		RecognizerGain pref = new RecognizerGain(this, null);
		pref.setTitle(i18n.t("pref_sensitivity") + " (beta)");
		pref.setKey("pref_key_user_sensitivity");
		pref.setSummary(i18n.t("pref_sensitivity_desc"));
		pref.setDialogTitle(i18n.t("pref_sensitivity"));
		pref.setDialogIcon(this.getResources().getDrawable(R.drawable.app_icon));
		
		// only enabled in beta mode
		
		if (DeviceUtils.isInBetaMode(context)) {
			pref.setEnabled(true);
		} else {
			pref.setEnabled(false);
		}
		
		return pref;
	
	}
	
	
	private Preference getWhisperModePreference() {
		PreferenceScreen pref = this.getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(i18n.t("pref_whisper_mode") + " (beta)");
		pref.setSummary(i18n.t("pref_whisper_mode_desc"));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent whisperSetup = new Intent(getApplicationContext(), WhisperPreferencesScreen.class); 
				PreferencesScreen.this.startActivityForResult(whisperSetup, EasyHandler.REQUEST_CODE_WHISPER_MODE);
				return false;
			}
		});
		
		// only enabled in beta mode
		
		if (DeviceUtils.isInBetaMode(context)) {
			pref.setEnabled(true);
		} else {
			pref.setEnabled(false);
		}
		
		return pref;
	}
	
	private Preference getOnlyPlayViaBlueToothPreference() {
		Preference pref = new CheckBoxPreference(this);
		pref.setTitle(i18n.t("pref_whisper_via_bt"));
		pref.setSummary(i18n.t("pref_whisper_via_bt_desc"));
		pref.setKey("pref_key_user_only_play_via_bluetooth");
		
		return pref;
	}
	
	
	
	private Preference getClearAudioCache() {
		PreferenceScreen pref = this.getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(i18n.t("pref_clear_audio_cache"));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
			
				FileUtils.clearAudioCache(PreferencesScreen.this.getApplicationContext());
				
				Toast.makeText(PreferencesScreen.this.getApplicationContext(), "Audio Cache Cleared", Toast.LENGTH_SHORT)
		         .show();
				
				return true;
			}
		});
		return pref;
	}
	
	private Preference getPlayTestAudioPreference() {
		PreferenceScreen pref = this.getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(i18n.t("pref_test_audio"));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
			
				Toast.makeText(context, "Playing Text Prompt", Toast.LENGTH_SHORT)
		         .show();
				D2dAudioManager am = new D2dAudioManager(PreferencesScreen.this.getApplicationContext(), 
														 PreferencesScreen.this.handler);
				am.playAudioFile(R.raw.test_audio_prompt);
				
				
				
				return true;
			}
		});
		return pref;
	}
	

	private Preference getClearIconCache() {
		PreferenceScreen pref = this.getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(i18n.t("pref_clear_icon_cache"));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
			
				FileUtils.clearIconCache(PreferencesScreen.this.getApplicationContext());
				
				Toast.makeText(PreferencesScreen.this.getApplicationContext(), "Icon Cache Cleared", Toast.LENGTH_SHORT)
		         .show();
				
				return true;
			}
		});
		return pref;
	}
	
	private Preference getLogoutPreference() {
		PreferenceScreen pref = this.getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(i18n.t("pref_logout"));
		pref.setSummary(i18n.t("pref_logout_desc"));
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				D2dPreference pref = new D2dPreference(PreferencesScreen.this.getApplicationContext());
				pref.clearUser();
				pref.clearVersionMetaData();
				PreferencesScreen.this.setResult(EasyHandler.RESULT_CODE_SETTINGS_LOGOUT);
				PreferencesScreen.this.finish();
				return false;
			}
		});
		return pref;
	}
	

	private Preference getPrefAbout() {
		PreferenceScreen pref = this.getPreferenceManager().createPreferenceScreen(this);
		pref.setTitle(i18n.t("pref_about"));
		pref.setSummary(DeviceUtils.getAppAboutText(getApplicationContext()));
		return pref;
	}
	
	
	public static class RefreshTranslationsTask extends AsyncTask<Void, Void, Void> {
		boolean updateWentOk = false;
		String locale = null;
		Context context;
		
		public RefreshTranslationsTask(Context mContext, String newLocale) {
			locale = newLocale;
			context = mContext;
		}


		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {

				Logger.d("refreshing translations from api");
				D2dPreference mPref = new D2dPreference(context);
				        

				HttpPostObj httpPostObj = new HttpPostObj(context, "/hapi/get_app_translations.xml");
				httpPostObj.addNameValuePair("locale", locale);
				HttpHelper httpHelper = new HttpHelper(context, null);
				HttpResponseObj httpResponseObj = httpHelper.postToHttp(httpPostObj);
				if ( httpResponseObj.getResponseCode() == HttpURLConnection.HTTP_OK) {
					String captionXml = httpResponseObj.getHfpResponse();
					
					mPref.setPref("pref_key_user_caption_file_"+locale, captionXml);
					mPref.setPref("pref_key_user_locale", locale);
					updateWentOk = true;
				} else {
					Logger.e("Exception refreshing translation data from  from api");
					Logger.e(httpResponseObj);
				}

			return null;
		}
		
		
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// close the refreshing captions dialog
			
			
			if (updateWentOk) {
				PreferencesScreen.thisPreferenceScreen.onRefreshTranslations(locale);
			} else {
				PreferencesScreen.thisPreferenceScreen.onRefreshTranslationsError();
			}
		}	
	}


	public void displayToggleBetaDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(i18n.t("toggle_beta_title"));
		builder.setIcon(android.R.drawable.ic_dialog_info);
	    // Get the layout inflater
	    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View layout1 = inflater.inflate(R.layout.ui_toggle_beta_dialog, null);
	    TextView tv1 = (TextView)layout1.findViewById(R.id.tvDescription1);
	    tv1.setText(i18n.t("toggle_beta_desc1"));
	    TextView tv2 = (TextView)layout1.findViewById(R.id.tvDescription2); 
	    tv2.setText(i18n.t("toggle_beta_desc2"));
	    TextView tv3 = (TextView)layout1.findViewById(R.id.tvDescription3); 
	    tv3.setText(i18n.t("toggle_beta_desc3"));
	    TextView tv4 = (TextView)layout1.findViewById(R.id.tvDescription4); 
	    tv4.setText(i18n.t("toggle_beta_desc4"));
	    TextView tv5 = (TextView)layout1.findViewById(R.id.tvDescription5);
	    tv5.setText(i18n.t("toggle_beta_desc5"));
	    TextView tv6 = (TextView)layout1.findViewById(R.id.tvDescription6);
	    tv6.setText(i18n.t("toggle_beta_desc6"));

	    final CheckBox chkBetaOnOff = (CheckBox)layout1.findViewById(R.id.checkToggleBeta);
	    chkBetaOnOff.setChecked(DeviceUtils.isInBetaMode(context));
	    
	    builder.setView(layout1);
	    builder.setCancelable(false);
		builder.setPositiveButton(i18n.t("button_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
    		   DeviceUtils.setBetaModeOn(context, chkBetaOnOff.isChecked());
    		   PreferencesScreen.this.setResult(EasyHandler.RESULT_CODE_BETA_MODE_TOGGLE);
    		   PreferencesScreen.this.finish();
			}
		});
		builder.setNegativeButton(i18n.t("button_cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {}
		});
		AlertDialog alert = builder.create();
		alert.show();
	 }


	public void onCancel(DialogInterface dialog) {
		Logger.d("wait dialog was cancelled");
	}
	
	
}
