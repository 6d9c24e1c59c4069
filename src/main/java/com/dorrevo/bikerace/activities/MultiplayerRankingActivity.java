/*
 * Lists the signed-in player's ranking, rebuilt on every resume. onCreate binds the views and the
 * back button once. onResume calls showRanking, which gets the entries from buildRanking and binds
 * them through a recycling adapter. Exceptions in either step are logged to AnalyticsTracker
 * instead of closing the screen.
 */
package com.dorrevo.bikerace.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.multiplayer.Leaderboard;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.player.PlayerState;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The multiplayer ranking: the signed-in player and their friends ordered by multiplayer wins
 * (Leaderboard), the player's own row marked. Without a sign-in it only says to sign in. Back
 * returns to the multiplayer lobby.
 */
public class MultiplayerRankingActivity extends BaseActivity {

	/**
	 * Set in onCreate; if that fails they stay null, and showRanking's exception is caught and
	 * logged in onResume.
	 */
	private ListView list;
	private TextView emptyText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.mp_ranking);
			list = (ListView) findViewById(R.id.MultiplayerRanking_List);
			emptyText = (TextView) findViewById(R.id.MultiplayerRanking_Empty);
			findViewById(R.id.MultiplayerRanking_ButtonBack).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeCurrentScreen();
				}
			});
			// Applies the font to the views present now; list rows are inflated later and get it
			// in getView.
			setDefaultLayoutFont(getRootView());
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Rebuilt on each resume, so a sign-in made on another screen shows when the player
			// comes back.
			showRanking();
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", e);
		}
	}

	/** The ranking of the signed-in player and friends; empty when nobody is signed in. */
	static List<Leaderboard.RankEntry> buildRanking(MultiplayerManager manager) {
		// A null manager counts as signed out, which gives the empty list and the sign-in text.
		if (manager == null || !manager.isLoggedIn()) {
			return new ArrayList<Leaderboard.RankEntry>();
		}
		return Leaderboard.buildRankingFromMap(manager, new HashMap<String, PlayerState>());
	}

	private void showRanking() {
		final MultiplayerManager manager = MultiplayerManager.getInstance();
		final List<Leaderboard.RankEntry> ranking = buildRanking(manager);

		emptyText.setText(R.string.MultiplayerRanking_SignIn);
		// The text is shown only when the list is empty and hidden otherwise.
		emptyText.setVisibility(ranking.isEmpty() ? View.VISIBLE : View.GONE);

		list.setAdapter(new ArrayAdapter<Leaderboard.RankEntry>(this, R.layout.mp_ranking_item, ranking) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				// A recycled row already has the font; only a newly inflated row needs it.
				if (row == null) {
					row = LayoutInflater.from(getContext()).inflate(R.layout.mp_ranking_item, parent, false);
					setDefaultLayoutFont(row);
				}
				Leaderboard.RankEntry entry = getItem(position);
				// A null playerId never matches, so such an entry is never marked as the player's
				// own.
				boolean self = entry.playerId != null && entry.playerId.equals(manager.getPlayerId());

				((TextView) row.findViewById(R.id.MultiplayerRanking_Item_Position)).setText(Integer.toString(position + 1));
				TextView name = (TextView) row.findViewById(R.id.MultiplayerRanking_Item_Name);
				name.setText(NameAbbreviator.abbreviate(entry.name));
				// Both cases set the style on purpose: a recycled row that was bold for the player
				// must be reset to NORMAL for anyone else.
				name.setTypeface(name.getTypeface(), self ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
				((TextView) row.findViewById(R.id.MultiplayerRanking_Item_Score)).setText(getString(R.string.MultiplayerRanking_Wins, entry.score));
				return row;
			}
		});
	}

	@Override
	protected BitmapCache.BackgroundId createBackground() {
		return BitmapCache.BackgroundId.MULTIPLAYER;
	}

	@Override
	protected View getRootView() {
		return findViewById(R.id.MultiplayerRanking_Root);
	}

	/** Back goes to the multiplayer lobby. */
	@Override
	protected void closeCurrentScreen() {
		// MainActivity reads these extras to open the multiplayer main screen and to know which
		// screen called it.
		Bundle extras = new ActivityIntents.ExtrasBuilder()
				.withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN)
				.withCallingActivity(MultiplayerRankingActivity.class)
				.getBundle();
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		intent.putExtras(extras);
		// This screen finishes, so back from the lobby does not return here.
		startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
	}

	@Override
	protected boolean onLinkSelected(String link) {
		return false;
	}
}
