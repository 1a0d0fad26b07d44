package com.bellevio.hfp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.bellevio.model.WhisperConfig;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;
import com.bellevio.utils.SmsUtils;

@SuppressWarnings("deprecation")
public class PushReceiver extends BroadcastReceiver {
	Context context;
	
	@Override
	public void onReceive(Context mContext, Intent intent) {
		context = mContext;
		Logger.d("push received");
		this.handleMessage(mContext, intent);
	}
	
	private void handleMessage(Context mContext, Intent intent) {
				
		context = mContext;
		// check for what kind of push it is
		Intent uiIntent = new Intent(mContext, MainRuntimeScreen.class);
		
		// CHECK to see if this push is actually for the current installation
		if (intent.getExtras().containsKey("push_guid")) {
			Logger.d("checking if push guid is the current one");
			String receivedGuid = intent.getExtras().getString("push_guid");
			
			String currentPushGuid = DeviceUtils.getCurrentPushGuid(context);
			if (currentPushGuid == null || !currentPushGuid.equals(receivedGuid)) {
				Logger.e("invalid push guid received - probably to do google duplicate bug");
				return;
			}
		}
		
		Logger.d("push is ok processing it");
		
		if (intent.getExtras().containsKey("whisper_sequence")) {
			makeToast("Whisper Received");
			// CHECK if we have turned off whispers on this device
			if (WhisperConfig.areWhispersOn(context) && DeviceUtils.isInBetaMode(context)) {
				String sequenceString = intent.getExtras().getString("whisper_sequence");
				uiIntent.putExtra("init_source_key", "whisper");
				uiIntent.putExtra("whisper_sequence_key", sequenceString);
				uiIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(uiIntent);
			} else {
				Logger.d("Whispers are off or we are in non-beta mode ignoring whisper push");
			}
			
		} else if (intent.getExtras().containsKey("send_sms")) {
			
			String mSendTo = intent.getExtras().getString("sms_send_to");
			String mMessage = intent.getExtras().getString("sms_message");
			String mDeviceId = intent.getExtras().getString("device_id");
			Logger.d("sending sms \nto :: " + mSendTo + "\nmessage :: " + mMessage);
			if (mSendTo == null) {
				Logger.e("received sms request :: bad sms recipient");
				return;
			}

			if (mMessage == null || mMessage.length() < 1) {
				Logger.e("received sms request :: bad Message");
				return;
			}
			
			if (mDeviceId == null || !DeviceUtils.getDeviceID(mContext).equals(mDeviceId)) {
				Logger.e("received sms request :: bad device ID");
				return;
			}
			
	        SmsUtils smsUtils = SmsUtils.getInstance(mContext);
	        smsUtils.sendSms(mSendTo, mMessage);
			
			
		} else if (intent.getExtras().containsKey("subscription_update")) {
			Logger.d("subscription update received!!!!");
			if (intent.getExtras().containsKey("subscription_version")) {
				String mNewVersion = intent.getStringExtra("subscription_version");
				Logger.d("new subscription version is :: " + mNewVersion + " sending custom intent");
				Intent updateSubscriptionIntent = new Intent("com_bellevio_hfp_intent_update_subscription");
				updateSubscriptionIntent.putExtra("subscription_version", mNewVersion);
				mContext.sendBroadcast(updateSubscriptionIntent);
			}
		}

		Logger.d("Finished handle message in receiver");
	}
	
	
    private void makeToast(String message) {
    	Logger.e("================>>>>>>>>>>>>>>>>> " + message);
       Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

}
