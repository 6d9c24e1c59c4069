/*
 * Orders lobby items for display: pinned items first, then favourites, then higher score, then
 * names compared ignoring case.
 */
package com.dorrevo.bikerace.multiplayer;

import java.util.Comparator;

public class LobbyItemComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		return compareItems((LobbyItem) o1, (LobbyItem) o2);
	}

	public int compareItems(LobbyItem lhs, LobbyItem rhs) {
		int leftScore = lhs.getScore();
		boolean leftFav = lhs.isFavorite();
		boolean leftPin = lhs.isPinned();
		String leftName = lhs.getName();

		int rightScore = rhs.getScore();
		boolean rightFav = rhs.isFavorite();
		boolean rightPin = rhs.isPinned();
		String rightName = rhs.getName();

		if (leftPin != rightPin) {
			return (leftPin) ? -1 : 1;
		}

		if (leftFav != rightFav) {
			return (leftFav) ? -1 : 1;
		}

		// A lower left score reaches the final return 1. With equal scores a null name sorts after
		// any real name, so (null, "Bob") also ends at return 1, and two null names compare as 0.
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
		return 1;
	}
}
