/*
 * Times code by recording named splits, each holding the milliseconds since the previous split,
 * and builds a logged text summary with a total. Construction starts the clock and records a
 * zero-length Start split. Each mark or stop appends one split, and reset discards every split
 * before restarting the clock.
 */
package com.bellevio.utils;

import java.util.Date;
import java.util.Vector;

/**
 * 
 * Class for debugging code performance
 * 
 */
public class SplitTimer {

	Vector<SplitEvent> eventList = new Vector<SplitEvent>();
	long lStartTime = new Date().getTime();
	/**
	 * Each mark measures from this value, so the first mark after construction covers the time
	 * since the object was created.
	 */
	long lLastSplitTime = lStartTime;

	public SplitTimer() {
		addEvent(new SplitEvent("Start", 0));
	}

	private void addEvent(SplitEvent splitEvent) {
		eventList.addElement(splitEvent);
	}

	public String printSummary() {
		long lTotalTime = 0;
		int iStringLength = 0;
		String mRet = "Split Times \n" + "---------------\n";
		// figure out size of longest string for padding
		for (int i = 0; i < eventList.size(); i++) {
			SplitEvent mSE = eventList.elementAt(i);
			if (mSE.getEventName().length() > iStringLength) {
				iStringLength = mSE.getEventName().length();
			}
		}
		for (int i = 0; i < eventList.size(); i++) {
			mRet = mRet
					+ eventList
							.elementAt(i)
							.getSummary(iStringLength + 1)
							+ "\n";
			// The total is the sum of the split durations, so after a reset it covers only the
			// time since that reset.
			lTotalTime += eventList.elementAt(i).getDuration();
		}
		mRet += "---------------\n";
		mRet = mRet + "Total Time : " + lTotalTime + "\n";
		Logger.d(mRet);
		return mRet;
	}

	public void reset() {
		reset("Timer reset");
	}

	/**
	 * The clock restarts just before mark runs, so the named split is roughly zero and becomes the
	 * first entry, replacing Start.
	 */
	public void reset(String splitName) {
		eventList.removeAllElements();
		lLastSplitTime = new Date().getTime();
		mark(splitName);
	}

	public void stop() {
		mark("Stopped Timer");
	}

	public void mark(String splitName) {
		long lNow = new Date().getTime();
		// For example, a mark at 1500 after a previous split at 1200 records 300 and moves the
		// baseline to 1500.
		long lDiff = lNow - lLastSplitTime;
		lLastSplitTime = lNow;
		SplitEvent se = new SplitEvent(splitName, lDiff);
		addEvent(se);
	}

}
