/*
 * Holds app-wide settings as static fields: network timeouts, audio format choices, timing values,
 * preference keys and limits. Most are final. The non-final ones, such as the test-mode flag,
 * record timeout, post-service interval, retry count, sleep count and message lifetime, can be
 * reassigned at runtime by any code.
 */
package com.bellevio.utils;

public class Constants {
  /**
   * Both HTTP timeouts are 20,000 ms, that is 20 seconds.
   */
  public static final int HTTP_READ_TIMEOUT = 20*1000; // ms
  public static final int HTTP_CONNECT_TIMEOUT = 20*1000; // ms
  
  // Q: Better to use a locale here?
  public static final String AUDIO_FILE_DEFAULT_DOWNLOAD_FORMAT = "amr";
  /**
   * Playback uses the same format string as the download default above.
   */
  public static final String AUDIO_FILE_DEFAULT_PLAY_FORMAT = "amr";
  public static final String AUDIO_FILE_DEFAULT_PLAY_QUALITY = "low";
  public static final boolean AUDIO_FILE_ENCODE_AS_AMR_ON_UPLOAD = true;
  
  public static final boolean ALLOW_LOGIN_WITHOUT_PUSH = true;  

  // Database
  public static final String DATABASE_NAME = "handsfreeplus";
    
  // Two modes: test & production
  public static boolean inTestMode = true;
  
  // Online service params
  public static final String DEFAULT_TARGET_SYSTEM = "production";
  
  // C2DM
  public static final String C2DM_EMAIL_ADDRESS = "c2dm@push.example";
     
  // Useful timing values
  public static long MAX_RECORD_TIMEOUT = 30*1000;     // Maximum time in ms for the record
  public static final long APP_IDLE_TIMEOUT = 500; // How long should we go between app processing loops. This should only slow things down if nothing is happening ...  
  /**
   * Not final, so this 1000 ms interval can be changed at runtime.
   */
  public static int POST_SERVICE_RUN_INTERVAL = 1000; // How often should the post service run to look for new audio in the queue to post?
  public static final int SILENCE_DETECT_TIMEOUT_RECORD = 1500; // 1.5 secs Suggested value ...
  public static final int SILENCE_DETECT_TIMEOUT_COMMAND_AND_CONTROL = 500; // .5 secs Suggested value ...
  public static int RETRY_ATTEMPTS_PERMITTED = 3;
  
  public static int CONSEC_SLEEPS_BEFORE_SELF_CLOSE = 2;
    
  /**
   * Whisper mode doubles the menu wait from 3,000 to 6,000 ms, while the main-menu waits below are
   * 5,000 ms in both modes.
   */
  public static final long TIME_TO_WAIT_FOR_MENU_SELECTION = 3*1000; 
  public static final long TIME_TO_WAIT_FOR_MENU_SELECTION_IN_WHISPER_MODE = 6*1000;

  public static final long TIME_TO_WAIT_FOR_MAIN_MENU_SELECTION = 5*1000; 
  public static final long TIME_TO_WAIT_FOR_MAIN_MENU_SELECTION_IN_WHISPER_MODE = 5*1000;
  
  public static final long TIME_TO_WAIT_BETWEEN_LIST_ITEMS = 1*1000;
  
  /**
   * WhisperVolumePreference uses this as the fallback whisper volume, on its 0–100 seek bar scale,
   * when no value has been persisted.
   */
  public static final int DEFAULT_VOLUME_SETTING = 85;
  
  public static final boolean SHOW_DEBUG_TOASTS = true;
  public static final boolean LOGGING_ENABLED = true;
  /**
   * Preference key strings. The user keys start with pref_key_ and the system keys do not.
   * Changing a string leaves values already saved under the old key unreachable through the new
   * one.
   */
  public static final String PREF_KEY_USER_PASSWORD = "pref_key_user_password";
  public static final String PREF_KEY_USER_PUSH_GUID = "pref_key_user_device_guid";
  public static final String PREF_KEY_USER_EMAIL = "pref_key_user_email";
  public static final String PREF_KEY_USER_TOKEN = "pref_key_user_token";
  public static final String PREF_KEY_USER_SENSITIVITY = "pref_key_user_sensitivity";
  public static final String PREF_KEY_USER_WHISPER_CONFIG = "pref_key_user_whisper_config";
  public static final String PREF_KEY_USER_WHISPER_SMS_CONFIG = "pref_key_user_whisper_sms_config";
  public static final String PREF_KEY_USER_WHISPER_VOLUME = "pref_key_user_whisper_volume";
  public static final String PREF_KEY_USER_BETA_MODE = "pref_key_user_beta_mode";
  public static final String PREF_KEY_USER_PHONE_NUMBER = "pref_key_user_phone_number";
  public static final String PREF_KEY_SYSTEM_TERMS_ACCEPTED = "terms_accepted";
  
  /**
   * Bluetooth.HeadsetStateReceiver stores the headset connected flag under this key, and
   * isBluetoothHeadsetConnected reads it, defaulting to false.
   */
  public static final String PREF_KEY_SYSTEM_BLUETOOTH_CONNECTED_STATUS = "bluetooth_connected_status";
  
  public static final String PREF_KEY_USER_ONLY_PLAY_VIA_BLUETOOTH = "pref_key_user_only_play_via_bluetooth";
  public static final String PREF_KEY_SYSTEM_TARGET_SYSTEM = "target_system";
  public static final String PREF_KEY_USER_REGISTERED_WITH_BELLEVIO = "pref_key_user_registered_with_bellevio";
  public static final String PREF_KEY_USER_INITIAL_META_PULL_COMPLETE = "pref_key_user_initial_meta_pull_complete";
  public static final String PREF_KEY_USER_VERSION_CHECK_STATUS = "pref_key_user_version_check_status";
  public static final String PREF_KEY_USER_HELP_DISPLAYED_ON_FIRST_LOGIN = "pref_key_user_help_displayed_on_first_login";
  public static final String PREF_KEY_SYSTEM_AUDIO_VOLUME_STREAM = "audio_volume_stream";
  public static final String PREF_KEY_SYSTEM_AUDIO_VOLUME = "audio_volume";
  public static final String PREF_KEY_SYSTEM_AUDIO_SPEAKERPHONE_ON = "audio_speakerphone_on";
  
  /**
   * Alpha values on the 0–255 scale, where 75 is about 29% opacity.
   */
  public static final int alphaEnabled = 255;
  public static final int alphaDisabled = 75;

  // Audio recorder key settings
  public static final double DEFAULT_INTENSITY_THRESHOLD = 65;
  /**
   * 1600 shorts is exactly ten of the 160-sample frames that CodecUtils encodes, so a full block
   * meets its multiple-of-160 requirement.
   */
  public static final int RECORDER_INPUT_BLOCK_SIZE_IN_SHORTS = 1600;
  
  // Main menu persistence
  public static final String PREF_KEY_USER_LOCALE = "pref_key_user_locale";
  public static final String PREF_KEY_USER_ACCESS_NUMBERS = "pref_key_user_access_numbers";
  public static final String PREF_KEY_USER_MAIN_MENU_XML = "pref_key_user_main_menu_xml";
  
  public static final String PREF_KEY_USER_SELECTED_ACCESS_NUMBER = "pref_key_selected_access_number";  
  
  public static final String API_PARAMS_SUB_ID = "sub_id";
  
  public static final boolean USE_GOOGLE_TRANSCRIPTION = false;
  
  public static final String PREF_KEY_USER_CAPTION_FILE_PREFIX = "pref_key_user_caption_file_";
  
  /**
   * Not final; 60 minutes is only the starting value.
   */
  public static int MESSAGE_LIFETIME_IN_MINS = 60;
  public static final int MAX_NUMBER_OF_CONTACTS_TO_UPLOAD = 400;

  public static final String APK_FILE_NAME = "vocalyst.apk";
  
  public static final String INTENT_UPDATE_SUBSCRIPTION = "com_bellevio_hfp_intent_update_subscription";
}
