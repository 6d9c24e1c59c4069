/*
 * Defines the screen operations a lobby uses to show matches, its empty state, refresh and loading
 * indicators, and messages.
 */
package com.dorrevo.bikerace.multiplayer;

import java.util.List;

public interface LobbyView
{
	void setEmptyVisible(boolean visible);
	/**
	 * The two sizes and the two flags describe how much of the list is cached versus complete, and
	 * where the data came from.
	 */
	void showGames(List<Match> games, int cachedDataSize, int totalSize, boolean showPartial, boolean fromServer);
	void setRefreshing(boolean visible);
	void setLoading(boolean visible, boolean showListDisabler);
	void showMessage(String message);
}
