package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.multiplayer.rooms.RoomGroup2;

/**
 * Lobby entry for a room. Active rooms go in the top section.
 */
public class RoomListItem extends LobbyItem
{
	private RoomGroup2 room;

	public RoomListItem(RoomGroup2 room)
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

	/**
	 * Reports the room's last attempt time as its update time.
	 */
	@Override
	public long getLastUpdateTime()
	{
		return room.getLastAttemptAt();
	}

	@Override
	public boolean isActive()
	{
		return room.isActive();
	}

	@Override
	public ItemType getType()
	{
		return LobbyItem.ItemType.ROOM;
	}

	@Override
	public Object getData()
	{
		return room;
	}

	@Override
	public int getCount()
	{
		// The count shown is the room's play count.
		return room.getPlayCount();
	}

	@Override
	public boolean isClickable()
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
		if (isActive())
		{
			position = SectionPosition.TOP_ITEM;
		}
		return position;
	}
}
