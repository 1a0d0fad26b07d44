/*
 * Shows the signed-in user's web account in a WebView. onCreate picks a destination path from the
 * intent extras, builds a form body with the user's token and device id, and posts it to the
 * app-login URL, with a spinner shown until a page finishes. The WebViewClient sends audio links
 * to an external player and /account pages to the browser, and keeps a new_language value from
 * finished URLs. onKeyDown turns back presses into a page-level back link while the user is
 * outside the entry section; otherwise it sets the result through setMyResult before default
 * handling.
 */
package com.bellevio.hfp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bellevio.http.UrlFactory;
import com.bellevio.model.D2dUser;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import org.apache.http.util.EncodingUtils;

public class OnlineScreen extends BaseScreen {
	
	private static final int MENU_HOME = 1000;
	Menu contextMenu;
	
	D2dUser user = null;
	WebView webview;
	
	/**
	 * Paths sent as destination_url and compared against the current page in onKeyDown.
	 */
	public static final String ONLINE_HOME = "/home";
	public static final String ONLINE_ACTIVITIES = "/activities";
	public static final String ONLINE_HISTORY = "/history";
	public static final String ONLINE_SETTINGS_ACCOUNT = "/settings";
	public static final String ONLINE_SETTINGS_CURRENT_SERVICES = "/setup/current_services";
	/**
	 * Intent extra key whose string value replaces the default entry path.
	 */
	public static final String ONLINE_SETTINGS_URL_KEY = "online_settings_key";
	
	
	
	String entryUrl = null;
	String loginUrl = null;
	
	/**
	 * Stays null until a finished page URL carries new_language; setMyResult returns it to the
	 * caller.
	 */
	private String newLanguageSetting = null;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//turn on progress bar in the title bar
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Content is set after requestFeature, which Android requires to be called before any
		// content is added.
		setContentView(R.layout.ui_web_view);
		
		loginUrl = (new UrlFactory(getApplicationContext())).getUrl("/home/app_login");
		Logger.d("attempting to webview to :: " + loginUrl);

		user = D2dUser.getCurrentUser(context);
		
		//see if for some reason we should be going someplace other than home
		Bundle extras = getIntent().getExtras();
		this.setNewLanguageSetting(null);
		entryUrl = ONLINE_HOME;
		// Without the extra the entry is /home, and a requested current_services path is also
		// turned into /home.
		if(extras !=null && extras.containsKey(ONLINE_SETTINGS_URL_KEY)) {
			entryUrl = extras.getString(ONLINE_SETTINGS_URL_KEY);
		}
		if (entryUrl.equals(ONLINE_SETTINGS_CURRENT_SERVICES)) {
			entryUrl = ONLINE_HOME;
		}
		
		// With no user signed in there is no login data: the WebView loads nothing, and onKeyDown
		// falls back to default handling.
		String postData = user != null ? buildAppLoginUrl(user, entryUrl) : null;
		
		// With no network only a toast is shown and webview stays null, so onKeyDown uses default
		// handling.
		if (!DeviceUtils.isNetworkAvailable(context)){
			Toast.makeText(this.context, i18n.t("toast_no_network_available"), Toast.LENGTH_SHORT).show();
		}else {
			final Activity screen = this;
			webview = (WebView) this.findViewById(R.id.web_view);
			if (user!=null){
				WebSettings wSet = webview.getSettings();

				// JavaScript is needed for the back_link() call that onKeyDown runs.
				wSet.setJavaScriptEnabled(true);
				
				//paints the screen black when loading not white
				webview.setBackgroundColor(Color.BLACK);
				
				webview.setWebChromeClient(new WebChromeClient() {  
                
					@Override
					public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
						return super.onJsAlert(view, url, message, result);
					}
					
					public void onProgressChanged(WebView view, int progress) {
						//Make the bar disappear after URL is loaded, and show only at the start
		                screen.setProgress(progress * 100); 
		         }
					
					public boolean onJsTimeout() {
						Logger.e("Webview jsTimeout firing");
						return false;
					}
				});
				
				 
				webview.setWebViewClient(new WebViewClient() {

					// Records whether the last event was a page start or a redirect, so
					// onPageFinished closes the spinner only after a finish that follows a start.
					private int webViewPreviousState;
			        private final int PAGE_STARTED    = 0x1;
			        private final int PAGE_REDIRECTED = 0x2;

					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
						webViewPreviousState = PAGE_REDIRECTED;
						
						if(urlNewString.contains("listen.mp3")){
							//hand audio links to an external player
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.parse(urlNewString), "audio/*");
							view.getContext().startActivity(intent);
						} else {
							webview.loadUrl(urlNewString);
						}

						
					    // Returning true stops the WebView from also loading the URL itself, since
					    // both branches above have already dealt with it.
					    return true;  
					}
					
		    		@Override
		    		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    			// /account pages open in the external browser at their own URL. The login
		    			// data (user token, device id) stays out of it, so it is not left in the
		    			// browser's history, logs or referrers.
		    			if (shouldLoadInExternalBrowser(url)) {
		    				Logger.d("starting to load in new browser:: " + url);
		    	    		
		    	    		startActivity(new Intent(Intent.ACTION_VIEW,
		    	    	        Uri.parse(url)));
		    	    		
		    			} else {
			                super.onPageStarted(view, url, favicon); 
			                webViewPreviousState = PAGE_STARTED;
		    			}
		    		}
		            
		    		@Override
		    	    public void onPageFinished(WebView view, String url) {
		    			// Example: a finished URL ending "?new_language=fr" stores "fr" for
		    			// setMyResult.
		    			if (url.contains("new_language=")){
		    				setNewLanguageSetting(StringUtils.getParamValueFromUrl(url, "new_language"));
		    			}
		    			
		    			// After a redirect the state is PAGE_REDIRECTED until the next start, so
		    			// that finish leaves the spinner up.
		    			if(webViewPreviousState == PAGE_STARTED){
		    	            cancelSpinner();
		    	            mWaitSpinner = null;
		    			}
		    	    }
		    		
		    		@Override
		    		public void onReceivedError(WebView view, int errorCode,
		    					String description, String failingUrl) {
		    				Logger.e("webview error " + errorCode + " : " + description + " :: " + failingUrl);
		    			}
		    		
		    		@Override
		    	    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		    	        Logger.e("onReceivedSslError firing");
		    			// Cancelling stops the load on any certificate error, so that page is not
		    			// shown.
		    			handler.cancel() ;
		    	    } 
					
				});
				
	    		showSpinner();
	    		// Posts the login form body from buildAppLoginUrl to the app-login URL; the server
	    		// is sent the destination path inside that body.
	    		webview.postUrl(loginUrl, EncodingUtils.getBytes(postData, "BASE64"));
			}
		}
		
	}
	
	
	/**
	 * Builds the form body by concatenation. Example: token T, device D, entry "/home" gives
	 * "mobile_app=true&mobile_theme=a&user_token=T&device_id=D&destination_url=/home"; a null or
	 * empty entry leaves out destination_url.
	 */
	public String buildAppLoginUrl(D2dUser mUser, String entryUrl) {
		String postData = "mobile_app=true";
		postData += "&mobile_theme=a";
		
		postData += "&user_token=" + mUser.getToken();
		postData += "&device_id=" + DeviceUtils.getDeviceID(context);
		
		if (entryUrl!=null && entryUrl.length()>0){
			postData += "&destination_url=" + entryUrl;
		}
		
		return postData;
	}
	

	@Override 
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds a single Home item; selecting it finishes the screen.
		contextMenu = menu;
		
		MenuItem itemHome = contextMenu.add(0, MENU_HOME, 0, i18n.t("menu_home"));
	    itemHome.setIcon(R.drawable.menu_home);
		
		return true;
	}
	
	
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		
		switch (item.getItemId()) {
		case MENU_HOME:
			finish();
			break;

		default:
			break;
		}
		// Returns false for every item, including Home after finish is called.
		return false;
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	/**
	 * Sets the activity result from entryUrl before a key press reaches default handling. For the
	 * account settings entry, a captured language is returned under new_language with
	 * RESULT_CODE_SETTINGS_NEW_LANGUAGE; with no language captured no result is set.
	 */
	private void setMyResult() {
	    if (entryUrl.equals(OnlineScreen.ONLINE_SETTINGS_CURRENT_SERVICES)) {
	    	setResult(EasyHandler.RESULT_CODE_SETTINGS_REFRESH_SUBCRIPTIONS);
	    }
	    
	    if (entryUrl.equals(OnlineScreen.ONLINE_SETTINGS_ACCOUNT)) {
	    	Intent result = new Intent();
	    	
	    	if (this.getNewLanguageSetting()!=null) {
			    Logger.d("in online settings :: " + this.getNewLanguageSetting());
			    result.putExtra("new_language", this.getNewLanguageSetting());
			    setResult(EasyHandler.RESULT_CODE_SETTINGS_NEW_LANGUAGE, result);
	    	}
	    	
	    }
	}
	
	
	/**
	 * Needs an entry path, a WebView and a signed-in user for the custom handling; without any of
	 * them the key goes straight to the default.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		
		if (entryUrl != null && webview !=null && user != null){
			Logger.d("entryURL = " + entryUrl);
			
			// Page-level back only applies to the activities, home and account settings entries.
			if (entryUrl.equals(ONLINE_ACTIVITIES) || entryUrl.equals(ONLINE_HOME) || entryUrl.equals(ONLINE_SETTINGS_ACCOUNT)){
				
				// The current page is mapped to its section: current_services counts as home and
				// history counts as activities, so those pages are treated as already inside that
				// entry.
				String currentUrl = UrlFactory.stripPrefixFromUrl(webview.getUrl());
				if (currentUrl.equals(ONLINE_SETTINGS_CURRENT_SERVICES)) currentUrl=ONLINE_HOME;
				if (currentUrl.equals(ONLINE_HISTORY)) currentUrl=ONLINE_ACTIVITIES;
		
				Logger.d("currentURL= " + currentUrl);
		
				// Example: entry "/home" on "/settings/profile" with back history runs back_link()
				// and consumes the key; on "/setup/current_services" it maps to "/home", matches
				// the entry, and falls through to the default.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack() && !currentUrl.startsWith(entryUrl)) {
					Logger.d("firing javascript to move back");
					String mJavascriptToExecute = "javascript:back_link()";
					webview.loadUrl(mJavascriptToExecute);
					return true;
				} 
			}
			// Called for any key that is not consumed above, not only back.
			setMyResult();
			handled = super.onKeyDown(keyCode, event);
		}else {
			handled = super.onKeyDown(keyCode, event);
		}
		
		return handled;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancelled dialog closes the whole screen.
		finish();
	}
	
	public boolean shouldLoadInExternalBrowser(String mUrl){
		
		if (mUrl.contains("/account")) {
			return true;
		}
		
		return false;
	}


	public void setNewLanguageSetting(String newLanguageSetting) {
		this.newLanguageSetting = newLanguageSetting;
	}


	public String getNewLanguageSetting() {
		return newLanguageSetting;
	}
}
