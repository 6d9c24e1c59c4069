/*
 * Callbacks for a general world cup update and for items being added at an index or removed.
 */
package com.dorrevo.bikerace.worldcup;

public interface WorldCupListener {

	void onUpdate();
	
	void onItemAdded(int index, CupItemKey key);

	void onItemRemoved(CupItemKey key);
	
}
