/*
 * Wraps one ListView in a LinearLayout and fills it from the main menu's items through a
 * MenuItemListAdapter, which also receives the handler and listening flag.
 */
package com.bellevio.hfp;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellevio.hfp_message.MainMenu;
import com.bellevio.model.EasyHandler;
import com.bellevio.ui.MenuItemListAdapter;

public class MainMenuListView extends LinearLayout {

	ListView mainMenuListView = null;
	
	public MainMenuListView(final Context context, EasyHandler handler, MainMenu mainMenu, boolean mListening) {
		
		super(context);
		
		mainMenuListView = new ListView(context);
		
		MenuItemListAdapter listAdapter = new MenuItemListAdapter(context, mainMenu.getMenuItems(), handler, mListening);
		mainMenuListView.setAdapter(listAdapter);
		// A divider height of 0 removes the gaps between rows.
		mainMenuListView.setDividerHeight(0);
		//allows us to set background transparent in adapter
		mainMenuListView.setCacheColorHint(0);
		
		this.addView(mainMenuListView);
	}
	
}
