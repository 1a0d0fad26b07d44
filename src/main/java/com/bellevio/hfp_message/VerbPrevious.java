package com.bellevio.hfp_message;

import com.bellevio.interfaces.HfpMessageInterface;

import org.simpleframework.xml.Root;

/**
 * Steps the parent list verb back one item and runs the parent again.
 */
@Root(name = "previous")
public class VerbPrevious extends Verb {

	@Override
	public void process(HfpMessageInterface mCurrentActivity) {
		super.process(mCurrentActivity);
		
		// decrement the current list counter of the parent verb
		Verb nextVerb = getParentVerb();
		if ( nextVerb.decrementCurrentListItem() ) {
			// there is a list item, go process the verb
			mCurrentActivity.getSequenceManager().setCurrentVerb(nextVerb);
			nextVerb.process(mCurrentActivity);

		} else {
			// no previous item
			onComplete();
		}
	}
}
