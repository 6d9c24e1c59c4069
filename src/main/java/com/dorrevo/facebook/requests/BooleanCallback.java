/*
 * Refresh callback that also receives a single boolean result.
 */
package com.dorrevo.facebook.requests;

import com.dorrevo.loaders.RefreshCallback;

public interface BooleanCallback extends RefreshCallback
{
	void onResult(boolean result);
}
