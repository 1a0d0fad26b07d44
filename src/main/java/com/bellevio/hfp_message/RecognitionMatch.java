/*
 * Holds one recognition match: a required id element plus optional name, contact id, contact name,
 * contact email and contact phone number elements. Only the name and contact name getters
 * URL-decode their values; the other getters return what was stored.
 */
package com.bellevio.hfp_message;

import java.net.URLDecoder;

import org.simpleframework.xml.Element;

public class RecognitionMatch {
	/**
	 * The XML element is id while the field is match_id, so the annotation name is what ties them
	 * together.
	 */
	@Element(name = "id")
	private String match_id = null;
	
	@Element(name = "name", required = false)
	private String name = null;
	
	
	@Element(name = "contact_id", required = false)
	private String contactId = null;
	
	@Element(name = "contact_name", required = false)
	private String contactName = null;
	
	@Element(name = "contact_email", required = false)
	private String contactEmail = null;
	
	@Element(name = "contact_phone_number", required = false)
	private String contactPhoneNumber = null;
	
	public void setId(String match_id){
		this.match_id  = match_id;
	}
	
	public String getId(){
		return match_id;
	}
	
	public void setName(String name){
		this.name  = name;
	}
	
	/**
	 * A + in the stored name reads back as a space.
	 */
	public String getName() {
		return URLDecoder.decode(name);
	}
	
	public void setContactId(String contactId){
		this.contactId  = contactId;
	}
	
	public String getContactId(){
		return contactId;
	}
	
	public void setContactName(String contactName){
		this.contactName  = contactName;
	}
	
	public String getContactName(){
		return URLDecoder.decode(contactName);
	}
	
	public void setContactEmail(String contactEmail){
		this.contactEmail  = contactEmail;
	}
	
	public String getContactEmail(){
		return contactEmail;
	}
	
	public void setContactPhoneNumber(String contactPhoneNumber){
		this.contactPhoneNumber  = contactPhoneNumber;
	}
	
	public String getContactPhoneNumber(){
		return contactPhoneNumber;
	}

}
