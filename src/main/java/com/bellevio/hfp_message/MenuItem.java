/*
 * Models one menu entry with an id, a URL-decoded name, an icon and an optional verb sequence.
 * Navigation, reset and parent linking are passed on to the sequence, and they return null or do
 * nothing when there is none.
 */
package com.bellevio.hfp_message;

import com.bellevio.utils.StringUtils;

import java.net.URLDecoder;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="menu_item")
public class MenuItem {
	
	@Attribute(required=false)
	private String id = "";
	
	@Element
	private String name = "";
	
	@Element
	private String icon = "";
	
	@Element(name="sequence", required=false)
	private Sequence sequence = null;
	
	public MenuItem(){
		setName("");
		setIcon("");
	}
	
	/**
	 * Without an explicit icon, the icon is derived from the name through
	 * StringUtils.getDefaultIconName.
	 */
	public MenuItem(@Element(name="name") String mName) {
		setName(mName);
		setIcon(StringUtils.getDefaultIconName(mName));
	}
	
	public MenuItem(@Attribute(name="id") String mId,
					@Element(name="name") String mName) {
		setId(mId);
		setName(mName);
		setIcon(StringUtils.getDefaultIconName(mName));
	}
	
	public MenuItem(@Attribute(name="id") String mId,
					@Element(name="name") String mName,
					@Element(name="icon") String mIcon) {
		setId(mId);
		setName(mName);
		setIcon(mIcon);
	}
	
	public void reset() {
	    if (sequence!=null) sequence.reset();
	}
	
	public void setId(String id) {
	    this.id = id;
	}
	
	public String getId() {
	    return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return URLDecoder.decode(name);
	}
	
	public void setIcon(String icon) {
		this.icon = icon;
	}
	
	public String getIcon() {
		return icon;
	}
	
	public void setSequence(Sequence mSequence) {
	    sequence = mSequence;
	}
	
	public Sequence getSequence() {
	    return sequence;
	}

    /**
     * Advances the sequence cursor, so each call moves one verb forward; returns null without a
     * sequence or past its end.
     */
    public Verb getNextVerb() {
        return (sequence!=null?sequence.getNextVerb():null);
    }

    public Verb getCurrentVerb() {
        return (sequence!=null?sequence.getCurrentVerb():null);
    }

    public void setParentVerb(Verb mParentVerb) {
        if (sequence != null) {
        	sequence.setParentVerb(mParentVerb);
        }
    }
    
    /**
     * An item counts as disabled when its sequence contains any verb whose class is exactly
     * VerbNothing. Subclasses do not match because getClass is compared. Example: a sequence of
     * play, nothing, send gives true.
     */
    public boolean isDisabled() {
    	boolean disabled = false;
        Sequence mSequence = this.getSequence();
        if (mSequence!=null) {
	        List<Verb> items = mSequence.getSequenceItems();
	        for (Verb mVerb : items) {
	        	if (mVerb.getClass().equals(VerbNothing.class)) {
					disabled = true;
					break; // once a verb nothing is found, we are disabled
				} // enabled otherwise
			}
        }
        return disabled;
    }
}
