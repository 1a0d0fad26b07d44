package com.bellevio.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bellevio.hfp.R;

/**********************************************************************************************
 * This is the dialog that gives user feedback when any general activity is taking place, like
 * an SMS being retrieved, a sync, etc... This class keeps the window background transparent.
 *
 **********************************************************************************************/

public class WaitDialog extends Dialog
{
	Context context;
	
	public WaitDialog(Context mContext, DialogInterface.OnCancelListener mCancelListener)
	{
		// Cancelable, so the back key dismisses it and calls the given listener. The transparent
		// window background leaves only the spinner layout visible.
		super(mContext, true, mCancelListener);
		this.getWindow().setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.background_transparent));
        setContentView(R.layout.ui_wait_spinner);
	}

    // the message is not shown by this dialog
    public void setMessage(String mMessage)
    {
    }
		    
}
