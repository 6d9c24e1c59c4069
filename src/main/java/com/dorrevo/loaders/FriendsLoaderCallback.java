package com.dorrevo.loaders;

import java.util.Dictionary;

import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.facebook.FriendsFilter;

public interface FriendsLoaderCallback extends RefreshCallback {
	/**
	 * hadErrors is true when the request failed or the timeout fired before the load finished.
	 */
	void onFriendsLoaded(Dictionary<String, FacebookUser> profiles,
			FriendsLoader loader, FriendsFilter filter, boolean hadErrors);
}
