/*
 * Receives a user result with its loader and the me and cancelled flags.
 */
package com.dorrevo.loaders;

import com.dorrevo.facebook.FacebookUser;

public interface UserInfoCallback extends RefreshCallback
{
	void onUserInfo(FacebookUser user, UserInfoLoader loader, boolean isMe, boolean isCancelled);
}
