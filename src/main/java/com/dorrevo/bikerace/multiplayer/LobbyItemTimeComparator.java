/*
 * Orders lobby items the way LobbyItemComparator does but by recency: pinned first, then
 * favourites, then the larger timestamp first. Score and then the case-insensitive name break
 * ties.
 */
package com.dorrevo.bikerace.multiplayer;

import java.util.Comparator;

public class LobbyItemTimeComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return compareItems((LobbyItem) o1, (LobbyItem) o2);
	}

	public int compareItems(LobbyItem lhs, LobbyItem rhs) {
		long leftTimestamp = lhs.getTimestamp();
		boolean leftFav = lhs.isFavorite();
		boolean leftPin = lhs.isPinned();
		int leftScore = lhs.getScore();
		String leftName = lhs.getName();
		
		long rightTimestamp = rhs.getTimestamp();
		boolean rightFav = rhs.isFavorite();
		boolean rightPin = rhs.isPinned();
		int rightScore = rhs.getScore();
		String rightName = rhs.getName();

		if (leftPin != rightPin) {
			return (leftPin) ? -1 : 1;
		}

		if (leftFav != rightFav) {
			return (leftFav) ? -1 : 1;
		}

		// Timestamps 200 and 100 put the 200 item first regardless of score. Equal timestamps fall
		// through to score, then name, and a null name sorts after a real one.
		if (leftTimestamp > rightTimestamp) {
			return -1;
		} else if (leftTimestamp == rightTimestamp) {
			if (leftScore > rightScore) {
				return -1;
			} else if (leftScore == rightScore) {
				if (leftName != null && rightName != null) {
					return leftName.compareToIgnoreCase(rightName);
				} else if (leftName == null && rightName == null) {
					return 0;
				} else if (rightName == null) {
					return -1;
				}
			}		
		}

		return 1;
	}

}
