package com.bellevio.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.bellevio.model.SentLog;

import java.util.ArrayList;
import java.util.Date;

/**
 * Base type for sending an SMS; getInstance picks the subclass that matches the platform's API
 * level.
 */
public abstract class SmsUtils {
	// destination numbers shorter than this are not sent to
	public final static int MIN_LENGTH_TO_BE_REAL_NUMBER = 7;
	// ONLY SEND UP TO ONE SMS MESSAGE WITH THE SAME BODY TO THE SAME RECIPIENT
	// IN 12 HOURS
	public final static int RESPONSE_LIFETIME_IN_HOURS = 12;
	static Context context;

	/**
	 * Returns the implementation matching the platform's API level
	 */
	public static SmsUtils getInstance(Context mContext) {
		SmsUtils utils = null;
		// sendSms reads this static field for its database work, and each call replaces it with
		// the latest context.
		context = mContext;
		// Build.VERSION.SDK is a string. Levels up to 4 use the android.telephony.gsm manager, and
		// later levels use android.telephony.
		if (Integer.parseInt(Build.VERSION.SDK) <= Build.VERSION_CODES.DONUT) {
			// The holder class creates one shared instance when first used, so setContext replaces
			// the context for every caller.
			utils = d2dUtils_PreEclair.Holder.sInstance;
			d2dUtils_PreEclair.Holder.sInstance.setContext(mContext);
		} else {
			utils = d2dUtils_EclairAndUp.Holder.sInstance;
			d2dUtils_EclairAndUp.Holder.sInstance.setContext(mContext);
		}
		return utils;
	}

	private static class d2dUtils_PreEclair extends SmsUtils {
		Context context;

		private static class Holder {
			private static final d2dUtils_PreEclair sInstance = new d2dUtils_PreEclair();
		}

		public void setContext(Context mContext) {
			this.context = mContext;
		}

		@Override
		public boolean sendSMS(String mRecipient, String mBody) {
			// one pending intent per message part
			ArrayList<PendingIntent> listOfIntents = new ArrayList<PendingIntent>(
					0);
			android.telephony.gsm.SmsManager mySMSMngr = android.telephony.gsm.SmsManager
					.getDefault();
			// divideMessage splits the body into parts that each fit in one SMS.
			ArrayList<String> myBodyParts = mySMSMngr.divideMessage(mBody);
			for (int i = 0; i < myBodyParts.size(); i++) {
				// sendMultipartTextMessage expects one sent intent for each part, in the same
				// order as the parts.
				PendingIntent pi = PendingIntent.getBroadcast(context, 0,
						new Intent(), 0);
				listOfIntents.add(pi);
			}
			mySMSMngr.sendMultipartTextMessage(mRecipient, null, myBodyParts,
					listOfIntents, null);
			return false;
		}
	}

	private static class d2dUtils_EclairAndUp extends SmsUtils {
		Context context;

		private static class Holder {
			private static final d2dUtils_EclairAndUp sInstance = new d2dUtils_EclairAndUp();
		}

		public void setContext(Context mContext) {
			this.context = mContext;
		}

		@Override
		public boolean sendSMS(String mRecipient, String mBody) {
			// one pending intent per message part
			ArrayList<PendingIntent> listOfIntents = new ArrayList<PendingIntent>(
					0);
			android.telephony.SmsManager mySMSMngr = android.telephony.SmsManager
					.getDefault();
			ArrayList<String> myBodyParts = mySMSMngr.divideMessage(mBody);
			for (int i = 0; i < myBodyParts.size(); i++) {
				PendingIntent pi = PendingIntent.getBroadcast(context, 0,
						new Intent(), 0);
				listOfIntents.add(pi);
			}
			mySMSMngr.sendMultipartTextMessage(mRecipient, null, myBodyParts,
					listOfIntents, null);
			return false;
		}
	}

	// Work horse routine of which there are different versions
	protected abstract boolean sendSMS(String mRecipient, String mBody);

	public final static String MANDATORY_BELLEVIO_TEXT = "www.voiceapp.example";

	/**
	 * Purges expired log rows, then ignores short numbers and any number and body pair already
	 * logged within the lifetime. Otherwise it logs the pair and sends the message.
	 */
	public void sendSms(String mSendTo, String mMessage) {
		// FIRST - Remove old sent responses from database
		// one response can be sent every X hours
		String expiredByTimestamp = getExpiredByTimestamp();
		// This string comparison needs time_sent to hold text that sorts in the same order as
		// Timestamp.toString output.
		String whereClause = "time_sent < ?";
		String[] whereArgs = { expiredByTimestamp };
		Logger.d("delete where clause " + whereClause + " :: "
				+ StringUtils.expand(whereArgs));
		// The purge runs before the length check, so it happens even for numbers that are too
		// short.
		SentLog.deleteWhere(context, whereClause, whereArgs);
		if (mSendTo.length() < MIN_LENGTH_TO_BE_REAL_NUMBER) {
			Logger.d(" number is too short - doing nothing");
			// otherwise check if a message needs to be logged
		} else {
			whereClause = "dest_number = ? and body = ? and time_sent > ?";
			String[] whereArgsFind = { mSendTo, mMessage, expiredByTimestamp };
			Logger.d("find where clause " + whereClause + " :: "
					+ StringUtils.expand(whereArgsFind));
			ArrayList<SentLog> previousResponses = SentLog.findAll(context,
					whereClause, whereArgsFind);
			// Only an exact match on both number and body counts as a repeat.
			if (previousResponses.size() > 0) {
				Logger.d("previous identical sms sent within timeout period so not sending this time");
			} else {
				// write a log of the text message
				SentLog mLog = new SentLog(context);
				mLog.setSentTo(mSendTo);
				mLog.setBody(mMessage);
				mLog.save();
				sendSMS(mSendTo, mMessage);
			}

		}

	}

	private String getExpiredByTimestamp() {
		Date today = new Date();
		// response lifetime in milliseconds
		long iExpiredHorizon = today.getTime() - (1000 * 60
				* RESPONSE_LIFETIME_IN_HOURS * 60);
		java.sql.Timestamp SQLNow = new java.sql.Timestamp(iExpiredHorizon);
		return SQLNow.toString();
	}

}
