/*
 * Refresh callback told which request was deleted and whether deletion failed.
 */
package com.dorrevo.facebook.requests;

import com.dorrevo.loaders.RefreshCallback;

public interface RequestResultListener extends RefreshCallback
{
	void onDeleted(String requestId, boolean fail);
}
