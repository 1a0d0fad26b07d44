/*
 * Carries a recognition outcome read from a recognition element: a result code compared against
 * the RESULT_ constants, an optional match and optional error text. A barge-in flag, not mapped
 * from XML, is set separately by callers.
 */
package com.bellevio.hfp_message;

import java.net.URLDecoder;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name="recognition")
public class RecognitionResult {
	@Element(name = "result")
	private String result = null;
	
	@Element(name = "match", required = false)
	private RecognitionMatch match = null;
	
	@Element(name = "error_text", required = false)
	private String errorText = null;
	
	public static final String RESULT_MATCH_HIGH = "match_high";
	public static final String RESULT_MATCH_LOW = "match_low";
	public static final String RESULT_MATCH_NONE = "match_none";
	public static final String RESULT_NO_INPUT = "no_input";
	public static final String RESULT_ERROR = "error";
	
	private boolean bargeInReceivedWhilePlaying = false;
	
	public RecognitionResult(){
		
	}
	
	/**
	 * Lets the XML reader pass the result and error_text elements in through the constructor.
	 */
	public RecognitionResult(@Element(name="result") String mResult,
	                         @Element(name="error_text") String mErrorText){
		setErrorText(mErrorText);
		setResult(mResult);
	}
	
	/**
	 * True only when a match is present and the result is match_high or match_low; for example, a
	 * match with result match_none gives false.
	 */
	public boolean gotMatch(){
		return match!=null
				&&(getResult().equals(RESULT_MATCH_HIGH)
				||getResult().equals(RESULT_MATCH_LOW));
	}
	
	public void setResult(String result){
		this.result = result;
	}
	
	public String getResult(){
		// A null result is returned as null instead of being decoded.
		return (result!=null?URLDecoder.decode(result):null);
	}
	
	public void setMatch(RecognitionMatch match){
		this.match = match;
	}
	
	public RecognitionMatch getMatch(){
		return this.match;
	}
	
	public void setErrorText(String errorText){
		this.errorText = errorText;
	}
	
	public String getErrorText(){
		return (errorText!=null?URLDecoder.decode(errorText):null);
	}
	
	public void setBargeInReceivedWhilePlaying(boolean bargeInReceivedWhilePlaying){
		this.bargeInReceivedWhilePlaying = bargeInReceivedWhilePlaying;
	}
	
	public boolean wasBargeInReceivedWhilePlaying(){
		return this.bargeInReceivedWhilePlaying;
	}
}
