/*
 * Runs the parent verb again by making it the sequence's current verb and processing it, without
 * moving its list position.
 */
package com.bellevio.hfp_message;

import com.bellevio.interfaces.HfpMessageInterface;

import org.simpleframework.xml.Root;

	@Root(name = "Repeat")
	public class VerbRepeat extends Verb {

		@Override
		public void process(HfpMessageInterface mCurrentActivity) {
			super.process(mCurrentActivity);
			
			Verb nextVerb = getParentVerb();
			mCurrentActivity.getSequenceManager().setCurrentVerb(nextVerb);
			nextVerb.process(mCurrentActivity);
		}

	}
