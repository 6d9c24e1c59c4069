/*
 * Listener with a ready notification and a change notification carrying a connected flag.
 */
package com.dorrevo.callbacks;

public interface ToggleListener
{
	abstract void onReady();
	abstract void onStateChanged(boolean connected);
}
