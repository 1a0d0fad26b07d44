/*
 * A dialog preference whose seek bar edits the recognizer gain. The gain is kept as a float, and
 * the bar works in tenths of it. onCreateDialogView reads the persisted gain and places the bar.
 * Each bar move sets currentValue to minValue plus progress and refreshes the centre label.
 * onDialogClosed writes currentValue / 10 only on a positive result.
 */
package com.bellevio.ui;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bellevio.hfp.HandsFreePlusBase;
import com.bellevio.hfp.R;
import com.bellevio.utils.I18n;
import com.bellevio.utils.Logger;

/**********************************************************************************************
 * This class is responsible for displaying and managing the preference display of the recognizer
 * microphone gain setting
 *
 **********************************************************************************************/

public class RecognizerGain extends DialogPreference implements SeekBar.OnSeekBarChangeListener 
{
	private static final String ANDROID_NS= "http://schemas.android.com/apk/res/android";
	private static final String PREFERENCE_NS= "http://schemas.android.com/apk/res/com.bellevio.seekbarpreference";
	private static final String ATTR_MIN_VALUE= "minValue";
	private static final String ATTR_MAX_VALUE= "maxValue";
	private static final String ATTR_DEFAULT_VALUE= "defaultValue";
	/**
	 * Bounds are in tenths, so the default range 10..50 means a gain of 1.0 to 5.0.
	 */
	private static final int DEFAULT_MIN_VALUE= 10;
	private static final int DEFAULT_MAX_VALUE= 50;
	private static final int DEFAULT_CURRENT_VALUE= 1;
	
	int minValue= DEFAULT_MIN_VALUE;
	int maxValue= DEFAULT_MAX_VALUE;
	/**
	 * In gain units, not tenths: the default 1 becomes 10 once scaled in onCreateDialogView.
	 */
	int defaultValue= DEFAULT_CURRENT_VALUE;
	
	int currentValue;
	
	I18n i18n;
	Context context;
				
	SeekBar seekBar;
	View view;
	
	public RecognizerGain(Context mContext, AttributeSet attrs) 
	{
		super(mContext, attrs);
		context= mContext;
		
		i18n = ((HandsFreePlusBase) context.getApplicationContext()).getI18n();
		
		if (attrs != null)
		{
			// Each attribute falls back to its default when missing from the preference's XML.
			minValue= attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MIN_VALUE, DEFAULT_MIN_VALUE);
			maxValue= attrs.getAttributeIntValue(PREFERENCE_NS, ATTR_MAX_VALUE, DEFAULT_MAX_VALUE);
			defaultValue= attrs.getAttributeIntValue(ANDROID_NS, ATTR_DEFAULT_VALUE, DEFAULT_CURRENT_VALUE);
		}
	}
	
	@Override
	protected View onCreateDialogView() 
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.ui_recognition_sensitivity_dialog, null);

		// the gain is persisted as a float, the seek bar works in tenths
		currentValue =  (int) (10 * getPersistedFloat(defaultValue)); 
		// setLabel reads the dialog view, so it is called only after view is inflated above.
		setLabel(currentValue);
		Logger.d("current gain value is " + currentValue);
		Logger.d("display gain screen -- min : " + minValue + "    ::   max : " + maxValue);
		
		
		// Localize labels
		final TextView tvLabelLess= (TextView) view.findViewById(R.id.tvLabelLess);
		tvLabelLess.setText(i18n.t("pref_sensitivity_label_less"));
		
		final TextView tvLabelMore= (TextView) view.findViewById(R.id.tvLabelMore);
		tvLabelMore.setText(i18n.t("pref_sensitivity_label_more"));
		
		seekBar= (SeekBar) view.findViewById(R.id.sbSeekBar);
		// With the default range the bar has 40 steps; a stored gain of 2.5 gives currentValue 25
		// and progress 15.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(currentValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);
						
		return view;		
		
	}
	
	public void setMaxValue(int mMax)
	{
		// Takes effect the next time the dialog view is created, where the bar's maximum is set.
		maxValue= mMax;
	}
	
	public void setMinValue(int mMin)
	{
		minValue= mMin;
	}
	
	public void setLabel(int val)
	{
		TextView tvLabelCenter= (TextView) view.findViewById(R.id.tvLabelCenter);
		// Example: val 25 gives 2.5 and the label "2.5"; val 50 gives "5.0".
		String strVal= String.valueOf((float)val/10.0).substring(0, 3);		// lop off extra digits
		tvLabelCenter.setText(strVal);
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		// When the user selects "OK", persist the new value
		if (positiveResult)
		{
			if (shouldPersist())
			{
				Logger.d("updating gain to "+currentValue);
				// Converts tenths back to the gain, e.g. 25 is stored as 2.5.
				persistFloat(0.1f * currentValue );
			}
			
			notifyChanged();

		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		Logger.d("changing gain to " + progress);
		// Example: progress 15 with minValue 10 gives 25, shown as "2.5".
		currentValue = minValue + progress;
		setLabel(currentValue);		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}		


}
