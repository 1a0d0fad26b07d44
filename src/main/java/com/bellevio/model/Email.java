/*
 * Simple XML builds it through the annotated constructor, from the type attribute and the
 * element's text. Both are required, and with no setters the object never changes after it is
 * read.
 */
package com.bellevio.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

/**
 * An email address of a D2dContact: &lt;email type="Home"&gt;a@b.test&lt;/email&gt;.
 */
@Root(name="email")
public class Email {

	@Attribute(name="type")
	private String type;

	@Text
	private String address;

	public Email(@Attribute(name="type") String mType, @Text String mAddress) {
		type = mType;
		address = mAddress;
	}

	public String getType() {
		return type;
	}

	public String getAddress() {
		return address;
	}
}
