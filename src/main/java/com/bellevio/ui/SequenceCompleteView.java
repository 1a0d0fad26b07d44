/*
 * Inflates the fixed sequence-complete layout into this container; it shows static content and
 * reacts to nothing.
 */
package com.bellevio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.bellevio.hfp.R;
import com.bellevio.model.EasyHandler;

/**********************************************************************************************
 * This class is the container of the entire sequence completed visual treatment
 *
 **********************************************************************************************/

public class SequenceCompleteView extends LinearLayout
{
	Context context;
	EasyHandler handler;
	
	public SequenceCompleteView(Context mContext, EasyHandler mHandler)
	{
		super(mContext);
        
        context = mContext;
        handler = mHandler;


        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The handler is stored but not used by this class.
		addView(vi.inflate(R.layout.ui_sequence_complete, null));
	}

}
