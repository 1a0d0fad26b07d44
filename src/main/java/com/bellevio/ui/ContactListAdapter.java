/*
 * Binds contact cursor rows to list rows, showing each row's display_name. The row background is
 * picked by the listening flag fixed at construction, and the name style by the row's order_by
 * value. newView inflates a row and binds it at once, while bindView rebinds a recycled row
 * through the same doLayout routine.
 */
package com.bellevio.ui;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevio.hfp.R;

public class ContactListAdapter extends CursorAdapter
{
	private int layoutId = R.layout.ui_contact_view;
	Context context;
	boolean isListening;

	public ContactListAdapter(Context mContext, Cursor c, boolean listening)
	{
		super(mContext, c);
		context = mContext;
		isListening = listening;
	}

	@Override
	public View newView(Context mContext, Cursor c, ViewGroup parent)
	{
		// Inflates with the context stored at construction, not the mContext argument;
		// attachToRoot is false so the parent only supplies layout params and the list attaches
		// the row itself.
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(layoutId, parent, false);

		doLayout(mContext, v, c);

		return v;
	}

	@Override
	public void bindView(View v, Context mContext, Cursor c)
	{
		doLayout(mContext, v, c);
	}

	private void doLayout(Context mContext, View v, Cursor c)
	{
		// The cursor must contain both display_name and order_by columns.
		String displayName = c.getString(c.getColumnIndex("display_name"));
		int orderBy = c.getInt(c.getColumnIndex("order_by"));
		
		// Put the contact's name on.
		TextView tvDisplayName = (TextView) v.findViewById(R.id.tvContactDisplayName);
		tvDisplayName.setText(displayName);

		if (isListening)
			((LinearLayout) v.findViewById(R.id.llContactViewLayout)).setBackgroundDrawable((context
					.getResources().getDrawable(
							R.drawable.menu_button_listening_bkg_selector)));
		else
			((LinearLayout) v.findViewById(R.id.llContactViewLayout))
					.setBackgroundDrawable((context.getResources().getDrawable(
							R.drawable.menu_button_selector)));

		// An order_by of 0 or more gets the normal name style; any negative value, e.g. -1, gets
		// the yellow style.
		if (orderBy > -1)
		{			
			tvDisplayName.setTextAppearance(mContext, R.style.MenuItem_Name);
		}
		else
		{
			tvDisplayName.setTextAppearance(mContext, R.style.MenuItem_Name_Yellow);
		}

	}
}
