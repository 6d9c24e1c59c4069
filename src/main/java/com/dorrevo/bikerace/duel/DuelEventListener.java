/*
 * Callbacks for a dismissal and for a failure with its reason text.
 */
package com.dorrevo.bikerace.duel;

public interface DuelEventListener
{
	  void onDismiss();
	  void onFailure(String reason);
}
