/*
 * Extends Android's Handler so callers can post small updates as Messages whose Bundle carries an
 * int update type under KEY_UPDATE_TYPE, and gathers the int codes and Bundle key names used with
 * them. sendUpdate(int) and sendUpdateNow write the type into the shared mBundle and post a copy
 * of it, either at the back or at the front of the message queue. The two-argument sendUpdate
 * stamps and posts a caller's own Bundle instead. putString adds lasting entries to mBundle, and
 * humanizeUpdateType turns a type into a readable uppercase label.
 */
package com.bellevio.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class EasyHandler extends Handler {

    /**
     * Update types in the 1000 range name speech-detection, recognition and menu or verb steps;
     * every update type here has its own value, so a receiver can tell them apart with a switch.
     */
    public static final int UPDATE_TYPE_VAD_IN_PROGRESS = 1000;

    public static final int UPDATE_TYPE_VAD_COMPLETE = 1001;

    public static final int UPDATE_TYPE_RECOGNITION_RECEIVED = 1002;

    public static final int UPDATE_TYPE_PROCESS_MENU_ITEM = 1003;

    public static final int UPDATE_TYPE_VERB_COMPLETE = 1004;

    public static final int UPDATE_TYPE_PROCESS_CURRENT_VERB = 1005;

    public static final int UPDATE_TYPE_START_LISTENING = 1006;

    public static final int UPDATE_TYPE_SHOW_WHISPER_MODE_TOGGLE_SCREEN = 1007;

    public static final int UPDATE_TYPE_VAD_CANCELLED = 1008;

    /**
     * The 2000 range covers spinner and recording updates, and 4001 covers background listening.
     */
    public static final int UPDATE_TYPE_SHOW_SPINNER = 2001;

    public static final int UPDATE_TYPE_HIDE_SPINNER = 2002;

    public static final int UPDATE_TYPE_STOP_RECORDING = 2003;

    public static final int UPDATE_TYPE_START_BACKGROUND_LISTENING = 4001;

    public static final int UPDATE_TYPE_MAIN_MENU_LISTEN = 5034;

    public static final int UPDATE_TYPE_MAIN_MENU_NO_LISTEN = 5035;

    public static final int UPDATE_TYPE_GOOGLE_RECOGNIZE = 666666;

    /**
     * humanizeUpdateType has no case for 5033 or for the 3000-range values below, so those come
     * back as their digits, e.g. 3001 gives "3001".
     */
    public static final int UPDATE_TYPE_LISTEN_BUTTON_WAS_CLICKED = 5033;

    public static final int UPDATE_TYPE_BASIC_MENU_DIAL_NUMBER = 3000;

    public static final int UPDATE_TYPE_BASIC_MENU_SWITCH_SMS_ON = 3001;

    public static final int UPDATE_TYPE_BASIC_MENU_SWITCH_SMS_OFF = 3003;

    /**
     * KEY_UPDATE_TYPE is the Bundle key that every send method writes the type under; the other
     * KEY_ names are plain key strings, and the only method here that takes one is putString.
     */
    public static final String KEY_UPDATE_TYPE = "update_type";

    public static final String KEY_UI_MENU_ID = "UI_MENU_ID";

    public static final String KEY_MENU_ITEM_ID = "main_menu_item_id";

    public static final String KEY_NEW_TIMEOUT_VALUE = "new_timeout_value";

    public static final String KEY_RECOGNITION_RESULT = "recognition_result";

    public static final String KEY_OVERALL_VAD_STARTED_AT = "overall_vad_started_at";

    public static final String KEY_LAST_SPEECH_FOUND_AT = "last_speech_found_at";

    public static final String KEY_END_OF_SPEECH_FOUND_AT = "end_of_speech_found_at";

    public static final String KEY_LAST_SPEECH_INTENSITY = "last_speech_intensity";

    public static final String KEY_BYTES_RECORDED = "total_bytes_recorded";

    public static final String KEY_BARGE_IN_LEVEL = "barge_in_level";

    public static final String KEY_CANCEL = "cancel_spinner";

    public static final String KEY_HELP_MODE = "help_mode";

    public static final String KEY_CONTINUE_LISTENING = "continue_listening";

    public static final String KEY_FALL_THROUGH_MODE_ON = "fall_through_mode_on";

    public static final String KEY_RECOGNITION_MODE = "recognition_mode";

    /**
     * No method in this class uses the REQUEST_CODE_ and RESULT_CODE_ values; they are shared int
     * constants only.
     */
    public static final int REQUEST_CODE_PREFERENCES_SCREEN = 500;

    public static final int REQUEST_CODE_LOGIN_SCREEN = 501;

    public static final int REQUEST_CODE_HELP_SCREEN = 502;

    public static final int REQUEST_CODE_ACTVITIES_SCREEN = 600;

    public static final int REQUEST_CODE_CURRENT_SERVICES_SCREEN = 600;

    public static final int REQUEST_CODE_GOOGLE_TRANSCRIPTION = 666;

    public static final int REQUEST_CODE_WHISPER_MODE = 5003;

    public static final int REQUEST_CODE_PICK_CONTACTS = 5004;

    public static final int RESULT_CODE_SETTINGS_NEW_LANGUAGE = 50002;

    public static final int REQUEST_CODE_SETTINGS_SCREEN = 503;

    public static final int RESULT_CODE_CANCEL = 1111;

    public static final int RESULT_CODE_CONTACTS_UPDATED = 1112;

    public static final int RESULT_CODE_BETA_MODE_TOGGLE = 1113;

    public static final int RESULT_CODE_LISTEN_AFTER_HELP = 5021;

    public static final int RESULT_CODE_SETTINGS_REFRESH_SUBCRIPTIONS = 5001;

    public static final int RESULT_CODE_SETTINGS_LOGOUT = 5002;


    public static final int RESULT_CODE_LOGIN_SUCCESSFUL = 5011;

    public static final int RESULT_CODE_LOGIN_FAILED = 5012;

    public static final int RESULT_CODE_UPDATE_WHISPER_SETTINGS = 9999;

    /**
     * Every sendUpdate(int) and sendUpdateNow call sends a copy of this Bundle, so a message still
     * queued keeps its own update type. Values added with putString stay in it and go out with
     * every later message from this handler, because nothing here removes them.
     */
    Bundle mBundle = new Bundle();

    public static String humanizeUpdateType(int updateType) {
        // An unknown type falls back to its decimal text, so the method never returns null.
        String ret = "" + updateType;
        switch (updateType) {
            case UPDATE_TYPE_VAD_IN_PROGRESS:
                ret = "vad in progress";
                break;
            case UPDATE_TYPE_VAD_COMPLETE:
                ret = "vad complete";
                break;
            case UPDATE_TYPE_RECOGNITION_RECEIVED:
                ret = "recognition received";
                break;
            case UPDATE_TYPE_PROCESS_MENU_ITEM:
                ret = "process menu item";
                break;
            case UPDATE_TYPE_VERB_COMPLETE:
                ret = "verb complete";
                break;
            case UPDATE_TYPE_PROCESS_CURRENT_VERB:
                ret = "process current verb";
                break;
            case UPDATE_TYPE_START_LISTENING:
                ret = "start listening";
                break;
            case UPDATE_TYPE_SHOW_WHISPER_MODE_TOGGLE_SCREEN:
                ret = "show whisper mode screen";
                break;
            case UPDATE_TYPE_VAD_CANCELLED:
                ret = "vad cancelled";
                break;
            case UPDATE_TYPE_SHOW_SPINNER:
                ret = "show spinner";
                break;
            case UPDATE_TYPE_HIDE_SPINNER:
                ret = "hide spinner";
                break;
            case UPDATE_TYPE_STOP_RECORDING:
                ret = "stop recording";
                break;
            case UPDATE_TYPE_START_BACKGROUND_LISTENING:
                ret = "listening in background";
                break;
            case UPDATE_TYPE_MAIN_MENU_LISTEN:
                ret = "display main menu - listening";
                break;
            case UPDATE_TYPE_MAIN_MENU_NO_LISTEN:
                ret = "display main menu - no listening";
                break;
            case UPDATE_TYPE_GOOGLE_RECOGNIZE:
                ret = "google recognize";
                break;
        }
        // Uppercasing applies to every result, e.g. 1001 gives "VAD COMPLETE".
        return ret.toUpperCase();
    }

    public void sendUpdate(int mUpdateType) {
        mBundle.putInt(KEY_UPDATE_TYPE, mUpdateType);
        // obtainMessage reuses a Message from Android's shared pool and sets this handler as its
        // target.
        Message mMessage = obtainMessage();
        mMessage.setData(new Bundle(mBundle));
        sendMessage(mMessage);
    }

    public void sendUpdateNow(int mUpdateType) {
        mBundle.putInt(KEY_UPDATE_TYPE, mUpdateType);
        Message mMessage = obtainMessage();
        mMessage.setData(new Bundle(mBundle));
        // sendMessageAtFrontOfQueue places this message ahead of every message already waiting, so
        // it is handled before earlier sendUpdate calls that are still queued.
        sendMessageAtFrontOfQueue(mMessage);
    }

    public void sendUpdate(int mUpdateType, Bundle mExistingBundle) {
        // The caller's Bundle is changed in place and posted without a copy, so any later change
        // to it also changes the queued message; strings added through putString are not included,
        // because mBundle is not used here.
        mExistingBundle.putInt(KEY_UPDATE_TYPE, mUpdateType);
        Message mMessage = obtainMessage();
        mMessage.setData(mExistingBundle);
        sendMessage(mMessage);
    }

    public void putString(String mKey, String mValue) {
        // A value stays in mBundle until the same key is overwritten, so it is sent with every
        // later sendUpdate(int) and sendUpdateNow call.
        mBundle.putString(mKey, mValue);
    }

}
