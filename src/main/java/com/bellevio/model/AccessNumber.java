/*
 * Simple XML fills the fields from the element's attributes. id and phone_number are required; the
 * others keep their initial values when absent, so is_default reads "false" unless the element
 * gives it. All values stay strings, so is_default has to be compared as text.
 */
package com.bellevio.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One dial-in number of AccessNumbers, read from a "number" element.
 */
@Root(name="number")
public class AccessNumber {

	@Attribute(name="id")
	private String id = "";

	@Attribute(name="country", required=false)
	private String country = "";

	@Attribute(name="phone_number")
	private String phoneNumber = "";

	@Attribute(name="display_number", required=false)
	private String displayNumber = "";

	/**
	 * "true" for the number selected until the user picks another.
	 */
	@Attribute(name="is_default", required=false)
	private String isDefault = "false";

	public String getId() {
		return id;
	}

	public String getCountry() {
		return country;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getDisplayNumber() {
		return displayNumber;
	}

	public String getIsDefault() {
		return isDefault;
	}
}
