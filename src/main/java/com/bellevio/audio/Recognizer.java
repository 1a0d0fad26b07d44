/*
 * Runs one recognition round at a time. start shuts down any earlier Vad run, resets the flags,
 * pings the HTTP server on a side thread and starts Vad in background or command mode. Vad then
 * calls back onVadCompleted with the recorded audio, which is posted to the recognise endpoint and
 * parsed from XML into a RecognitionResult, with no_input or error results used as fallbacks. The
 * listener receives that result on the handler's thread. halt clears bShouldBeRecognizing so a
 * later completion is dropped, and setRecognitionType (plus setMenuId for the menu type) must be
 * called before start.
 */
package com.bellevio.audio;

import android.content.Context;

import com.bellevio.hfp_message.RecognitionResult;
import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Logger;

import java.util.Vector;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Recognizer implements Vad.VadListener {

    /**
     * Read only at start, so a new level takes effect from the next start.
     */
    private int bargeInLevel = 0;
    /**
     * Passed to both Vad start methods, and likewise read only at start.
     */
    private boolean inFallThroughMode = true;
    public static final String RECOGNITION_TYPE_CONTACT = "contact";
    public static final String RECOGNITION_TYPE_MENU = "menu";

    //------------------------------------------------------------------------
    public interface RecognitionListener {
        void onRecognitionCompleted(RecognitionResult recognition);
        public void onBargeIn();
    }

    //------------------------------------------------------------------------
    // instance variables
    private String recognitionType;
    private boolean inExtendedListen;
    private String menuId;
    /**
     * True from an accepted start until the result is delivered on the handler thread, a halted
     * completion arrives, or start rejects its configuration.
     */
    private boolean bCurrentlyWorking;
    private boolean bShouldBeRecognizing;
    /**
     * Chooses the Vad start mode and whether onBargeIn is reported to the listener.
     */
    private boolean bWorkingInBackground;
    private Vad vad;
    private RecognitionListener recognitionListener;
    private EasyHandler handler;
    private Context context;
    private HfpMessageInterface currentActivity;

    //------------------------------------------------------------------------
    public Recognizer(HfpMessageInterface mHook, RecognitionListener mRecognitionListener) {

        recognitionListener = mRecognitionListener;
        currentActivity = mHook;
        handler = mHook.getHandler();
        context = mHook.getContext();
        bShouldBeRecognizing = true;
        bCurrentlyWorking = false;
        bWorkingInBackground = false;

        // Registers this object as Vad's listener, so Vad calls onBargeIn and onVadCompleted here.
        vad = new Vad(currentActivity.getAudioManager(),context,handler,this);

        bargeInLevel = 0;
        bargeInReceivedWhilePlaying = false;
        inExtendedListen = false;

    }

    //------------------------------------------------------------------------
    public void startInBackground() {
        // Background mode never reads the wait time, so 0 is only a placeholder argument.
        start(true, 0);
    }


    //------------------------------------------------------------------------
    public void setBargeInLevel(int mBargeInLevel)
    {
        bargeInLevel = mBargeInLevel;
    }
    //------------------------------------------------------------------------
    public void setInFallThroughMode(boolean mInFallThroughMode)
    {
        inFallThroughMode=mInFallThroughMode;
    }


    //------------------------------------------------------------------------
    public void start(boolean inBackground, long mTimeToWaitForInput) {

        // Any Vad run still active is shut down first, so a new session begins from idle rather
        // than overlapping the old one.
        if(vad != null) {
            vad.shutdownVAD();
        }
        // Cleared per session so a barge-in from an earlier round is not reported in this result.
        bargeInReceivedWhilePlaying = false;
        bWorkingInBackground = inBackground;

        bShouldBeRecognizing = true;
        bCurrentlyWorking = true;
        inExtendedListen = false;

        // recognitionType must be set, and menuId too when the type is menu. Otherwise the call
        // only logs: no VAD starts, no result is delivered and the recognizer is not left working.
        if(recognitionType == null) {
            Logger.e("Attempting to recognize without a recognition type specified");
            bCurrentlyWorking = false;
        } else {
            if(recognitionType.equals(RECOGNITION_TYPE_MENU) && menuId == null) {
                Logger.e("Attempting to recognize without a menu specified");
                bCurrentlyWorking = false;
            } else {
                // run a background ping
                final HttpHelper httpHelperPing = new HttpHelper(context, handler);
                // The ping runs on its own thread so start does not block on the network.
                Thread pingServer = new Thread(new Runnable() {
                    public void run() {
                        httpHelperPing.pingHTTPServer();
                    }
                });
                pingServer.start();

                // start vad
                if(bWorkingInBackground) {
                    // Background mode beeps only after input and starts Vad with no wait time.
                    vad.setBeepConfig(Vad.BEEP_CONFIG.AFTER_IF_INPUT);
                    vad.setBargeInLevel(bargeInLevel);
                    vad.startVad(inFallThroughMode);
                } else {
                    // Command mode beeps before and after and passes mTimeToWaitForInput to Vad.
                    vad.setBeepConfig(Vad.BEEP_CONFIG.BEFORE_AND_AFTER);
                    vad.setBargeInLevel(bargeInLevel);
                    vad.startCommandAndControlVad(mTimeToWaitForInput,inFallThroughMode);
                }
            }
        }
    }

    //------------------------------------------------------------------------
    public boolean isCurrentlyWorking() {
        return bCurrentlyWorking;
    }

    //------------------------------------------------------------------------
    public void halt() {
        Logger.d("------------------------> recognizer halt called <----------------------");
        bShouldBeRecognizing = false;
        if(vad != null) {
            vad.shutdownVAD();
        }
    }


    /**
     * Set only by onBargeIn in background mode, cleared by start, and copied into every delivered
     * result.
     */
    private boolean bargeInReceivedWhilePlaying;
    //------------------------------------------------------------------------
    public void onBargeIn()
    {
        // Barge-in in command mode is ignored entirely, with no flag set and no listener call.
        if(bWorkingInBackground) {
            bargeInReceivedWhilePlaying = true;

            Logger.d("recognizer working in background and onBargeIn detected");
            if(recognitionListener != null)
            {
                recognitionListener.onBargeIn();
            }
        }

    }

    //------------------------------------------------------------------------
    // must be public
    public void onVadCompleted(boolean mInputReceived, Vector<D2dAudioManager.AudioHolder> mRecordedAudio){

        Logger.d("in onVadCompleted method " + mInputReceived);

        // After halt the result is dropped: the listener is never called, though the working flag
        // is cleared.
        if(!bShouldBeRecognizing) {
            Logger.i("recognizer was halted returning without recognizing");
            bCurrentlyWorking = false;
            return;
        }

        // Send the recorded audio to HAPI for recognition
        RecognitionResult recognitionResult = null;
        if(mInputReceived) {
            Logger.d("vad completed input was received - posting to API "+mInputReceived);

            Serializer serial = new Persister();
            // Sends the recorded audio plus form fields as a post to the recognise endpoint.
            HttpPostObj mHttpPostObj = new HttpPostObj(context, "/hapi/recognise.xml");

            mHttpPostObj.setAudioVector("audio", mRecordedAudio);

            mHttpPostObj.addNameValuePair("recognition_type", getRecognitionType());
            // menu_id is sent only for the menu type, which start already checked is non-null.
            if(recognitionType.equals(RECOGNITION_TYPE_MENU)) {
                mHttpPostObj.addNameValuePair("menu_id", getMenuId());
            }

            HttpHelper helper = new HttpHelper(context, handler);

            try {
                HttpResponseObj responseObj = helper.postToHttp(mHttpPostObj);
                // A non-200 reply, a thrown post or a parse failure all leave recognitionResult
                // null, leading to the error result below.
                if (responseObj.getResponseCode() == 200) {
                    try {
                        String responseString = responseObj.getHfpResponse();
                        Logger.d("response was \n" + responseString);
                        // With strict set to false, the Persister read tolerates XML elements that
                        // RecognitionResult does not map.
                        recognitionResult = serial.read(RecognitionResult.class, responseString, false);
                    } catch (Exception e) {
                        Logger.e("Error parsing recognition result", e);
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                Logger.e("Exception attempting post to recognise api");
            }
        } else {
            Logger.d("vad completed input no input was received ");
            // No detected input yields a localized no_input result instead of a network call.
            recognitionResult = new RecognitionResult("no_input", currentActivity.getI18n().t("voice_rec_no_input"));
        }

        // Guarantees the listener always receives a non-null result.
        if(recognitionResult == null) {
            Logger.i("Recognition result is null - setting to default result error");
            recognitionResult = new RecognitionResult("error", currentActivity.getI18n().t("voice_rec_error"));
        }



        recognitionResult.setBargeInReceivedWhilePlaying(bargeInReceivedWhilePlaying);
        final RecognitionResult mRecog = recognitionResult;
        // bCurrentlyWorking stays true until this runnable runs, so isCurrentlyWorking reports
        // busy while the result is queued.
        handler.post(new Runnable() {
            @Override
            public void run() {
                bCurrentlyWorking = false;
                recognitionListener.onRecognitionCompleted(mRecog);
            }
        });
    }

    /**
     * Changes only the beep config and the no-input timeout on the existing Vad; it starts nothing
     * and does nothing if vad is null.
     */
    public void startTimeoutForFurtherInput(long timeoutForNoFurtherInput) {
        Logger.audio("-----------------> setting the time out now to "+timeoutForNoFurtherInput);
        if(vad != null) {
            vad.setBeepConfig(Vad.BEEP_CONFIG.AFTER_IF_INPUT);
            vad.setNoInputTimeout(timeoutForNoFurtherInput);
        }

    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }
    public String getMenuId() {
        return menuId;
    }

    public void setRecognitionType(String recognitionType) {
        this.recognitionType = recognitionType;
    }
    public String getRecognitionType() {
        return recognitionType;
    }
}
