/*
 * Adapts a Match to the lobby list item contract so match rows can be listed and sorted next to
 * other lobby entries. Every accessor reads the wrapped match on each call, so the row reflects
 * the match's current state. Whether it is the player's turn decides both pinning and which
 * section the row falls into.
 */
package com.dorrevo.bikerace.multiplayer;

public class GameListItem extends LobbyItem
{	
	/**
	 * The wrapped match; all overridden accessors read from it, and getPayload hands this same
	 * object back.
	 */
	Match game;
	
	public GameListItem(Match game)
	{
		super();
		this.game = game;
	}
	
	@Override
	public String getId()
	{
		return game.getMatchId();
	}

	@Override
	public String getName()
	{
		return game.getOpponentName();
	}

	@Override
	public long getTimestamp()
	{
		// Converts the last update Date to epoch milliseconds, so rows can be compared by recency
		// as plain longs.
		return game.getLastUpdateDate().getTime();
	}

	@Override
	public boolean isPinned()
	{
		// A match is pinned exactly while the local player has to move, which also puts it in the
		// top section below.
		return game.isPlayerTurn();
	}

	@Override
	public ItemType getItemType()
	{
		return LobbyItem.ItemType.GAME;
	}

	@Override
	public Object getPayload()
	{
		return game;
	}

	@Override
	public int getScore()
	{
		// Total games decided in this pairing, counting wins on both sides; for example, 3 player
		// wins and 2 opponent wins give 5.
		return game.getPlayerWins() + game.getOpponentWins();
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
