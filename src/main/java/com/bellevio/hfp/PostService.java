/*
 * A started service that, on a timer, forwards stored incoming SMS messages to a server channel
 * and passes the returned sequence to the main screen. Each tick first deletes played or expired
 * messages, then selects messages that are new or still under the retry limit, not yet expired,
 * and without a sequence. While the network is available, each one is posted, marked PLAYED, has
 * its sequence XML parsed and its audio cached, and MainRuntimeScreen is launched with it. Any
 * exception, or having no network, bumps the retry count instead. The service counts ticks and
 * stops itself past a configured limit.
 */
package com.bellevio.hfp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bellevio.hfp_message.Sequence;
import com.bellevio.hfp_message.SequenceManager;
import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.model.AddressBookData;
import com.bellevio.model.IncomingMessage;
import com.bellevio.utils.Constants;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class PostService extends Service {
	private Context context;
	/**
	 * Runs mainLoop on its own background thread; cancelled in onDestroy and in shutdownService.
	 */
	private Timer timer;
	private int iConsecutiveSleeps;

	@Override
	public void onCreate() {
		super.onCreate();
		this.context = this.getApplicationContext();
		this.iConsecutiveSleeps = 0; // the number of loops run so far; the service stops itself 
										// once this passes the limit
		
		this.timer = new Timer();
		this.startTimer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so the service only runs when started.
		return null;
	}
		
	private void startTimer() {
		// First run has no delay, then one runs every POST_SERVICE_RUN_INTERVAL ms. Timer.schedule
		// is fixed-delay, so a slow tick pushes the next one back.
		this.timer.schedule(new TimerTask() {
			@Override
			public void run() {
				mainLoop();
			}
		}, 0, Constants.POST_SERVICE_RUN_INTERVAL);
	}
	
	private void mainLoop() {	
		// Cleanup runs first, so rows marked PLAYED in the previous tick and expired rows are
		// deleted before selection.
		cleanUpMessages();
		
		// A RETRY message is picked only while its count is below the limit. With a limit of 3, it
		// is tried as LOGGED, then at counts 1 and 2, and after that it stays until expiry cleanup
		// deletes it.
		String whereClause = " (msg_status = ? or (msg_status = ? and msg_retry_count < ? )) and msg_createddate > ? and msg_sequence is null";
		String[] whereArgs = new String[] { "LOGGED", "RETRY", Constants.RETRY_ATTEMPTS_PERMITTED + "", getExpiredByTimestamp() };
		ArrayList<IncomingMessage> msgs = IncomingMessage.findAll(context, whereClause, whereArgs);

		boolean retry = false;
		for (IncomingMessage msg : msgs) {
			retry = false;
			
			if(DeviceUtils.isNetworkAvailable(this.context)) {
				try {
					postMessageToChannelQueue(msg);
					
					// PLAYED is set before parsing. If parsing or caching throws, the retry branch
					// overwrites it with RETRY.
					msg.setStatus("PLAYED");
					msg.save();
					
					String sequenceXML = msg.getMsgSequence();
		    		Serializer serial = new Persister();
					// With strict set to false, XML elements and attributes that Sequence does not
					// map are ignored instead of failing.
					Sequence mSequence = serial.read(Sequence.class, sequenceXML, false);
					if(mSequence != null)
						SequenceManager.cacheAudioForSequence(context, null, mSequence);
					
					notifyApp(msg.getMsgSequence());
				} catch(Exception e) {
					Logger.e("Exception processing inbound message", e);
					retry = true;
				}
			} else
				retry = true;
			
			if (retry) {
				// flag messages for retry
				Logger.d("data connection bad or exception occurred handling incoming message flagging for retry later");
				int retryCount = msg.getRetryCount();
				retryCount++;
				msg.setRetryCount(retryCount);
				msg.setStatus("RETRY");
				msg.save();
			}
		}
		
		Logger.d("alert main app that new whisper type sequence is available");
		// Counts every tick, even one with no messages, and nothing here resets it. With a limit
		// of N, the service stops after tick N+1.
		iConsecutiveSleeps++;
		if(iConsecutiveSleeps > Constants.CONSEC_SLEEPS_BEFORE_SELF_CLOSE)
			shutdownService();
	}
	
	private void shutdownService() {
		Logger.d(">>>>>>>>>>>>>>>>> shutting down post service <<<<<<<<<<<<<<<<<<");
		timer.cancel();
		stopSelf();
	}
	
	private void postMessageToChannelQueue(IncomingMessage mMessage) {
		AddressBookData addressBook = new AddressBookData(context);
		HttpPostObj postObj = new HttpPostObj(context,"/hapi/add_channel_item.xml");

		postObj.addNameValuePair("source_type", "android_sms");
		postObj.addNameValuePair("connector_name", "sms");
		postObj.addNameValuePair("text_item", mMessage.getBody());
		postObj.addNameValuePair("reply_to", mMessage.getFrom());
		// The sender's number is looked up in the address book to supply a display name.
		postObj.addNameValuePair("sender_name", addressBook.matchNumberToContact(mMessage.getFrom()));
		
		HttpHelper httpHelper = new HttpHelper(context, null);
		HttpResponseObj mHttpResponse = httpHelper.postToHttp(postObj);
		
		try {
			String sequenceString = null;
			
			// A non-200 reply saves no sequence and marks the message POSTED; reading the missing
			// sequence then fails, so the message is flagged for retry and selected again.
			if (mHttpResponse.getResponseCode() == 200) {
				Logger.i("get_sequence from http successful\nNew sequence data is\n" + mHttpResponse.getHfpResponse());
				sequenceString = mHttpResponse.getHfpResponse();
			} else {
				Logger.e(mHttpResponse);
			}
			
			// On a non-200 reply, sequenceString is still null, so null is stored.
			mMessage.setMsgSequence(sequenceString);
			mMessage.setStatus("POSTED");
			mMessage.save();
			
			Logger.d("saved sequence against message :: " + mMessage.getBody());
		} catch (Exception e) {
			Logger.e("Error getting sequence return from new_channel_item call");
		}
	}
	
	private void notifyApp(String newSequence) {	
		Intent uiIntent  = new Intent(context, MainRuntimeScreen.class);
		uiIntent.putExtra("init_source_key", "whisper");
		uiIntent.putExtra("whisper_sequence_key", newSequence);
		// NEW_TASK is needed to start an activity from a service context; SINGLE_TOP with
		// CLEAR_TOP reuses an existing MainRuntimeScreen at the top of its task.
		uiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		context.startActivity(uiIntent);
		Logger.e("Finished handle message in reciever");
	}
	
	private String getExpiredByTimestamp() {
		Date today = new Date();
		// For a 60-minute lifetime, this is the current time minus 3,600,000 ms.
		long iExpiredHorizon = today.getTime() - (Constants.MESSAGE_LIFETIME_IN_MINS * 60 * 1000);
		Timestamp SQLNow = new Timestamp(iExpiredHorizon);
		return SQLNow.toString();
	}
	
	private void cleanUpMessages() {
		// Removes both messages that were delivered and messages created before the expiry
		// horizon, whatever their status.
		String whereClause = " msg_status = ? or msg_createddate <  ? ";
		String[] whereArgs = new String[] { "PLAYED", getExpiredByTimestamp() };
		int deletedCount = IncomingMessage.delete(context, whereClause, whereArgs);
		Logger.d("cleaning up :: deleted " + deletedCount);
	}
}
