/*
 * Advances the parent verb to its next list item and processes it again as the current verb; when
 * no next item exists, it completes instead.
 */
package com.bellevio.hfp_message;

import com.bellevio.interfaces.HfpMessageInterface;

import org.simpleframework.xml.Root;

@Root(name = "next")
public class VerbNext extends Verb {

	public void process(HfpMessageInterface mCurrentActivity)
	{
        super.process(mCurrentActivity);
        Verb nextVerb = getParentVerb();
        if (nextVerb.incrementCurrentListItem()) {
        	mCurrentActivity.getSequenceManager().setCurrentVerb(nextVerb);
        	nextVerb.process(mCurrentActivity);
        }else {
        	onComplete();
        }
	}	
}
