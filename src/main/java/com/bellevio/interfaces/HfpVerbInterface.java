/*
 * Declares a verb: a node with a parent verb and its own variable list. A verb is processed
 * against an HfpMessageInterface host, can copy its variables into an HTTP post object and can
 * look up menu items by id. It also carries a halt flag that can be set, cleared and queried.
 */
package com.bellevio.interfaces;

import com.bellevio.hfp_message.MenuItem;
import com.bellevio.hfp_message.Variable;
import com.bellevio.hfp_message.Verb;
import com.bellevio.http.HttpPostObj;

import java.util.List;

public interface HfpVerbInterface {
	
	public Verb getParentVerb();
	public void setParentVerb(Verb parent);
	public void process(HfpMessageInterface parent);
	List<Variable> getVariableList();
	void setVariableList(List<Variable> sVariableList);

	public void addVariable(Variable mVariable);
	public void addVariablesToPostObj(HttpPostObj mPostObj);
	public boolean incrementCurrentListItem();
	
	MenuItem getMenuItemById(String itemId, boolean shouldProcess);
	public void halt();
	public boolean isHaltCalled();
	public void setHaltCalled(boolean newHaltCalled);
	public boolean hasSayAudio();
}
