/*
 * Common parent of the loader callbacks, carrying the single onError notification.
 */
package com.dorrevo.loaders;

public interface RefreshCallback
{
	public void onError();
}
