/*
 * Callback that receives a dictionary of FacebookUser entries keyed by string, plus the
 * FriendsFilter used.
 */
package com.dorrevo.callbacks;

import java.util.Dictionary;

import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.facebook.FriendsFilter;

public interface FriendsListCallback extends Callback
{
	void onFriends(Dictionary<String, FacebookUser> profiles, FriendsFilter filter);
}
