/*
 * Base type for lobby list rows, which come in three kinds: room, game and header. Equality and
 * hash rest only on getId, so two items with the same id count as one in sets and maps, whatever
 * their names, scores or flags.
 */
package com.dorrevo.bikerace.multiplayer;

public abstract class LobbyItem implements ListItem {
	
	public enum ItemType {
		ROOM,
		GAME,
		HEADER
	}
	
	public abstract String getId();
	public abstract String getName();
	public abstract int getScore();
	public abstract boolean isFavorite();
	public abstract boolean isPinned();
	public abstract ItemType getItemType();
	public abstract long getTimestamp();
	public abstract Object getPayload();
	
	@Override
	public boolean equals(Object o) {
		LobbyItem gameItem = (LobbyItem) o; 
		return getId().equals(gameItem.getId());		
	}
	
	@Override
	public int hashCode() {
		return getId().hashCode();
	}
}
