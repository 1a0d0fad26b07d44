/*
 * Holds one named split and its duration, and formats them as the name, a " : " separator and the
 * duration for one summary line.
 */
package com.bellevio.utils;

public class SplitEvent {
	private String eventName;
	private long eventDuration;

	public SplitEvent(String mName, long mEventDuration) {
		eventName = mName;
		eventDuration = mEventDuration;
	}

	public String getEventName() {
		return eventName;
	}

	public long getDuration() {
		return eventDuration;
	}

	public String getSummary(int iPadWidth) {
		return rightPad(eventName, iPadWidth) + " : " + eventDuration;
	}

	private String rightPad(String s, int width) {
		return (s);
	}
}
