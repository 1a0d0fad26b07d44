/*
 * Simple XML builds it through the annotated constructor, from the required type attribute and the
 * element's text. The number is kept exactly as written and is never parsed.
 */
package com.bellevio.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * A phone number of a D2dContact: &lt;phone_number type="Mobile"&gt;+15550100&lt;/phone_number&gt;.
 */
@Root(name="phone_number")
public class PhoneNumber {

	@Attribute(name="type")
	private String type;

	@Text
	private String number;

	public PhoneNumber(@Attribute(name="type") String mType, @Text String mNumber) {
		type = mType;
		number = mNumber;
	}

	public String getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}
}
