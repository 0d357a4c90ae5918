/*
 * Hands out one shared AutoNumberState per numeric ID, keeping each in a Hashtable.
 */
package com.jalnolix.functions;

import java.util.Hashtable;

public class AutoNumberStateMap
{
	private Hashtable	mStates;
	
	public AutoNumberStateMap ()
	{
		mStates = new Hashtable();
	}
	
	public AutoNumberState getInstance (long ID)
	{
		Long idObj = new Long (ID);
		
		if (mStates.containsKey (idObj))
			return (AutoNumberState) mStates.get (idObj);
			
		// Unseen ID: create and store it, so later calls reuse it.
		AutoNumberState state = new AutoNumberState();
		mStates.put (idObj, state);
		
		return state;
	}
}
