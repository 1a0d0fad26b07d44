/*
 * Base activity for runtime screens. It loads the ui_runtime_holder layout in portrait with no
 * title bar, and subclasses fill its llMainMenuHeader and llMainArea containers. addToMainAreaView
 * inflates a layout into the main area, setUpHeader adds a HeaderView, and removeAllUiElements
 * empties the containers before new content goes in.
 */
package com.bellevio.hfp;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellevio.ui.HeaderView;
import com.bellevio.utils.Logger;

public class BaseRuntimeScreen extends BaseScreen {

	public enum CURRENT_UI {
		UI_MAIN_MENU,
		UI_RECORD,
		UI_LIST,
		UI_SEQUENCE_COMPLETE,
		UI_GETTING_SEQUENCE,
		UI_GET_CONTACTS,
		UI_WELCOME_SCREEN,
		UI_BASIC_MENU;
	}

	/* Member Elements */
	protected HeaderView headerBar;
	protected LinearLayout mainArea;
	protected CURRENT_UI currentUI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// requestWindowFeature must run before setContentView, because Android refuses window
		// features once the content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.ui_runtime_holder);
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.vlScrollFull);
		ll.getBackground().setDither(true);
	}
	
	protected void addToMainAreaView(int layout){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
		
		mainArea = (LinearLayout) findViewById(R.id.llMainArea);
		
		// Because the parent passed here is null, layout_ attributes on the inflated root view are
		// not applied.
		View mLayout = inflater.inflate(layout, null);
		
		mainArea.addView(mLayout);
	}
	
	public void setUpHeader(){
		LinearLayout headerHolder = (LinearLayout) findViewById(R.id.llMainMenuHeader);
		if(headerHolder == null) Logger.e("headerholder is null");
		headerBar = new HeaderView(context,this.handler);
		headerBar.toggleListenIcon(false);
		headerHolder.addView(headerBar);
	}
	
	public void removeAllUiElements(){
		removeAllUiElements(false);
	}
	
	/**
	 * Searches only inside mainArea, which addToMainAreaView assigns. addToMainAreaView must
	 * therefore run first, or mainArea is null.
	 */
	public void translateTextView(int mViewID, String mCode){
		TextView mTmp = (TextView) mainArea.findViewById(mViewID);
		mTmp.setText(i18n.t(mCode));
	}
	
	public void removeAllUiElements(boolean removeHeader){
		
		if(removeHeader){
			Logger.e("removing header UI elements");
			LinearLayout headerHolder = (LinearLayout) findViewById(R.id.llMainMenuHeader);
			if(headerHolder != null){
				headerHolder.removeAllViews();
			}
		}
		
		// This local variable shadows the mainArea field, and the field keeps its reference after
		// the views are removed.
		LinearLayout mainArea = (LinearLayout) findViewById(R.id.llMainArea);
		if(mainArea != null){
			mainArea.removeAllViews();
		}
	}

}
