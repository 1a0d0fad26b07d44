/*
 * Inflates the get-started layout and adds it as the only child of this LinearLayout, so the
 * screen can be placed as one view.
 */
package com.bellevio.hfp;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

public class WelcomeScreenView extends LinearLayout {
	
		
	public WelcomeScreenView(Context context) {
	
		
		super(context);
		final LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		addView(factory.inflate(R.layout.ui_get_started_screen, null));

		
	}

	
	
	
	
}
