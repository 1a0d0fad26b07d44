/*
 * Handles a help element by sending the handler a main-menu-listen update whose bundle sets
 * KEY_HELP_MODE to true.
 */
package com.bellevio.hfp_message;

import android.os.Bundle;

import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.model.EasyHandler;

import org.simpleframework.xml.Root;

@Root(name = "help")
public class VerbHelp extends Verb {
	
	@Override
	public void process(HfpMessageInterface mCurrentActivity) {
		super.process(mCurrentActivity);
		
		Bundle mBundle = new Bundle();
		mBundle.putBoolean(EasyHandler.KEY_HELP_MODE, true);
	    
		mCurrentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_MAIN_MENU_LISTEN, mBundle);
	}
	
	
	
}
