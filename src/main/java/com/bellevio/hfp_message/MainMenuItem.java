/*
 * Main menu entry mapped from main_menu_item elements; it only supplies the root name and
 * constructors that pass an id, a name and an optional icon to MenuItem.
 */
package com.bellevio.hfp_message;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="main_menu_item")
public class MainMenuItem extends MenuItem {
	public MainMenuItem(@Attribute(name="id") String mId,
						@Element(name="name") String mName,
						@Element(name="icon") String mIcon) {
		super(mId,mName,mIcon);
	}
	
	public MainMenuItem(@Attribute(name="id") String mId,
						@Element(name="name") String mName) {
		super(mId, mName);
	}
}
