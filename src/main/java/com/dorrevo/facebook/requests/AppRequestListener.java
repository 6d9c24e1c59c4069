/*
 * Refresh callback that receives the map of app requests just sent.
 */
package com.dorrevo.facebook.requests;

import com.dorrevo.loaders.RefreshCallback;

import java.util.Map;

public interface AppRequestListener extends RefreshCallback
{
	void onRequestsSent(Map<String, String> requests);
}
