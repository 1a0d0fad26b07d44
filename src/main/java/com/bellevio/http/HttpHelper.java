/*
 * Sends an HttpPostObj as an HTTP POST with Basic authentication and wraps the reply in an
 * HttpResponseObj. A post without audio goes as a urlencoded body. A post with audio goes as
 * multipart: one file part of raw 16-bit samples or AMR frames, then one part per name/value pair,
 * then the closing boundary. Failures are returned, not thrown: no network gives code 999, and
 * timeouts or other exceptions give 408 plus a toast through the handler when there is one. conn
 * and bFirstFormValue are instance state reset by each post, so one instance serves one post at a
 * time.
 */
package com.bellevio.http;

import android.content.Context;
import android.util.Base64;
import android.widget.Toast;

import com.bellevio.amrencoder.SWIGTYPE_p_void;
import com.bellevio.amrencoder.amr_encoder;
import com.bellevio.audio.D2dAudioManager;
import com.bellevio.hfp.HandsFreePlusBase;
import com.bellevio.model.D2dPreference;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.HfpVersion;
import com.bellevio.utils.CodecUtils;
import com.bellevio.utils.Constants;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.I18n;
import com.bellevio.utils.Logger;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.NameValuePair;

public class HttpHelper {
	
	/**
	 * Delimits multipart parts. Under the multipart format it must not occur inside any part's
	 * bytes.
	 */
	public static final String 	BOUNDARY = "XXXXXXXXXXXXXXXXXXXXXXXXappboundary";
	
	private static final String twoHyphens = "--";
	private static final String CRLF = "\r\n";
	
	/**
	 * Joined as "username:password" and Base64-encoded into the Authorization header of every
	 * post.
	 */
	private static final String HTTP_USERNAME 	= "YOUR_HTTP_USERNAME";
	private static final String HTTP_PASSWORD 	= "YOUR_HTTP_PASSWORD";
	private static final String URL_ENCODING_SCHEME 	= "UTF-8";
	
	
	HttpURLConnection conn = null;
	
	Context context;
	EasyHandler handler;
	
	I18n i18n;

	
	/**
	 * Tells whether the next urlencoded field needs a leading '&'. It is reset before each post.
	 */
	private boolean bFirstFormValue = true;
	
	/**
	 * True from the start of postToHttp until it returns, on every path; isUploading exposes it.
	 */
	private boolean bCurrentlyUploading = false;
	
	/**
	 * Read from the "pref_key_user_sensitivity" preference, defaulting to 1.0. Only the AMR
	 * conversion applies it; raw samples are written unscaled.
	 */
	float audioGainToApply = 1.0f;
	
	public boolean isUploading() {
		return bCurrentlyUploading;
	}
	
	private void setIsUploading(boolean status) {
		bCurrentlyUploading = status;
	}
	
	public HttpHelper(Context mContext, EasyHandler mHandler) {
		this.context = mContext;
		this.handler = mHandler;
		// The application context must be a HandsFreePlusBase, or this cast throws
		// ClassCastException.
		this.i18n	 =	((HandsFreePlusBase)context.getApplicationContext()).getI18n();
		bFirstFormValue = true;
		
		audioGainToApply = new D2dPreference(context).getFloatPref("pref_key_user_sensitivity", 1.0f);
	}

	

	public HttpResponseObj pingHTTPServer() {
		
		HttpPostObj postObj = new HttpPostObj(context);
		postObj.setApi("/hapi/ping_server.xml");

		// Posts a form with whatever pairs HttpPostObj holds by default, and returns the same kind
		// of response object as any other post.
		return postToHttp(postObj);
	}
	
	public HttpResponseObj downloadFile(HttpPostObj mPostObject) {
		
		return postToHttp(mPostObject);
	}


	
	public  HttpResponseObj postToHttp(HttpPostObj post) {
		
		setIsUploading(true);
		// Reset so the first urlencoded field of this body gets no leading '&'.
		bFirstFormValue = true;
		
		boolean encodeAsAMR = Constants.AUDIO_FILE_ENCODE_AS_AMR_ON_UPLOAD;
		HttpResponseObj httpResponse = null;
		
		

		
		if ( !DeviceUtils.isNetworkAvailable(context) ) {
				// No connection is opened, and the handler gets no spinner or toast update on this
				// path.
				httpResponse =  new HttpResponseObj(context, post, 999, null); // need to return a custom number here
				bCurrentlyUploading = false;
				
			
		} else {
			try {
		
	            // Create a new HttpURLConnection
	            URL mUrl = post.getUrl();
	
	            conn = (HttpURLConnection)mUrl.openConnection();
	            
	            conn.setReadTimeout(Constants.HTTP_READ_TIMEOUT);
	            conn.setConnectTimeout(Constants.HTTP_CONNECT_TIMEOUT);
	            
	            // Allow Outputs
	            conn.setDoOutput(true);
	
	            // Don't use a cached copy.
	            conn.setUseCaches(false); 
	
	            // Use a post method.
	            conn.setRequestMethod("POST");
	            conn.setRequestProperty("Host", mUrl.getHost());
	            conn.setRequestProperty("Accept", "*.*");
	            // A chunk length of 0 makes HttpURLConnection use its default chunk size, so the
	            // body length need not be known before streaming the audio.
	            conn.setChunkedStreamingMode(0);
	
	            conn.setRequestProperty( "Authorization", "Basic " + getHttpUserNamePassword());
	
	            
	            DataOutputStream mStreamOut = null;
	    
	            //set content type  
	            if ( !post.hasAudio() ) {
	            	
	            	conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

	            	mStreamOut = new DataOutputStream( conn.getOutputStream() );
	            

	            	
	            	for (NameValuePair mNameValuePair: post.getNameValuePairs()) {

	        			// A pair named "audio" is never written as a text field, in either body
	        			// type; audio reaches the body only through getAudioVector.
	        			if (!mNameValuePair.getName().equals("audio") )  {
	        				mStreamOut.write(writeFormField(mNameValuePair.getName(), mNameValuePair.getValue()));
	        			}
	        		}
	            } else {
	            	
		            
	    	        Vector<D2dAudioManager.AudioHolder> mVectorAudioHolder = post.getAudioVector();
		                    
		            Logger.e("vector buffer size is : " + mVectorAudioHolder.size());
		    
		            SWIGTYPE_p_void amr = null;
	
	            	conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
	            	mStreamOut = new DataOutputStream( conn.getOutputStream() );
	            		            	
	                 // Opens the file part, using the audio parameter name as both the field name
	                 // and the filename.
	                 mStreamOut.write(getBoundaryOpen(post.getAudioParamName()));
	                 
	                 
	                 if (encodeAsAMR) {
	                     // One encoder state is used for all buffers, so frames continue across
	                     // buffer edges. The AMR header goes out once, before the first frame.
	                     amr = amr_encoder.Encoder_Interface_init(0);
		     	     mStreamOut.write(CodecUtils.getAmrHeaderAsBytes());
	                 }
	                 
	                 Iterator <D2dAudioManager.AudioHolder> itr = mVectorAudioHolder.iterator();
	                 while(itr.hasNext())
	                 {	                
	                	 short[] tmpBuffer = itr.next().getBuffer();	
		                 if (encodeAsAMR)  {
		                	 Logger.i("encoding to amr");
		                	 byte[] tmpByteBuffer = CodecUtils.convertRawToAmr(amr, CodecUtils.AMR_4_75KBPS, tmpBuffer, false, audioGainToApply);
		                     mStreamOut.write(tmpByteBuffer);
		                     
		                 }else {
	            	
		                 
			               

			               // DataOutputStream.writeShort writes the high byte first, so a buffer
			               // of 160 samples becomes 320 big-endian bytes.
			               for(int i = 0; i < tmpBuffer.length; i++) {
				               mStreamOut.writeShort(tmpBuffer[i]);
			               }
		                 }               
	                 }
	                 if (encodeAsAMR) amr_encoder.Encoder_Interface_exit(amr);
	                 
	                 // Added after the audio is written but before the pairs are iterated, so it
	                 // goes out as one of the trailing text parts.
	                 if (encodeAsAMR) post.addNameValuePair("audio_format", "amr");
	                 
		            for (NameValuePair mNameValuePair : post.getNameValuePairs()) {
	
		    			if (!mNameValuePair.getName().equals("audio") )  {
		    				mStreamOut.write(writeMultiPartFormField(mNameValuePair.getName(), mNameValuePair.getValue()))	;
		    			}
		    		}
		    		
		            // Final Boundary
		            mStreamOut.write(getBoundaryClose());
	            }
	            
	            mStreamOut.flush();
	
	            // The body must be complete before getResponseCode, which sends the request and
	            // waits for the status line.
	            mStreamOut.close();
	            
		        int responseCode = conn.getResponseCode();
		        InputStream is = null;
		        
		        // log the post 
		        post.toLog(responseCode);
		        
		        // HttpURLConnection.getInputStream throws for status codes of 400 and above. The
		        // response is then built with a null stream, after the toast.
		        try {
		        	is = conn.getInputStream();
		        } catch (Exception ex) {
		        	// should happen if there is no input stream, but throw a toast anyway if handler is not null
		        	if ( handler != null ) {
		        		handler.sendUpdate(EasyHandler.UPDATE_TYPE_HIDE_SPINNER);

		 				handler.post(new Runnable() {
		 					
		 					@Override
		 					public void run() {
		 						Toast.makeText(context,i18n.t("toast_connection_read_timeout"), Toast.LENGTH_SHORT).show();
		 					}
		 				});
		        	}
		        	Logger.e("can't get input stream ", ex);
		        	ex.printStackTrace();
		        } 
		        
		        httpResponse =   new HttpResponseObj(context, post, responseCode, is);

		        // Every reply that reaches this point has its hfp tag parsed for version
		        // information.
		        HfpVersion.parseVersionString(context, httpResponse.getHfpResponseTag());
		        
		        httpResponse.toLog();
			} catch (SocketTimeoutException e) {
				Logger.e("SocketTimeout Exception connecting to server", e);
				if ( post != null ) {
					Logger.e("SocketTimeout Exception connecting to server" + post.getApi(), e);
				}
				if ( handler != null ) {
					handler.sendUpdate(EasyHandler.UPDATE_TYPE_HIDE_SPINNER);

	 				handler.post(new Runnable() {
	 					
	 					@Override
	 					public void run() {
	 						Toast.makeText(context, i18n.t("toast_connection_timeout"), Toast.LENGTH_SHORT).show();
	 					}
	 				});
	 			}
				// 408 is the standard Request Timeout status. Callers that compare the code with
				// 200 treat it as a failure.
				httpResponse =  new HttpResponseObj(context, post, 408, null); // need to return a custom number here
		        e.printStackTrace();
				
			} catch (Exception e) {
				Logger.e("Error attempting post to http", e);
				if ( post != null ) {
					Logger.e("Error attempting post to http" + post.getApi(), e);
				}
				if ( handler != null ) {
					handler.sendUpdate(EasyHandler.UPDATE_TYPE_HIDE_SPINNER);

	 				handler.post(new Runnable() {
	 					
	 					@Override
	 					public void run() {
	 						Toast.makeText(context, i18n.t("toast_general_connection_problem"), Toast.LENGTH_SHORT).show();
	 					}
	 				});
	 			}
				// Any other exception also gives 408, so callers cannot tell it from a timeout by
				// the code alone.
				httpResponse =  new HttpResponseObj(context, post, 408, null); // need to return a custom number here
		        e.printStackTrace();
			}	           
	        // Reached after either catch as well, so the flag clears whether or not the post
	        // succeeded.
	        bCurrentlyUploading = false;
		}
		
        return httpResponse;	
	}

	  
	private static String getHttpUserNamePassword() {
		return getHttpUserNamePassword(true);
	}
	
	private static String getHttpUserNamePassword(boolean mEncoded) {
		String usernamePassword = HTTP_USERNAME + ":" + HTTP_PASSWORD;
		if ( mEncoded) {
			// NO_WRAP keeps the header on one line. URL_SAFE uses '-' and '_' where standard
			// Base64 uses '+' and '/'.
			return Base64.encodeToString(usernamePassword.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		} else {
			return usernamePassword;
		}
	}
	
	/**
	 * For the name "audio" this gives "--" + BOUNDARY + CRLF, then the Content-Disposition line
	 * with name and filename "audio", then the octet-stream Content-Type line and a blank line;
	 * the audio bytes follow directly.
	 */
	private static byte[] getBoundaryOpen(String mFileName) {
		String contentDisposition = "Content-Disposition: form-data; name=\"" + mFileName + "\"; filename=\"" + mFileName + "\"";
		String contentType = "Content-Type: application/octet-stream";
		
		StringBuffer requestBody = new StringBuffer();
		
		// Start Boundary.
		requestBody.append(twoHyphens);
		requestBody.append(BOUNDARY);
		requestBody.append(CRLF);
		
		// Content Disposition
		requestBody.append(contentDisposition);
		requestBody.append(CRLF);
		
		// Content Type
		requestBody.append(contentType);
		requestBody.append(CRLF);
		
		requestBody.append(CRLF);
		
		return requestBody.toString().getBytes();
	}
	
	/**
	 * Each text part begins with the CRLF that ends the previous part's body. The value is
	 * URL-encoded even in multipart, so "a b" arrives as "a+b".
	 */
	private static byte[] writeMultiPartFormField(String mFieldName, String mFieldValue) {

		mFieldValue = urlEncode(mFieldValue);
		
		StringBuffer requestBody = new StringBuffer();
		
		// Start Boundary.
		requestBody.append(CRLF);
		requestBody.append(twoHyphens);
		requestBody.append(BOUNDARY);
		requestBody.append(CRLF);
		
		// Content Disposition for text field
		requestBody.append("Content-Disposition: form-data; name=\"" + mFieldName + "\"" + CRLF);
		requestBody.append(CRLF);
		requestBody.append(mFieldValue);
		
		return requestBody.toString().getBytes();
	}
	
	/**
	 * Adds '&' before every field except the first of a post; pairs sub_id=7 and service=x produce
	 * "sub_id=7" and then "&service=x".
	 */
	private byte[] writeFormField(String mFieldName, String mFieldValue) {
		

		mFieldValue = urlEncode(mFieldValue);
		
		StringBuffer requestBody = new StringBuffer();

		if ( !bFirstFormValue ) {
			requestBody.append("&");
		} else {
			bFirstFormValue = false;
		}
		requestBody.append(mFieldName + "=" + mFieldValue);
		
		return requestBody.toString().getBytes();
	}
	
	
	/**
	 * The closing delimiter differs from a part delimiter by the trailing "--".
	 */
	private static byte[] getBoundaryClose() {
		StringBuffer requestBody = new StringBuffer();
		
		// Final Boundary, after the CRLF that ends the last part's body.
		requestBody.append(CRLF);
		requestBody.append(twoHyphens);
		requestBody.append(BOUNDARY);
		requestBody.append(twoHyphens);
		requestBody.append(CRLF);	
		
		return requestBody.toString().getBytes();
	}
		
	

	/**
	 * If the encoding is unsupported, the input is returned unchanged after logging.
	 */
	private static String urlEncode(String mString) {
		try {
			mString =  URLEncoder.encode(mString, URL_ENCODING_SCHEME);
		} catch (UnsupportedEncodingException e) {
			Logger.e("couldn't encode " + mString + " using scheme " + URL_ENCODING_SCHEME);
			e.printStackTrace();
		}	
		return mString;
	}
	
}
