/*
 * Turns an incoming SMS broadcast into a queued message: the PDUs are decoded, the bodies of all
 * parts are joined into one text and the sender of the last part is kept. When the configuration
 * allows SMS playback, and a headset is connected where the bluetooth-only preference is set, an
 * IncomingMessage is saved and PostService is started.
 */
package com.bellevio.hfp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.bellevio.model.D2dPreference;
import com.bellevio.model.IncomingMessage;
import com.bellevio.model.WhisperConfig;
import com.bellevio.utils.Bluetooth;
import com.bellevio.utils.Logger;

public class SmsReceiver extends BroadcastReceiver
{
    private Context context;
    private D2dPreference myPref;

    public static SmsReceiver ACTIVE_INSTANCE;
    private static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
    
    @Override
    public void onReceive(Context mContext, Intent intent)
    {
        // Any other action reaching this receiver is ignored.
        if (intent.getAction().equals(ACTION))
        {
           this.context = mContext;
           
            Boolean bSaidSendMessage = false;
            Boolean bSaidYes = false;
            Boolean  bAddMessageToQueue = false;

            // A multipart SMS arrives as several PDUs, and each is decoded on its own.
            Object messages[] = (Object[]) intent.getExtras().get("pdus");
            SmsMessage smsMessage[] = new SmsMessage[messages.length];
            
            for (int n = 0; n < messages.length; n++)
            {
                smsMessage[n] = SmsMessage.createFromPdu((byte[]) messages[n]);
            }

            StringBuilder sb = new StringBuilder();
            String strSmsFrom = "";
            String strSmsMsg = "";

            for (SmsMessage currentMessage : smsMessage)
            {
                sb.append("Received SMS Message\nFrom: ");
                strSmsFrom = currentMessage.getOriginatingAddress();
                sb.append(strSmsFrom);
                sb.append("\n----Message----\n");
                // Bodies are appended in PDU order, so a message split into two parts is queued as
                // a single text.
                strSmsMsg += currentMessage.getMessageBody();
                sb.append(strSmsMsg);
            }
            
            myPref = new D2dPreference(context);
            // should we play sms messages ?
            if(WhisperConfig.shouldPlaySms(context))
            {
                bAddMessageToQueue = true;
                // are we configured to play *only* via bluetooth ?
                if(myPref.getBooleanPref("pref_key_user_only_play_via_bluetooth"))
                {
                    // only queue the message if a bluetooth headset is connected
                    bAddMessageToQueue = Bluetooth.isBluetoothHeadsetConnected(context);
                }
            }
            else
            {
                Logger.d("sms handler turned off in whisper config - so ignoring sms");
            }


           if(bAddMessageToQueue)
           {
               Logger.d("adding message to the queue ::  "+strSmsMsg);
                IncomingMessage newMessage = new IncomingMessage(context);
                newMessage.setFrom(strSmsFrom);
                newMessage.setBody(strSmsMsg);
                // The message is saved before startService, so it is already stored when the
                // service is started.
                newMessage.save();

               Intent svc = new Intent(context, PostService.class);
               context.startService(svc);
           }
            
        } // if
    } // onReceive
}
