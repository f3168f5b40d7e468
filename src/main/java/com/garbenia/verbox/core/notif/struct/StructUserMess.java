/*
 * Bundles one user with a list of messages and a bWasIn flag that is true unless the
 * three-argument constructor passes false.
 */
package com.garbenia.verbox.core.notif.struct;

import com.garbenia.verbox.core.db.UICollection;

import java.util.List;

public class StructUserMess {

	public UICollection.User u;
	public List<UICollection.Message> 
		ms;
	public boolean
		bWasIn = true;
	
	public StructUserMess(UICollection.User u, List<UICollection.Message> ms) {
		// The list reference is stored as given, so later changes to the caller's list show here.
		this.u = u;
		this.ms = ms;
	}
	
	public StructUserMess(UICollection.User u, List<UICollection.Message> ms, boolean bWasIn) {
		this.u = u;
		this.ms = ms;
		this.bWasIn = bWasIn;
	}
}
