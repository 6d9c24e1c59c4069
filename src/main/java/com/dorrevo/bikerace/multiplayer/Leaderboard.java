package com.dorrevo.bikerace.multiplayer;

import com.dorrevo.bikerace.player.PlayerState;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.dorrevo.facebook.FacebookUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Builds rankings that include the local player. Sorted by rank descending, then by abbreviated
 * name ascending.
 */
public class Leaderboard 
{
	/**
	 * playerInfo acts as a cache and gains an entry for every id looked up here.
	 */
	public static List<RankEntry> buildRanking(MultiplayerManager multiplayer,
			List<FacebookUser> friends, Map<String, PlayerState> playerInfo)
	{
		List<RankEntry> ranking = new ArrayList<RankEntry>();
		for (FacebookUser user : friends)
		{
			String playerId = user.getId();
			PlayerState info = playerInfo.get(playerId);
			if (info == null)
			{
				info = multiplayer.getPlayerState(playerId);
				playerInfo.put(playerId, info);
			}
			// Friends with no known player state are left out of the ranking.
			if (info != null)
			{
				Integer rank = info.getRank();
				// A missing rank counts as 0.
				if (rank == null)
				{
					rank = 0;
				}
				ranking.add(new RankEntry(info.getPlayerId(), user.getName(), rank));
			}
		}

		String selfId = multiplayer.getPlayerId();
		PlayerState info = playerInfo.get(selfId);
		if (info == null)
		{
			info = multiplayer.getPlayerState(selfId);
			playerInfo.put(selfId, info);
		}
		Integer rank = info.getRank();
		if (rank == null)
		{
			rank = 0;
		}
		// The local player is always added, so the result is never empty.
		ranking.add(new RankEntry(selfId, multiplayer.getPlayerName(), rank));

		Collections.sort(ranking, new RankEntryComparator());

		return ranking;
	}

	/**
	 * Uses the friend names known to the multiplayer manager instead of a friend list.
	 */
	public static List<RankEntry> buildRankingFromMap(MultiplayerManager multiplayer, Map<String, PlayerState> playerInfo)
	{
		List<RankEntry> ranking = new ArrayList<Leaderboard.RankEntry>();
		for (Map.Entry<String, String> entry : multiplayer.getFriends().entrySet())
		{
			String playerId = entry.getKey();
			PlayerState info = playerInfo.get(playerId);
			if (info == null)
			{
				info = multiplayer.getPlayerState(playerId);
				playerInfo.put(playerId, info);
			}
			if (info == null)
			{
				continue;
			}
			Integer rank = info.getRank();
			if (rank == null)
			{
				rank = 0;
			}
			ranking.add(new RankEntry(entry.getKey(), entry.getValue(), rank));
		}

		String selfId = multiplayer.getPlayerId();
		PlayerState info = playerInfo.get(selfId);
		if (info == null)
		{
			info = multiplayer.getPlayerState(selfId);
			playerInfo.put(selfId, info);
		}
		Integer rank = info.getRank();
		if (rank == null)
		{
			rank = 0;
		}
		ranking.add(new RankEntry(multiplayer.getPlayerId(), multiplayer.getPlayerName(), rank));

		Collections.sort(ranking, new RankEntryComparator());

		return ranking;
	}

	public static class RankEntry
	{
		protected RankEntry(String playerId, String name, int score)
		{
			this.name = name;
			this.score = score;
			this.playerId = playerId;
		}

		public String name;
		public int score;
		public String playerId;
	}

	/**
	 * Typed on Object, so comparing anything other than RankEntry throws ClassCastException.
	 */
	public static class RankEntryComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object lhsObject, Object rhsObject)
		{
			return compareEntries((RankEntry) lhsObject, (RankEntry) rhsObject);
		}

		public int compareEntries(RankEntry lhs, RankEntry rhs)
		{
			// Higher score sorts first.
			if (lhs.score > rhs.score)
			{
				return -1;
			}
			else if (lhs.score < rhs.score)
			{
				return 1;
			}

			// Ties break on the abbreviated names, so entries whose abbreviations match compare
			// equal.
			return NameAbbreviator.abbreviate(lhs.name).compareTo(NameAbbreviator.abbreviate(rhs.name));
		}
	}
}
