package com.bellevio.model;

import org.simpleframework.xml.Attribute;

public class Subscription {

	/**
	 * the name show on the preferences page along with each checkbox
	 */
	@Attribute (name="name")
	private String name;
	/**
	 * Not a constructor parameter; Simple sets it through the field.
	 */
	@Attribute (name="icon")
	private String icon;
	/**
	 * subscription id
	 */
	@Attribute (name="id")
	private String subId;
	
	/**
	 * "true" if whispers are on for this subscription. "false" if whispers are off
	 */
	@Attribute (name="allow_whispers")
	private String allowWhispers;
	
	/**
	 * Simple matches these parameters to the attributes by name when reading XML.
	 */
	public Subscription(@Attribute(name="id") String mSubId,
						@Attribute(name="allow_whispers") String mAllowWhispers,
						@Attribute(name="name") String mName){
		setSubId(mSubId);
		setAllowWhispers(mAllowWhispers);
		setName(mName);
	}


	/**
	 * Used where a subscription is built by hand, as in getSMSSubscription.
	 */
	public Subscription(){
		
	}
	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public String getAllowWhispers() {
		return allowWhispers;
	}

	public void setAllowWhispers(String allowWhispers) {
		this.allowWhispers = allowWhispers;
	}

	
	public String getName() {
		return name;
	}

	public void setName(String caption) {
		this.name = caption;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getIcon() {
		return icon;
	}
	
}
