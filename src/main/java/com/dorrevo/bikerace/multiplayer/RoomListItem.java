/*
 * Adapts a Room to the lobby list item contract. Active rooms are pinned and go to the top
 * section, and the room's play count serves as its score.
 */
package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.multiplayer.rooms.Room;

public class RoomListItem extends LobbyItem
{
	private Room room;

	public RoomListItem(Room room)
	{
		this.room = room;
	}

	@Override
	public String getId()
	{
		return room.getGroupId();
	}

	@Override
	public String getName()
	{
		return room.getGroupName();
	}

	@Override
	public long getTimestamp()
	{
		// The room's last attempt time is its timestamp for recency ordering.
		return room.getLastAttemptAt();
	}

	@Override
	public boolean isPinned()
	{
		// Active rooms are pinned, which also places them in the top section.
		return room.isActive();
	}

	@Override
	public ItemType getItemType()
	{
		return LobbyItem.ItemType.ROOM;
	}

	@Override
	public Object getPayload()
	{
		return room;
	}

	@Override
	public int getScore()
	{
		// The score is the room's play count.
		return room.getPlayCount();
	}

	@Override
	public boolean isFavorite()
	{
		return true;
	}

	@Override
	public boolean isHeader()
	{
		return false;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}

	@Override
	public SectionPosition getSectionPosition()
	{
		SectionPosition position = SectionPosition.BOTTOM_ITEM;
		if (isPinned())
		{
			position = SectionPosition.TOP_ITEM;
		}
		return position;
	}
}
