/*
 * Adapts the subscription list of a WhisperConfig into rows with an icon, a name and a check box.
 * The check box reflects whether the subscription allows whispers, and ticking it writes that
 * choice back to the config and saves it at once. One enabled flag, fixed at construction, dims
 * and locks every row together. Rows are recycled, so each getView resets the icon, text, check
 * state and listener for its item.
 */
package com.bellevio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevio.hfp.R;
import com.bellevio.model.EasyHandler;
import com.bellevio.model.IconFactory;
import com.bellevio.model.Subscription;
import com.bellevio.model.WhisperConfig;
import com.bellevio.utils.Constants;
import com.bellevio.utils.Logger;

import java.util.ArrayList;

/**********************************************************************************************
 * This class takes a list of Subscription View content and adapts them to the Whisper subscription settings
 * list.
 *
 **********************************************************************************************/

public class SubscriptionSettingsAdapter extends BaseAdapter
{
	Context context;
    boolean isEnabled;
    WhisperConfig whisperSetup;
	/**
	 * Taken from the config once, in the constructor; the adapter reads this list and does not add
	 * to it.
	 */
	ArrayList<Subscription> subscriptions;
	EasyHandler handler;
	IconFactory iconFactory;
	/**
	 * Overwritten by each getView; the icon callback uses the view passed to imageLoadedListener
	 * instead.
	 */
	ImageView ivIcon;
	
	/**
	 * A listener for one row's icon view. notifyDataSetChanged makes the list redraw after an icon
	 * arrives.
	 */
	IconFactory.ImageLoadedListener imageLoadedListener(final ImageView ivIcon)
	{
		return new IconFactory.ImageLoadedListener() 
		{
			@Override
			public void imageLoaded(Bitmap imageBitmap) 
			{
				Logger.d("imaged loaded callback fired ");
				
				ivIcon.setImageBitmap(imageBitmap);
				// Redraws the list so the new icon is shown.
				SubscriptionSettingsAdapter.this.notifyDataSetChanged();
			}
		};
	}
	
	public SubscriptionSettingsAdapter(Context mContext, EasyHandler mHandler, WhisperConfig mWhisperSetup, boolean bEnabled)
	{
		super();
		this.context = mContext;
		this.whisperSetup = mWhisperSetup;
		this.isEnabled = bEnabled;
		
		subscriptions = whisperSetup.getSubscriptions();
		handler = mHandler;
		iconFactory = new IconFactory(context, handler);
	}
	
	@Override
	public int getCount()
	{
		return subscriptions.size();
	}

	@Override
	public Object getItem(int index)
	{
		return subscriptions.get(index);
	}

	@Override
	public long getItemId(int index)
	{
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent)
	{
		final Subscription currentItem = subscriptions.get(index);

		LinearLayout subscriptionSettingView;
		
		// Builds a new row only when none is offered for recycling.
		if(convertView == null)
		{
			subscriptionSettingView = new LinearLayout(context);
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			subscriptionSettingView.addView(vi.inflate(R.layout.ui_subscription_settings, null));
		}
		else
		{
			subscriptionSettingView = (LinearLayout) convertView;
		}
		
		// populate the view with appropriate data for this item
		ivIcon = (ImageView) subscriptionSettingView.findViewById(R.id.ivSubscriptionIcon);		
		// A bitmap returned here is shown at once; otherwise the listener sets it if called later.
		Bitmap bmp = iconFactory.loadImageAsBitMap(currentItem.getIcon(), imageLoadedListener(ivIcon));
		if (bmp != null)
		{
			ivIcon.setImageBitmap(bmp);
		}
		
		TextView tvCaption = (TextView) subscriptionSettingView.findViewById(R.id.tvSubscriptionCaption);
		tvCaption.setText(currentItem.getName());
		
		CheckBox ckValue = (CheckBox) subscriptionSettingView.findViewById(R.id.ckSubscriptionValue);
		boolean bChecked = false;
		// Only the exact string "true" checks the box; any other value leaves it unchecked.
		if (currentItem.getAllowWhispers().equals("true"))
		{
			bChecked = true;
		}
		// a recycled row's check box still has the listener of the subscription it showed before
		ckValue.setOnCheckedChangeListener(null);
		// Without the clearing above, setChecked would save this row's state under the sub_id the
		// recycled row showed before.
		ckValue.setChecked(bChecked);
		ckValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) 
			{
				Logger.d("setting sub_id " + currentItem.getSubId() + " to " + isChecked);
				
				// Saves the whole config on every toggle, so no separate save step is needed when
				// the list closes.
				whisperSetup.setWhispersAllowed(currentItem.getSubId(), isChecked);
				whisperSetup.save(context);
			}
		});
		
		// disabled rows are shown dimmed
		ivIcon.setAlpha(isEnabled?Constants.alphaEnabled:Constants.alphaDisabled);
		tvCaption.setTextColor(isEnabled? Color.WHITE : Color.GRAY);
		ckValue.setEnabled(isEnabled);
		
		return subscriptionSettingView;
	}

}
