/*
 * Shows a recording screen with an optional title and a stop button that asks the handler to stop
 * recording. The title is shown when it is non-null and hidden otherwise, both at construction and
 * through setTitle.
 */
package com.bellevio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevio.hfp.R;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Logger;

/**********************************************************************************************
 * This class displays the ongoing recording.  Right now this is a large 'stop' button that is
 *	clicked to stop the recording.
 *
 **********************************************************************************************/

public class RecordingBarView extends LinearLayout 
{
	Context context;
	EasyHandler handler;
	
	public RecordingBarView(Context mContext, final EasyHandler mHandler, String mTitle) 
	{
		super(mContext);
	        
	    context = mContext;
	    handler = mHandler;
	    
	    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		addView(vi.inflate(R.layout.ui_recording_screen, null));
		
		final TextView tvTitle = (TextView) findViewById(R.id.tvRecordingViewTitle);
		
		if (mTitle != null)
		{
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(mTitle);
		}
		else
		{
			// GONE rather than INVISIBLE, so a missing title leaves no empty space.
			tvTitle.setVisibility(View.GONE);
		}
		
		ImageView stopButton = (ImageView) findViewById(R.id.ivStopButton);
		stopButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Logger.d("stop recording button clicked");
				// Sends only the update type; no payload is stored in the handler first.
				mHandler.sendUpdate(EasyHandler.UPDATE_TYPE_STOP_RECORDING);
			}
		});
	}
	
	/**
	 * Can be called any time after construction, because the layout is inflated in the
	 * constructor.
	 */
	public void setTitle(String mTitle)
	{
		final TextView tvTitle = (TextView) findViewById(R.id.tvRecordingViewTitle);
		
		if (mTitle != null)
		{
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(mTitle);
		}
		else
		{
			tvTitle.setVisibility(View.GONE);
		}
	}
}
