/*
 * Refresh callback reporting one request ID together with four user IDs.
 */
package com.dorrevo.facebook.requests;

import com.dorrevo.loaders.RefreshCallback;

public interface MultiStringListener extends RefreshCallback
{
	void onSent(String requestID, String firstUserID, String secondUserID, String thirdUserID, String fourthUserID);
}
