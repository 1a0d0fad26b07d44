/*
 * Header bar with a listening icon and a whisper-mode icon, both forwarding taps to the shared
 * EasyHandler as update codes. The listening icon works through two flags: a tap sends a listen
 * request only when no earlier tap is pending and listening is not active. toggleListenIcon,
 * called with the listening state, swaps the image and clears the pending-tap flag once listening
 * ends. The whisper icon reflects the mode string from WhisperConfig, which refreshWhisperMode
 * re-reads.
 */
package com.bellevio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bellevio.hfp.R;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.WhisperConfig;
import com.bellevio.utils.Logger;

public class HeaderView extends LinearLayout
{
	Context context;
	EasyHandler handler;
	ImageView listeningIcon;
	/**
	 * Mirrors the state last given to toggleListenIcon, and is set early by a tap that sends a
	 * listen request.
	 */
	boolean currentlyListening = false;
	/**
	 * Set by the first accepted tap and cleared only by toggleListenIcon(false), so one tap yields
	 * at most one request per listening cycle.
	 */
	boolean listeningButtonWasClicked = false;
	HfpMessageInterface currentActivity = null;

	public HeaderView(Context mContext, EasyHandler mHandler)
	{
		super(mContext);

		context = mContext;
		handler = mHandler;

		initHeaderView();
	}

	private void initHeaderView()
	{
		// load the xml layout we prepared.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.addView(inflater.inflate(R.layout.ui_header_bar, null));

		// Set current Whisper Status
		setWhisperMode(WhisperConfig.getCurrentWhisperStatus(context));

		listeningIcon = (ImageView) findViewById(R.id.ivListeningStatus);

		listeningIcon.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Trace: with both flags false, a tap sets both true and sends
				// UPDATE_TYPE_LISTEN_BUTTON_WAS_CLICKED; later taps are only logged until
				// toggleListenIcon(false) clears the clicked flag.
				if (!listeningButtonWasClicked)
				{
					Logger.d("Listening icon clicked");
					listeningButtonWasClicked = true;

					if (!currentlyListening)
					{
						currentlyListening = true;
						// request to start listening
						handler.sendUpdate(EasyHandler.UPDATE_TYPE_LISTEN_BUTTON_WAS_CLICKED);
					}
					else
					{
						Logger.d("currently listening so ignoring extra click for the moment");
					}
				}
				else
				{
					Logger.d("already started listening ignoring subsequent clicks");
				}
			}
		});
	}

	public void setListenIconVisibility(boolean bVisible)
	{
		// Looks the icon up again, so this works even if called before initHeaderView has assigned
		// the field.
		listeningIcon = (ImageView) findViewById(R.id.ivListeningStatus);

		if (bVisible)
			listeningIcon.setVisibility(VISIBLE);
		else
			listeningIcon.setVisibility(INVISIBLE);
	}

	public void toggleListenIcon(boolean bListening)
	{
		listeningIcon.setBackgroundDrawable(null);
		// Passing true leaves the clicked flag set, so taps stay blocked while listening.
		currentlyListening = bListening;

		if (bListening)
		{
			listeningIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.icon_listening_active));
		}
		else
		{
			listeningButtonWasClicked = false;
			listeningIcon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.icon_listening_inactive));
		}
		listeningIcon.invalidate();
	}

	public void showWhisperModeButton(boolean mVisible)
	{
		ImageView whisperModeIcon = (ImageView) findViewById(R.id.ivWhisperMode);
		
		// INVISIBLE keeps the icon's space in the bar, so the other header items do not shift.
		if(mVisible)
			whisperModeIcon.setVisibility(View.VISIBLE);
		else
			whisperModeIcon.setVisibility(View.INVISIBLE);
	}
	
	public void setWhisperMode(String  mMode)
	{
		ImageView whisperModeIcon = (ImageView) findViewById(R.id.ivWhisperMode);
				
		// Both drawables are cleared first, so a null or unrecognised mode leaves the icon blank.
		whisperModeIcon.setBackgroundDrawable(null);
		whisperModeIcon.setImageDrawable(null);

		if(mMode != null)
		{
			if (mMode.equals(WhisperConfig.WHISPER_MODE_ON))
				whisperModeIcon.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon_whisper_long));
			else if (mMode.equals(WhisperConfig.WHISPER_MODE_OFF))
				whisperModeIcon.setImageDrawable(context.getResources().getDrawable(
						R.drawable.icon_whisper_off));
					
			// The listener is attached only for a non-null mode; a null mode leaves any listener
			// from an earlier call in place.
			whisperModeIcon.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Logger.d("icon was clicked");
					// request to change the whisper mode
					handler.sendUpdate(EasyHandler.UPDATE_TYPE_SHOW_WHISPER_MODE_TOGGLE_SCREEN);
				}

			});
		}
		
		
		
	}
	
	public void refreshWhisperMode()
	{
		setWhisperMode(WhisperConfig.getCurrentWhisperStatus(context));
	}
}
