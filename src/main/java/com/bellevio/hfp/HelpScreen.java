/*
 * Reads the beta-mode flag once in onCreate and shows either the basic-mode or the beta-mode pair
 * of help blocks. It fills every text view from a translation key and makes the link row open the
 * FAQ page in an outside viewer. Back is the only exit handled here: it stores false through
 * setShouldShowHelpScreen and then finishes with a result code for the caller to act on.
 */
package com.bellevio.hfp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.bellevio.http.UrlFactory;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.DeviceUtils;

/**
 * Help texts for the current mode: dialling and the SMS read-out in basic mode, the microphone
 * and whispers in beta mode. Closing it clears the mode's first-run flag and returns 5021.
 */
public class HelpScreen extends BaseScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ui_help_screen);

		// Read only here, so a change of mode while the screen is open does not change which
		// blocks are shown.
		boolean beta = DeviceUtils.isInBetaMode(context);
		findViewById(R.id.ll_help_text_dial).setVisibility(beta ? View.GONE : View.VISIBLE);
		findViewById(R.id.ll_help_text_toggle_sms).setVisibility(beta ? View.GONE : View.VISIBLE);
		findViewById(R.id.ll_help_text_mic).setVisibility(beta ? View.VISIBLE : View.GONE);
		findViewById(R.id.ll_help_text_whispers).setVisibility(beta ? View.VISIBLE : View.GONE);

		translateTextView(R.id.help_text_dial, "help_text_dial");
		translateTextView(R.id.help_text_toggle_sms, "help_text_toggle_sms");
		translateTextView(R.id.help_text_mic, "help_text_mic");
		translateTextView(R.id.help_text_whispers, "help_text_whispers");
		translateTextView(R.id.help_text_mycommands, "help_text_mycommands");
		translateTextView(R.id.help_text_settings, "help_text_settings");
		translateTextView(R.id.help_text_activities, "help_text_activities");
		translateTextView(R.id.tvHelpText, "help_text_link");

		findViewById(R.id.llHelpLink).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Built on each tap from the application context, so the link always follows what
				// UrlFactory returns at that moment.
				String mUrl = (new UrlFactory(getApplicationContext())).getWebViewUrl(UrlFactory.WEB_VIEW_FAQ);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)));
			}
		});
	}

	@Override
	public void onBackPressed() {
		DeviceUtils.setShouldShowHelpScreen(context, false);
		setResult(EasyHandler.RESULT_CODE_LISTEN_AFTER_HELP);
		finish();
	}
}
