package com.dorrevo.facebook;

/**
 * Which friends a friends request asks for: all of them, or only those who also play the game.
 */
public enum FriendsFilter {
	ALL_FRIENDS,
	FRIENDS_HAVE_APP
}
