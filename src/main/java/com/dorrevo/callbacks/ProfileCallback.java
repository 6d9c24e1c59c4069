package com.dorrevo.callbacks;

import com.dorrevo.facebook.FacebookUser;

public interface ProfileCallback extends Callback
{
	/**
	 * The profile comes with a flag saying whether it was loaded (false when the load failed or timed out).
	 */
	void onProfile(FacebookUser profile, boolean isCancelled);
}
