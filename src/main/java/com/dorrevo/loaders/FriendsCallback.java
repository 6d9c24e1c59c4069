/*
 * Extends RefreshCallback and adds nothing beyond onError.
 */
package com.dorrevo.loaders;

public interface FriendsCallback extends RefreshCallback
{

}
