/*
 * Verb for the nothing element whose process only logs, without calling super.process or
 * onComplete.
 */
package com.bellevio.hfp_message;

import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.utils.Logger;

import org.simpleframework.xml.Root;

@Root(name = "nothing")
public class VerbNothing extends Verb {

	public void process(HfpMessageInterface mCurrentActivity)
	{
        Logger.d("verb nothing process");
	}
}
