/*
 * Simple XML maps the two attributes onto these fields. A missing value leaves its empty default,
 * while a missing name fails the read because that attribute is required.
 */
package com.bellevio.hfp_message;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A name and value pair carried inside a verb, e.g. &lt;variable name="to" value="{contact.id}"/&gt;.
 */
@Root(name="variable")
public class Variable {

	@Attribute(name="name")
	private String name = "";

	@Attribute(name="value", required=false)
	private String value = "";

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
