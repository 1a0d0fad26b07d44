/*
 * Represents one list entry read from a list_item XML element: title, subtitle and audio
 * attributes, optional content, icon and id attributes, and a nested menu element. Text getters
 * URL-decode the raw stored values, while setters store them unchanged. The parent verb is not
 * mapped from XML. setMenu hands the current parent verb to the menu, so setParentVerb must be
 * called first for the menu to receive it.
 */
package com.bellevio.hfp_message;

import java.net.URLDecoder;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="list_item")
public class ListItem {
	@Attribute(name="title")
	private String mainTitle = "";
	
	@Attribute(name="subtitle")
	private String subTitle = "";
	
	@Attribute(required=false)
	private String content = "";
	
	@Attribute
    private String audio = "";
	
	@Attribute(required=false)
	private String icon = "";

	@Attribute(required=false)
	private String id = "";

	/**
	 * Not annotated, so deserialization leaves it null until setParentVerb runs.
	 */
	private Verb parentVerb = null;

	@Element(name="menu")
	private VerbMenu menu = null;
	
	/**
	 * The attribute annotations on the constructor parameters let the XML reader pick a
	 * constructor whose parameters match the attributes present.
	 */
	public ListItem(@Attribute(name="title") String mMainTitle, 
			@Attribute(name="subtitle") String mSubTitle) {
		mainTitle = mMainTitle;
		subTitle = mSubTitle;
	}
	
	public ListItem(@Attribute(name="title") String mMainTitle, 
			@Attribute(name="subtitle") String mSubTitle, 
			@Attribute(name="audio") String mAudio) {
		mainTitle = mMainTitle;
		subTitle = mSubTitle;
		audio = mAudio;
	}

	public ListItem(@Attribute(name="id") String mUuid, 
			@Attribute(name="title") String mMainTitle, 
			@Attribute(name="subtitle") String mSubTitle,
			@Attribute(name="audio") String mAudio, 
			@Attribute(name="icon") String mIcon) {
		mainTitle = mMainTitle;
		subTitle = mSubTitle;
		audio = mAudio;
		this.setId(mUuid);      
	}
	
	public void setMainTitle(String mainTitle) {
		this.mainTitle = mainTitle;
	}
	
	public String getMainTitle() {
		// The value is decoded on every read, so a stored Big+Sale%21 comes back as Big Sale!.
		return URLDecoder.decode(mainTitle);
	}
	
	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}
	
	public String getSubTitle() {
		return URLDecoder.decode(subTitle);
	}
	
	public void setContent(String content) {
	    this.content = content;
	}
	
	public String getContent() {
		return URLDecoder.decode(content);
	}
	
	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getAudio() {
		return audio;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public void setMenu(VerbMenu mMenu) {
		mMenu.setParentVerb(this.parentVerb);
	    this.menu = mMenu;
	}
	
	public VerbMenu getMenu() {
		return menu;
	}
	
	public List<MenuItem> getMenuItems() {
		// Returns null, not an empty list, when no menu is attached.
		return (this.menu!=null?this.menu.getMenuItems():null);
	}
	
	public void setId(String mId) {
	    id = mId;
	}
	
	public String getId() {
	    return id;
	}
	
    public void setParentVerb(Verb mParentVerb) {
        parentVerb = mParentVerb;
    }
}
