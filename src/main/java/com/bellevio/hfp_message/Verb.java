/*
 * Verb is the base step of a message sequence. process() stores the activity, marks the sequence
 * manager as busy, clears the halt flag and waits until audio stops. Later calls to onComplete,
 * doToast, stopAndShowMainMenu or expandVerb reach the activity through that stored field, so
 * process must come first. Each verb keeps its parent verb and parent sequence, which
 * SequenceManager.verbComplete walks to find the next step. expandVerb posts the verb to the
 * server and makes the reply the current verb.
 */
package com.bellevio.hfp_message;

import android.widget.Toast;

import com.bellevio.audio.D2dAudioManager;
import com.bellevio.http.HttpHelper;
import com.bellevio.http.HttpPostObj;
import com.bellevio.http.HttpResponseObj;
import com.bellevio.interfaces.HfpMessageInterface;
import com.bellevio.interfaces.HfpVerbInterface;
import com.bellevio.model.EasyHandler;
import com.bellevio.utils.Logger;
import com.bellevio.utils.StringUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class Verb implements HfpVerbInterface {
	
	public int order; 
	
	/**
	 * Attributes are optional in the XML, so a missing attribute keeps this field's initial value.
	 */
	@Attribute(required=false)
	private String expand = "";				
	@Attribute(required=false)
	private String sub_id = null;  
	/**
	 * Each variable is sent with an expansion request by addVariablesToPostObj.
	 */
	@ElementList(name = "variable",inline=true,required=false)
	private List<Variable> variableList = new ArrayList<Variable>();
	
	/**
	 * Set only in process(); until then the methods that post to the handler have no activity to
	 * use.
	 */
	HfpMessageInterface currentActivity= null;
	public static final int ERROR_TYPE_BAD_CONNECTION_GETTING_SEQUENCE = 1000;
	public static final int ERROR_TYPE_BAD_CONNECTION_ON_SEND = 1001;
	
	protected Verb parentVerb = null;
	/**
	 * Volatile so that isHaltCalled, which reads without locking, sees a value written on another
	 * thread.
	 */
	private volatile boolean haltCalled = false;
	
	/**
	 * verbComplete asks this sequence for the following verb before climbing through parent verbs.
	 */
	private Sequence parentSequence = null; 
	public void process(HfpMessageInterface mCurrentActivity) { 
	
	currentActivity = mCurrentActivity;
	currentActivity.cancelIdleTimer();
	
	currentActivity.getSequenceManager().setCurrentlyProcessingVerb(true);
	
	//set the boolean halt to false so we can trap calls mid process
	setHaltCalled(false);

	//stop any audio that is currently playing so nothing can conflict
	D2dAudioManager am = currentActivity.getAudioManager();
	if(am != null){
		am.stopPlaying();
		
		// Polls every 100 ms until the audio manager reports silence, blocking the caller
		// meanwhile; an interrupt is printed and the loop keeps waiting.
		while(am.isPlayingAudio()){
			Logger.e("---------------------" + this.getClass().getSimpleName() + "-------------------------------> waiting for me to stop playing");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		
		}
	}
}

	/**
	 * Does nothing if the activity has no handler. gotoMainMenu runs on the calling thread, while
	 * the toast and the main menu UI are posted to the handler.
	 */
	public void stopAndShowMainMenu(){
		
		if(currentActivity.getHandler() != null){
			currentActivity.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(currentActivity.getContext(), currentActivity.getI18n().t("toast_no_network_available"), Toast.LENGTH_SHORT).show();		
					
				}
			});
			
			currentActivity.getSequenceManager().gotoMainMenu();
			currentActivity.getHandler().post(new Runnable() {
				
				@Override
				public void run() {
					currentActivity.displayMainMenuUI();					
				}
			});					
		}
	}

	/**
	 * Looks only at methods declared on the runtime class itself, matching any name that contains
	 * "getSayAudio". A subclass that only inherits such a getter returns false.
	 */
	@SuppressWarnings("rawtypes")
	public boolean hasSayAudio(){
		
		boolean mRet = false;
		
			 Class verbClass = this.getClass(); 
			  Method[] methods = verbClass.getDeclaredMethods(); 
			  for(Method m : methods)
			  {
			        if(m.getName().contains("getSayAudio"))
			        {
			        	mRet = true;
			        	break;
			        }
			  }
			
		
		return mRet;
	}

	public void doToast(String mToast) {

		final String t = mToast;
		currentActivity.getHandler().post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(currentActivity.getContext(), t, Toast.LENGTH_SHORT).show();
				
			}
		});
		
	}

	
	/**
	 * The handler's verb-complete update is what leads on to SequenceManager.verbComplete.
	 */
	public void onComplete() {
		Logger.d("in oncomplete() in verb");
		//verb complete message
		currentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_VERB_COMPLETE);
	}

	/**
	 * Posts this verb's XML, its variables and the selected contact on a background thread. Only a
	 * 200 response that parses produces a new current verb and message 1005. A 200 response that
	 * does not parse makes the main menu current and sends 1005. Any other outcome sends nothing.
	 */
	public void expandVerb(){
		
		// The request is built on the calling thread; only the post and the parsing run on the
		// worker thread.
		final HttpPostObj mPostObject = new HttpPostObj(currentActivity.getContext(), "/hapi/expand_verb.xml");
		
		addVariablesToPostObj(mPostObject);
		
		mPostObject.addNameValuePair("verb_xml", StringUtils.toXml(this));

		//If we have a valid contact add it
		if(currentActivity.getSelectedContact() != null){
			mPostObject.addNameValuePair("entity", "contact");
			mPostObject.addNameValuePair("id",currentActivity.getSelectedContact().getId());
			mPostObject.addNameValuePair("sub_id",this.getSubId());
		}
		final HttpHelper httpHelper = new HttpHelper(currentActivity.getContext(),currentActivity.getHandler());
		
		final Verb verb = this;
		

		Thread tExpandVerb = new Thread(new Runnable() {
			
			@Override
			public void run() {
				HttpResponseObj httpResponse = httpHelper.postToHttp(mPostObject);
			
				//SUCCESS
				if(httpResponse.getResponseCode() == 200){
				
					String newVerbXml = httpResponse.getHfpResponse();
					Logger.i("returned xml " + newVerbXml);
					
					Serializer serial = new Persister();  
					Verb expandedVerb = null;
					try{							  
						// The reply is read as the same runtime class as this verb, so it must
						// describe a verb of that type.
						expandedVerb = serial.read(verb.getClass(), newVerbXml);
					}catch(Exception e){
						Logger.e("Exception attemping to deserialize " + verb.getClass()   + " on return from expand verb \n" +  newVerbXml, e);
						e.printStackTrace();
					} 
					
					if(expandedVerb != null){
						// Copying both parents lets verbComplete continue the sequence from the
						// expanded verb as if it were the original.
						expandedVerb.setParentVerb(verb.getParentVerb());
						expandedVerb.setParentSequence(verb.getParentSequence());
						currentActivity.getSequenceManager().verbExpanded(expandedVerb);
						
						//expand complete message
						currentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_PROCESS_CURRENT_VERB);
					}else{
						// A reply that does not parse ends the sequence on the main menu.
						currentActivity.getSequenceManager().gotoMainMenu();
						currentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_PROCESS_CURRENT_VERB);
					}
					
				}
			}
		});
		
		tExpandVerb.start();

	}

	public void addVariablesToPostObj(HttpPostObj mHttpPostObj) {
		
		for (Variable var : getVariableList()) {
			
			Logger.d("adding " +  var.getName() + " : " + var.getValue() + " to the post object");
			
			// Checked in this order, so a value containing both placeholders is treated as a
			// recording. If a placeholder has no recording or contact, the variable is left out of
			// the post.
			if(var.getValue().contains("{recording}")){
				
				Logger.i("adding recording to the post obj");
				
				
				if(this.currentActivity.getRecordedAudio() != null){
					mHttpPostObj.setAudioVector(var.getName(), this.currentActivity.getRecordedAudio());
				}
				
			}else if(var.getValue().contains("{contact.id}")){
				
				if(currentActivity.getSelectedContact() != null){
					mHttpPostObj.addNameValuePair(var.getName(), currentActivity.getSelectedContact().getId());
				}

			}else{
				mHttpPostObj.addNameValuePair(var.getName(), var.getValue());
			}
		}

	}

	
	public void playErrorMessageAndComplete(int errorType) {
		// The same update as onComplete is sent whatever errorType is.
		currentActivity.getHandler().sendUpdate(EasyHandler.UPDATE_TYPE_VERB_COMPLETE);	
	}
	
	public void setParentVerb(Verb mVerb) {
		this.parentVerb = mVerb;
	}
	public Verb getParentVerb(){
		return this.parentVerb; 
	}
	public void setVariableList(List<Variable> variableList) {
		this.variableList = variableList;
	}
	public List<Variable> getVariableList() {
		return variableList;
	}
	public void addVariable(Variable var) {
		getVariableList().add(var);
	}
	
	/**
	 * The base verb has no list, so verbComplete takes false as meaning it should move further up.
	 */
	public boolean incrementCurrentListItem() {
		return false;
	}

	public boolean decrementCurrentListItem() {
		
		return false;
	}

	/**
	 * Returning null makes SequenceManager search the main menu instead.
	 */
	public MenuItem getMenuItemById(String menuItemId, boolean setAsCurrentMenuItem) {
		return null;
	}

	public void halt() {
		
		Logger.d("in halt() called in verb " + this.getClass().getSimpleName() + " : thread id " + Thread.currentThread().getId());
		
		// A verb that was never processed, or whose activity has no audio manager, keeps its halt
		// flag false.
		if(this.currentActivity != null && this.currentActivity.getAudioManager() != null){

			setHaltCalled(true);
		}
		
	}

	public void setHaltCalled(boolean haltCalled) {
		synchronized (this) {
			this.haltCalled = haltCalled;
		}
	}

	public boolean isHaltCalled() {
		return haltCalled;
	}

	public void setParentSequence(Sequence parentSequence) {
		this.parentSequence = parentSequence;
	}

	public Sequence getParentSequence() {
		return parentSequence;
	}

	public void setExpand(String expand) {
		this.expand = expand;
	}

	public String getExpand() {
		return expand;
	}

	public void setSubId(String sub_id) {
		this.sub_id = sub_id;
	}

	public String getSubId() {
		return sub_id;
	}

	
}
