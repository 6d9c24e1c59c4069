/*
 * Schedules a local notification that looks like a poke from a match opponent. pokeRandomFriend
 * asks the multiplayer manager whether a poke may be sent, picks one match at random among those
 * in a pokeable state, and schedules a notification that reopens that match. It then reports the
 * send back to the manager.
 */
package com.dorrevo.bikerace.multiplayer;

import android.content.Context;
import android.os.Bundle;

import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.notifications.LocalNotifications;
import com.dorrevo.bikerace.text.RandomUtil;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PokeScheduler
{
	private MultiplayerManager multiplayer;
	private Context context;
	private AppRemoteConfig config;

	public PokeScheduler(MultiplayerManager multiplayer, Context context, AppRemoteConfig config)
	{
		this.multiplayer = multiplayer;
		this.context = context;
		this.config = config;
	}

	public void pokeRandomFriend()
	{
		// The manager decides whether a poke is allowed now; onFakePokeSent is reported only after
		// one is actually scheduled.
		if (multiplayer.canSendFakePoke())
		{
			Match[] matches;
			// Works on an array copy of the game list, so it does not iterate the manager's
			// collection directly.
			matches = multiplayer.getGames().toArray(new Match[multiplayer.getGames().size()]);
			List<Match> eligibleForPoke = new ArrayList<Match>();
			for (Match match : matches)
			{
				if (isPokeable(match))
				{
					eligibleForPoke.add(match);
				}
			}

			if (eligibleForPoke.size() > 0)
			{
				// Each eligible match is equally likely; with three eligible matches, the index is
				// 0, 1 or 2.
				int randomIndex = RandomUtil.nextInt(eligibleForPoke.size());
				Match match = eligibleForPoke.get(randomIndex);
				sendPoke(match);
				multiplayer.onFakePokeSent();
			}
		}
	}

	/**
	 * Only READY and SHOW_RESULT matches qualify; a null match never does.
	 */
	public static boolean isPokeable(Match match)
	{
		if (match == null)
		{
			return false;
		}
		Match.MatchState state = match.getState();
		return (state == Match.MatchState.READY || state == Match.MatchState.SHOW_RESULT);
	}

	private void sendPoke(Match match)
	{
		// The delay comes from remote config, so its timing can change without an app update.
		long pokeDelay = config.getFakePokeDelay();

		// The opponent's name is formatted into the localized poke message.
		String text = String.format(context.getResources().getString(R.string.FakePokeMessage), match.getOpponentName());

		// The extras carry the match id and the open-multiplayer flag, so tapping the notification
		// can open that exact game.
		Bundle openMultiActivityExtras = new ActivityIntents.ExtrasBuilder().withMultiplayerGameId(match.getMatchId()).withOpenMulti().getBundle();

		Map<String, Object> notificationData = new HashMap<String, Object>();
		notificationData.put("notification_extra_intent_data", openMultiActivityExtras);

		// Every poke uses the same notification id.
		LocalNotifications.scheduleNotificationWithData(856423, text, pokeDelay, notificationData);
	}
}
