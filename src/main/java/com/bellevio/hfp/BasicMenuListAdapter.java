/*
 * Builds the rows of a two-row list. Each call to getView inflates a new row and picks its label,
 * icon and update code from the position; for the second row it also reads the current read-out
 * setting. It then wires the row's clickable area to send that code through the shared
 * EasyHandler. Labels come from the I18n passed in, so the adapter holds no texts of its own.
 */
package com.bellevio.hfp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevio.model.EasyHandler;
import com.bellevio.utils.DeviceUtils;
import com.bellevio.utils.I18n;

/**
 * The two rows of the basic menu: dial the selected access number (update 3000), and turn the SMS
 * read-out on (3001) or off (3003), whichever it is not now.
 */
public class BasicMenuListAdapter extends BaseAdapter {

	private Context context;
	private EasyHandler handler;
	private I18n i18n;

	public BasicMenuListAdapter(Context mContext, EasyHandler mHandler, I18n mI18n) {
		context = mContext;
		handler = mHandler;
		i18n = mI18n;
	}

	@Override
	public int getCount() {
		// Fixed at two, so position 1 is the only position that reaches the two SMS branches
		// below.
		return 2;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = LayoutInflater.from(context).inflate(R.layout.ui_basic_menu_item, parent, false);
		TextView tvText = (TextView) row.findViewById(R.id.tvMainMenuItemText);
		ImageView ivIcon = (ImageView) row.findViewById(R.id.ivMainMenuItemIcon);
		// Final so the click listener can capture it. The code is fixed when the row is built, so
		// after the read-out setting changes the row keeps its old label and action until getView
		// runs for it again.
		final int updateType;
		if (position == 0) {
			updateType = EasyHandler.UPDATE_TYPE_BASIC_MENU_DIAL_NUMBER;
			tvText.setText(i18n.t("basic_menu_dial"));
			ivIcon.setImageResource(R.drawable.icon_phone_call);
		} else if (DeviceUtils.isPlayOutTextsOn(context)) {
			updateType = EasyHandler.UPDATE_TYPE_BASIC_MENU_SWITCH_SMS_OFF;
			tvText.setText(i18n.t("basic_menu_sms_off"));
			ivIcon.setImageResource(R.drawable.icon_whisper_green);
		} else {
			updateType = EasyHandler.UPDATE_TYPE_BASIC_MENU_SWITCH_SMS_ON;
			tvText.setText(i18n.t("basic_menu_sms_on"));
			ivIcon.setImageResource(R.drawable.icon_whisper_off);
		}
		row.findViewById(R.id.rlClickableArea).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				handler.sendUpdate(updateType);
			}
		});
		return row;
	}
}
