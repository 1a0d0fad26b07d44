/*
 * Registers the device with the server by posting its push guid and device type from a background
 * AsyncTask, then reports success or error to the listener given at construction. The static task
 * reaches its owner through ACTIVE_INSTANCE, which each constructor overwrites, so the context
 * used and the listener notified belong to the most recently built instance.
 */
package com.bellevio.model;

import android.content.Context;
import android.os.AsyncTask;

import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;

public class RegisterDeviceTask {

	public interface RegistrationTaskListener {
		public void onD2dRegistrationSuccess();

		public void onD2dRegistrationError();
	}

	private RegistrationTaskListener registrationTaskListener;

	public static RegisterDeviceTask ACTIVE_INSTANCE;

	public Context context;

	public RegisterDeviceTask(Context mContext,
			RegistrationTaskListener mRegistrationTaskListener) {
		ACTIVE_INSTANCE = this;
		this.context = mContext;
		this.registrationTaskListener = mRegistrationTaskListener;
	}

	public void execute() {
		// Each call starts a new background task; the request runs off the main thread, and the
		// listener is called from onPostExecute.
		new AsyncRegisterTask().execute();
	}

	public void onRegisterCallComplete(HttpResponseObj mHttpResponseObj) {
		// Only status 200 counts as success, and every other code calls the error callback.
		if (mHttpResponseObj.getResponseCode() == 200) {
			registrationTaskListener.onD2dRegistrationSuccess();
		} else {
			registrationTaskListener.onD2dRegistrationError();
		}
	}

	private static class AsyncRegisterTask extends AsyncTask<Void, Void, Void> {

		private HttpResponseObj responseObj = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {

			D2dPreference pref = new D2dPreference(
					RegisterDeviceTask.ACTIVE_INSTANCE.context);
			HttpPostObj postObj = new HttpPostObj(
					RegisterDeviceTask.ACTIVE_INSTANCE.context,
					"/hapi/register_mobile_device.xml");

			postObj.addNameValuePair("push_guid",
					pref.getPref("pref_key_user_device_guid"));

			postObj.addNameValuePair("device_type", "android");

			String push_guid = pref.getPref("pref_key_user_device_guid");

			if (push_guid != null && push_guid.length() > 0) {
				postObj.addNameValuePair("push_guid", push_guid);
			}

			HttpHelper httpHelper = new HttpHelper(
					RegisterDeviceTask.ACTIVE_INSTANCE.context, null);
			responseObj = httpHelper.postToHttp(postObj);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			RegisterDeviceTask.ACTIVE_INSTANCE.onRegisterCallComplete(responseObj);
		}

	}
}
