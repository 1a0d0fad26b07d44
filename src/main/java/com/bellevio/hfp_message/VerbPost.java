/*
 * Sends the verb's variables as a form POST to a URL resolved from its url attribute, then
 * completes the verb. Without a network it stops and shows the main menu instead. With a network
 * it shows the spinner, builds the post on the calling thread and runs the request on a worker
 * thread. That thread logs the outcome and calls onComplete for a 200 reply and for any other code
 * alike.
 */
package com.bellevio.hfp_message;

import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.http.UrlFactory;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;

import org.simpleframework.xml.Attribute;

	public class VerbPost extends Verb {

		/**
		 * Holds the raw attribute value. getUrl resolves it through UrlFactory on every call and
		 * reads currentActivity, so it fails while that field is still null.
		 */
		@Attribute
		private String url;
		
		public VerbPost(@Attribute(name="url") String mUrl) {
			
			setUrl(mUrl);
		}
		
		/**
		 * Send the POST
		 */
		@Override
		public void process(final HfpMessageInterface mCurrentActivity) {
			super.process(mCurrentActivity);
			
			if ( !DeviceUtils.isNetworkAvailable(currentActivity.getContext()) ) {
				stopAndShowMainMenu();

			} else {
				Logger.d("process for VerbPost called");
				mCurrentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_SHOW_SPINNER);
				
				final HttpPostObj mHttpPostObj = new HttpPostObj(mCurrentActivity.getContext());
				mHttpPostObj.setApi(getUrl());
				
		        addVariablesToPostObj(mHttpPostObj);
		        

		        // Perform the HTTP Post
		        final HttpHelper httpHelper = new HttpHelper(mCurrentActivity.getContext(), mCurrentActivity.getHandler());
		        
		        // Inside the anonymous Runnable, this would mean the Runnable, so the verb is kept
		        // here for the onComplete call.
		        final VerbPost post = this;
		        Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						final HttpResponseObj mHttpResponse = httpHelper.postToHttp(mHttpPostObj);

				        // Did it work?
				        if ( mHttpResponse.getResponseCode()== 200 ) {
				        	
				        	Logger.d("message sent successfully");
				        	
				        } else {
				        	Logger.e(mHttpResponse);
				        }					
				        
				        // Runs after both the success and the failure branch, so a failed post
				        // still moves the sequence on.
				        post.onComplete();
					}
				});		        

				t.start();		        
			}
		}
		

		
		public void setUrl(String url) {
			this.url = url;
		}

		public String getUrl() {
			UrlFactory uf = new UrlFactory(currentActivity.getContext());
			
			return uf.getUrl(url);
		}

}
