package com.dorrevo.callbacks;

import com.dorrevo.facebook.FacebookUser;

public interface ProfileCallback extends Callback
{
	/**
	 * The profile comes with a flag saying whether the load was cancelled.
	 */
	void onProfile(FacebookUser profile, boolean isCancelled);
}
