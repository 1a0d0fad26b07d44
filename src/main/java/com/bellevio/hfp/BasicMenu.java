/*
 * Wraps a ListView backed by BasicMenuListAdapter in a LinearLayout, with no dividers and a
 * transparent cache colour hint.
 */
package com.bellevio.hfp;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellevio.model.EasyHandler;
import com.bellevio.utils.I18n;

public class BasicMenu extends LinearLayout {
	
	ListView mainMenuListView = null;

	public BasicMenu(Context context, EasyHandler handler, I18n mI18n) {
		super(context);
		
		// This local variable shadows the mainMenuListView field, which stays null.
		ListView mainMenuListView = new ListView(context);
		BasicMenuListAdapter listAdapter = new BasicMenuListAdapter(context,handler,mI18n);
		mainMenuListView.setAdapter(listAdapter);
		mainMenuListView.setDividerHeight(0);
		mainMenuListView.setCacheColorHint(0x00000000);
		this.addView(mainMenuListView);

	}

}
