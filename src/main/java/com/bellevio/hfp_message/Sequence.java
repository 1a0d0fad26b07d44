/*
 * Keeps an ordered list of verbs read from a sequence element, together with a cursor over it.
 * Each child element's name selects its Verb subclass, and the children sit directly inside
 * sequence in document order. The cursor starts at -1 and getNextVerb moves it before reading, so
 * reset must be called to replay from the first verb.
 */
package com.bellevio.hfp_message;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.ElementListUnion;

@Root(name="sequence")
public class Sequence {

	@ElementListUnion(
			{
				@ElementList(entry="menu", type=VerbMenu.class, inline=true),
	            @ElementList(entry="list", type=VerbList.class, inline=true),
    			@ElementList(entry="get_sequence", type=VerbGetSequence.class, inline=true),
    			@ElementList(entry="get_contact", type=VerbGetContact.class, inline=true),
    			@ElementList(entry="repeat", type=VerbRepeat.class, inline=true),
    			@ElementList(entry="post", type=VerbPost.class, inline=true),
                @ElementList(entry="record", type=VerbRecord.class, inline=true),
    			@ElementList(entry="next", type=VerbNext.class, inline=true),
    			@ElementList(entry="nothing", type=VerbNothing.class, inline=true),
    			@ElementList(entry="previous", type=VerbPrevious.class, inline=true),
    			@ElementList(entry="help", type=VerbHelp.class, inline=true),
    			@ElementList(entry="play", type=VerbPlay.class, inline=true),
    			@ElementList(entry="send", type=VerbSend.class, inline=true)
    		}
    		)
	private List<Verb> sequenceItems = new ArrayList<Verb>();
	
	/**
	 * -1 means no verb has been handed out yet; values at or past the list size mean the sequence
	 * is used up.
	 */
	private int currentVerbIndex = -1;
	
	public void addSequenceItem(Verb mVerb){
		sequenceItems.add(mVerb);
	}
	
	public List<Verb> getSequenceItems(){
		return sequenceItems;
	}
	
	/**
	 * Returns the first verb of exact class VerbMenu whose id equals mMenuID, or null. Subclasses
	 * are skipped, and mMenuID must not be null.
	 */
	public VerbMenu getMenuById(String mMenuID){
		VerbMenu tmp;
		for (Verb verb : this.sequenceItems) {
			if (verb.getClass() == VerbMenu.class) {
				tmp = (VerbMenu) verb;
				if (mMenuID.equals(tmp.getId())) {
					return tmp;
				}
			}
		}
		return null;
	}
	
	public Verb getCurrentVerb() {
	    // Null before the first getNextVerb call and once getNextVerb has returned null.
	    return (currentVerbIndex>-1 && currentVerbIndex<sequenceItems.size()?sequenceItems.get(currentVerbIndex):null);
	}
	
	/**
	 * Peeks at index 0 without moving the cursor.
	 */
	public Verb getFirstVerb() {
		return ((sequenceItems!=null && sequenceItems.size() > 0)?sequenceItems.get(0):null);
	}
	
	/**
	 * With three verbs, calls return index 0, 1 and 2, then null with the index at 3; further
	 * calls keep raising the index.
	 */
	public Verb getNextVerb() {
	    currentVerbIndex++;
	    return (currentVerbIndex<sequenceItems.size()?sequenceItems.get(currentVerbIndex):null);
	}

    public List<Verb> getVerbs() {
        return sequenceItems;
    }
    
    public void reset() {
        this.currentVerbIndex = -1;
    }
    
    public void setParentVerb(Verb mParentVerb) {
        for (Verb verb : sequenceItems) {
            verb.setParentVerb(mParentVerb);
            verb.setParentSequence(this);
        }
    }
    
    public void setSubId(String id) {
    	for (Verb verb : sequenceItems) {
    		verb.setSubId(id);
    	}
    }
}
