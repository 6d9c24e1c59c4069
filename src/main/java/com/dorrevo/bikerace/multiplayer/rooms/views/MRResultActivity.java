/*
 * Shows the ranking of a room's finished round or season, chosen in onCreate by comparing the ids
 * RoomsManager holds for the room with the room snapshot and the NTP clock. The loaders fetch a
 * Season or Turn through RoomsManager callbacks, set rankingMode and lastRoundRanking, and pass
 * RankingItem lists to populateRankingList, which fills the list and top panel on the UI thread.
 * From a season ranking the watch button opens the last round, and OK or back returns to the
 * season. From a round it loads ghosts and starts a replay. Otherwise OK refreshes the room and
 * opens MRRoomActivity.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.GameController.GameType;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.activities.BitmapCache.BackgroundId;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.dialogs.GenericDialog.ActionListener;
import com.dorrevo.bikerace.fest.LapResult;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.bikerace.multiplayer.bots.BotManager;
import com.dorrevo.bikerace.multiplayer.rooms.RankingEntry;
import com.dorrevo.bikerace.multiplayer.rooms.RoomGroup;
import com.dorrevo.bikerace.multiplayer.rooms.Room;
import com.dorrevo.bikerace.multiplayer.rooms.RoomRequestHandler.RoomsCallback;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager.SeasonCallback;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager.TurnCallback;
import com.dorrevo.bikerace.multiplayer.rooms.Season;
import com.dorrevo.bikerace.multiplayer.rooms.Turn;
import com.dorrevo.bikerace.multiplayer.rooms.TurnResult;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.views.LoadingButton;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.facebook.FacebookUser;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.callbacks.ProfileCallback;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.List;

public class MRResultActivity extends BaseActivity {
	
	private LoadingButton okButton;
	private LoadingButton watchButton;
	
	private View rankingLoading;
	private View rankingParent;
	private RankingAdapter rankingAdapter;
	private String roundId;
	private String seasonId;
	private ListView rankingList;
	
	/**
	 * Room snapshot from RoomsManager; its getId() is compared with each player id to mark the
	 * user's own rows and find the user's position.
	 */
	private RoomGroup seasonSession;
	/**
	 * Turn whose ghosts the watch button loads; set by the round loaders, and by loadSeasonRanking
	 * to the season's last turn.
	 */
	private Turn lastRoundRanking;
	private Room roomData;
	private RoomsManager roomManager;
	/**
	 * Null until a loader runs; set to SEASON or ROUND as soon as a load starts, and to
	 * LAST_SEASON_ROUND only after the last round of a season loads with a best time.
	 */
	private RankingMode rankingMode;
	
	/**
	 * SEASON shows season points, ROUND shows a finished round, and LAST_SEASON_ROUND is a round
	 * opened from a season ranking.
	 */
	private enum RankingMode {
		SEASON,
		ROUND,
		LAST_SEASON_ROUND
	}
	
	@Override
	protected BackgroundId createBackground() {
		return null;
	}

	@Override
	protected View getRootView() {
		return null;
	}

	@Override
	protected void closeCurrentScreen() {
		// Back from a round opened from the season view reloads the season ranking instead of
		// leaving the screen.
		if (rankingMode == RankingMode.LAST_SEASON_ROUND) { 
			loadSeasonRanking(seasonId);
		} else {
			openMultiplayerMain();
		}
	}

	@Override
	protected boolean onLinkSelected(String link) {
		return false;		
	}

	private enum FlipAxis {
		VERTICAL,
		HORIZONTAL
	}
	
	/**
	 * Mirrors the image with a scale of -1 on one axis: VERTICAL swaps top and bottom, HORIZONTAL
	 * swaps left and right. Any other value, including null, returns the source unchanged; the
	 * copy is drawn with filtering on.
	 */
	public static Bitmap flipBitmap(Bitmap source, FlipAxis flipAxis) {
		Matrix matrix = new Matrix();
		
		if (flipAxis == FlipAxis.VERTICAL) {
			matrix.preScale(1.0f, -1.0f);
		} else if (flipAxis == FlipAxis.HORIZONTAL) {
			matrix.preScale(-1.0f, 1.0f);
		} else {
			return source;
		}
		
		// Creates a new bitmap based on the source bitmap and matrix
		Bitmap flippedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
		
		return flippedBitmap;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Any exception thrown during setup is logged through AnalyticsTracker and sends the user
		// back to the multiplayer main screen.
		try {
			
			super.onCreate(savedInstanceState);
			setContentView(R.layout.multiplayer_room_results);
			FontHelper.applyFontsPadded(this, getWindow().getDecorView().getRootView());
			
			// The loading layer is shown before any data arrives; hideLoading, run after a ranking
			// is shown, relies on it being visible to release the cached bitmap.
			showLoading();
			
			Bundle h = getIntent().getExtras();
			String roomId = (new ActivityIntents.ExtrasReader(h)).getMRRoomId();
			
			roomManager = RoomsManager.getInstance();
			seasonSession = roomManager.getRoomSnapshot();
			roomData = seasonSession.findRoom(roomId);
			okButton = (LoadingButton)findViewById(R.id.MRResults_OkButton);
			watchButton = (LoadingButton)findViewById(R.id.MRResults_WatchButton); 
			rankingLoading = findViewById(R.id.MR_Room_TurnRankingLoading);
			rankingParent = findViewById(R.id.MRRoomTurn_Ranking_ListViewParent);
			
			rankingAdapter = new RankingAdapter<RoomRankingItemView>(this, 0, null);
			rankingList = ((ListView)findViewById(R.id.MRRoomTurn_Ranking_ListView));
			rankingList.setClickable(false);
			rankingList.setFocusable(false);
			rankingList.setDividerHeight(0);
			rankingList.setAdapter(rankingAdapter);
			
			ImageView img = (ImageView) findViewById(R.id.MRResults_Bandeira);
			Bitmap bi = BitmapFactory.decodeResource(getResources(), R.drawable.bandeira);
			img.setImageBitmap(flipBitmap(bi, FlipAxis.HORIZONTAL));
			
			// These are the ids RoomsManager holds for the room, which clearStoredIds later
			// clears; they may lag behind the room's current season and turn.
			seasonId = roomManager.getCurrentSeasonId(roomId);
			roundId = roomManager.getCurrentTurnId(roomId);
			
			String currentSeasonId = roomData.getSeasonId();
			long seasonEndTimestamp = roomData.getSeasonEnd();
			String currentTurnId = roomData.getTurnId();
			long turnEndTimestamp = roomData.getTurnEndsAt().getTime();
			long currentTimestamp = NtpTime.currentTime().getTime();
			
			// A season ranking is shown when the held season id differs from the room's current
			// one or the season end has passed. Otherwise the same test on the turn picks a round
			// ranking. If neither holds, nothing has finished and the user returns to main.
			// Example: held turn "t1" while the room is on "t2" shows the ranking of t1.
			if (seasonId != null && (!seasonId.equals(currentSeasonId) || seasonEndTimestamp - currentTimestamp <= 0)) {
				loadSeasonRanking(seasonId);
			} else if (roundId != null && (!roundId.equals(currentTurnId) || turnEndTimestamp - currentTimestamp <= 0)) {
				loadRoundRanking(seasonId, roundId);
			} else {
				openMultiplayerMain();
			}
			
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In the last-round view OK goes back to the season ranking; in other modes it
					// refreshes the room and opens it.
					if (rankingMode == RankingMode.LAST_SEASON_ROUND) {
						loadSeasonRanking(seasonId);
					} else {						
						showLoading();
						refreshAndOpenRoom();
					}
				}
			});
			
			watchButton.setOnClickListener(new View.OnClickListener() {
				// Runs after loadGhosts. It re-enables the buttons and starts a replay of
				// lastRoundRanking in PlayActivity only when results are non-empty and
				// RoomsManager reports ghosts for the room and turn.
				RoomsCallback callback = new RoomsCallback() {
					@Override
					public void onSuccess(LapResult[] results) {
	
						enableButtons(watchButton);
						
						if (results.length > 0 && roomManager.hasGhosts(roomData, lastRoundRanking)) {
							
							Bundle h = (new ActivityIntents.ExtrasBuilder()).withGameType(GameType.MULTIPLAYER_ROOM_REPLAY)
								.withMRRoomId(roomId)
								.withMRTurnId(lastRoundRanking.getId())
								.withMRSeasonId(seasonId)
								.getBundle();
							
					    	Intent intent = new Intent();
			                intent.setClass(MRResultActivity.this, PlayActivity.class);
			                intent.putExtras(h);
			                startActivityAndFinish(intent, R.anim.hold, R.anim.hold);
		            
						} else {
							showToast("No ghosts available.");
						}
					}	
	
					@Override
					public void onFailure() {
						enableButtons(watchButton);
						showToast("Failed to dowload ghosts.");
					}
	
				};
				@Override
				public void onClick(View v) {
					// In SEASON mode the button loads the last round. In the other modes it loads
					// that round's ghosts, and does nothing while lastRoundRanking is still null.
					if (rankingMode == RankingMode.SEASON) {
						disableButtons(watchButton);
						loadLastRound(seasonId);
					} else if (lastRoundRanking != null) {
						disableButtons(watchButton);
						roomManager.loadGhosts(roomId, callback, lastRoundRanking);
					}
				}
			});
			
			// Passing null enables both buttons without changing any loading indicator.
			enableButtons(null);
			
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logError(e);
			openMultiplayerMain();
		}
		
	}

	private void openMultiplayerMain() {
		
		Bundle b =  (new ActivityIntents.ExtrasBuilder())
			.withCallingActivity(MainActivity.class)
			.withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN)
			.getBundle();
		
		Intent h = new Intent();
		h.setClass(this,MainActivity.class);
		h.putExtras(b);
		startActivityAndFinish(h, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
	}

	private void refreshAndOpenRoom() {
		
		// On success the ids for the current mode are cleared before MRRoomActivity opens for the
		// refreshed room. On error a dialog shows the server message, and its OK clears the ids
		// and returns to the main screen.
		roomData.refresh(new Room.GroupCallback() {
			
			@Override
			public void onSuccess(final Room room) {
				MRResultActivity.this.clearStoredIds();
				
				Bundle b =  (new ActivityIntents.ExtrasBuilder()).withMRRoomId(room.getGroupId()).getBundle();
				
				Intent h = new Intent();
				h.setClass(MRResultActivity.this,MRRoomActivity.class);
				h.putExtras(b);
				startActivityNoAnim(h, R.anim.hold, R.anim.hold);
				overridePendingTransition(R.anim.hold, R.anim.hold);
				finish();
			}
			
			@Override
			public void onError(int code, final String message) {
				
				MRResultActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						MRResultActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String msg = message;
								
								new GenericDialog(MRResultActivity.this,msg,"OK",new ActionListener() {
									public void onAction() {
										clearStoredIds();
										openMultiplayerMain();
									}
								}).show();
							}
							
						});
						
					}

				});
				
			}
			
		});
		
	}

	private void clearStoredIds() {
		// SEASON mode clears all room ids through clearRoomIds; the other modes clear only the
		// turn id, keeping the season id.
		if (rankingMode == RankingMode.SEASON) {				
			roomManager.clearRoomIds(roomData.getGroupId());
		} else {
			roomManager.clearTurnId(roomData.getGroupId());				
		}
	}

	private void loadSeasonRanking(String seasonId) {
		// The mode is set before the asynchronous load, so the buttons and back key act in SEASON
		// mode while the request is pending.
		rankingMode = RankingMode.SEASON;
		roomManager.loadSeason(roomData.getGroupId(), seasonId, new SeasonCallback() {
			@Override
			public void onSuccess(Season season) {
				
				// A season without ranked points has nothing to show, so the user goes straight to
				// the refreshed room.
				if (season.hasRankedPoints()) {					
					List<RankingEntry> ranking = season.getRanking();
					lastRoundRanking = season.getLastTurn();
					showSeasonRanking(ranking, season);
				} else {
					refreshAndOpenRoom();
				}
			}
			
			@Override
			public void onFailure() {
				showToast("Failed to download the season ranking");
				openMultiplayerMain();
			}
		});
	}
	
	private void loadLastRound(String seasonId) {
		// rankingMode stays SEASON unless the turn has a best time. With no best time only a toast
		// is shown, and the season ranking stays on screen.
		roomManager.loadCurrentTurn(roomData.getGroupId(), seasonId, new TurnCallback() {
			
			@Override
			public void onSuccess(Turn turn) {
				enableButtons(watchButton);
			
				if (turn.hasBestTime()) {
					rankingMode = RankingMode.LAST_SEASON_ROUND;
					lastRoundRanking = turn;
					showRoundRanking(turn.getResults(), turn);
				} else {
					showToast("No one ran in the last round");
				}
			}
			
			@Override
			public void onFailure() {
				enableButtons(watchButton);
				showToast(" Failed to download the last turn ");
			}
		});
		
	}
	
	private void loadRoundRanking(String seasonId, String turnId) {
		rankingMode = RankingMode.ROUND;
		roomManager.loadTurn(roomData.getGroupId(), seasonId, turnId, new TurnCallback() {
			@Override
			public void onSuccess(Turn turn) {
				// A round in which nobody set a time has no ranking, so the room is refreshed and
				// opened instead.
				if (turn.hasBestTime()) {				
					lastRoundRanking = turn;
					showRoundRanking(turn.getResults(), turn);
				} else {
					refreshAndOpenRoom();
				}
			}
			
			@Override
			public void onFailure() {
				showToast("Failed to download the round ranking");
				openMultiplayerMain();
			}
		});
	}
	
	private void showToast(final String msg) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(MRResultActivity.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Ranks are list positions plus one, so the order of Season.getRanking() is shown as it comes.
	 * Time is passed as -1, and the first entry is flagged in the argument that the round list
	 * leaves false.
	 */
	private void showSeasonRanking(List<RankingEntry> ranking, Season season) {
		List<RankingItem> items = new ArrayList<RankingItem>();
		for (int i=0; i < ranking.size(); i++) {
			RankingEntry item = ranking.get(i);
			final String profileName = item.getPlayer().getName();
			final String profileId = item.getPlayer().getId();
			boolean isMe = (seasonSession.getId().equals(profileId));
			RankingItem rItem = new RankingItem(profileName, profileId, i + 1, item.getPoints(), -1, isMe, i == 0, false, item.getDelta());
			items.add(rItem);
		}
	
		populateRankingList(items, true,season.getSeasonCount());
	}

	private void showRoundRanking(List<TurnResult> result, Turn turn) {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				View levelContainner = findViewById(R.id.MRResults_LevelContainner);
				TextView levelText = (TextView)findViewById(R.id.MRResults_LevelName);
				
				// The track string holds world and level numbers separated by "_"; for example
				// "3_12" shows world 3's name followed by " - 12".
				String[] levelFull = turn.getTrack().split("_");
				int worldId = Integer.parseInt(levelFull[0]);
				int levelId = Integer.parseInt(levelFull[1]);
				
				levelText.setText(WorldRegistry.getWorldName(MRResultActivity.this, worldId) + " - " +   Integer.toString(levelId)+" ");
				
				levelContainner.setVisibility(View.VISIBLE);
				
			}
		});
		
		List<RankingItem> items = new ArrayList<RankingItem>();
		for (int i=0; i < result.size(); i++) {
			TurnResult item = result.get(i);
			float timeBestLap = item.getBestTime();
			final String profileName = item.getPlayer().getName();
			final String profileId = item.getPlayer().getId();
			boolean isMe = (seasonSession.getId().equals(profileId));
			// Round rows carry the best lap time, flag the first entry in the other position, and
			// pass a delta of 0.
			RankingItem rItem = new RankingItem(profileName, profileId, i + 1, item.getPoints(), timeBestLap, isMe, false, i == 0, 0);
			items.add(rItem);
		}
		
		populateRankingList(items, false,turn.getTurnCount());
	}

	private void populateRankingList(final List<RankingItem> items,final boolean isSeasonRank,final int gameNumber) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				rankingParent.setVisibility(View.VISIBLE);
				rankingLoading.setVisibility(View.GONE);
				
				// The adapter is emptied and detached, given the row template for the mode,
				// refilled, and then attached again before the top panel is updated.
				rankingAdapter.clear();
				rankingList.setAdapter(null);

				if (isSeasonRank) {
					rankingAdapter.setItemTemplate(new SeasonRankingItemView(MRResultActivity.this));
				} else {
					rankingAdapter.setItemTemplate(new RoomRankingItemView(MRResultActivity.this));
				}
				
				for (int i=0; i<items.size(); i++) {
					RankingItem item = items.get(i);
					rankingAdapter.add(item);
				}
				
				rankingList.setAdapter(rankingAdapter);
				rankingAdapter.notifyDataSetChanged();
				
				showTopResults(items,isSeasonRank,gameNumber);
				
				hideLoading();
			}
		});
	}
		

	/**
	 * An empty list returns early and leaves the top panel untouched. If no row matches the user's
	 * id, the position stays 20, the score stays 0 and the time stays -1. In season mode a 0 score
	 * still fills the player line, while in round mode a time of -1 leaves it empty and hides the
	 * player panel.
	 */
	private void showTopResults(List<RankingItem> items,boolean isSeasonRank,int gameNumber) {
		
		if (items.size() == 0) return;
		
		View levelContainner = findViewById(R.id.MRResults_LevelContainner);
		
		TextView watchButtonText = (TextView)findViewById(R.id.MRResults_WatchButton_Text);
		
		ImageView winnerPicture = (ImageView)findViewById(R.id.MRResults_WinnerPicture);
		TextView winnerUsername = (TextView)findViewById(R.id.MRResults_WinnerName);
		TextView winnerPoints = (TextView)findViewById(R.id.MRResults_WinnerPoints);
		ImageView winnerTrophy = (ImageView)findViewById(R.id.MRResults_WinnerTropy);
		
		View playerContainner = findViewById(R.id.MRResults_PlayerContainner);
		TextView playerUsername  = (TextView)findViewById(R.id.MRResults_PlayerPosition);
		TextView playerTime = (TextView)findViewById(R.id.MRResults_PlayerTime);
		
		TextView resultsTitle = (TextView)findViewById(R.id.MRResults_Title);
		TextView resultsLabel = (TextView)findViewById(R.id.MRResults_Subtitle);
		
		RankingItem first = items.get(0);
		String username = first.name;
		String profileId = first.id;
		
		int playerPosition = 20;
		int bestSeasonScore = 0;
		float bestTime = -1;
		
		for (RankingItem r : items) {
			if (r.id.equals(seasonSession.getId()) ) {
				playerPosition = r.rank;
				bestSeasonScore = r.points;
				bestTime = r.time;
				break;
			}
		}
		
		String playerTimer = "";
		
		String totalPoint = "";
		String pointFormat = "";
		String resultTitle = "";
		int trophy = R.drawable.trophy_1;
		
		if (isSeasonRank) {
			findViewById(R.id.MRResults_SeasonRankTopContainner).setVisibility(View.VISIBLE);
			findViewById(R.id.MRResults_TurnTopRankContainner).setVisibility(View.GONE);

			if (bestSeasonScore >= 0) {
				playerTimer = Integer.toString(bestSeasonScore);
			}
			totalPoint = Integer.toString(first.points);
			levelContainner.setVisibility(View.GONE);
			
			resultTitle = "Season Results";
			pointFormat = "Season %d Ranking";
			trophy = R.drawable.trophy_1;
		} else {
			findViewById(R.id.MRResults_TurnTopRankContainner).setVisibility(View.VISIBLE);
			findViewById(R.id.MRResults_SeasonRankTopContainner).setVisibility(View.GONE);
			
			if (bestTime>0) {
				playerTimer = String.format("%.2f ",bestTime);
			}
			totalPoint = String.format("%.2f ",first.time);
			levelContainner.setVisibility(View.VISIBLE);
			
			pointFormat = "Round %d Ranking";
			trophy = R.drawable.badge_1;
			resultTitle = "Round Results";
		}
		
		loadWinnerPicture(profileId, winnerPicture);
		winnerUsername.setText(username);
		winnerTrophy.setImageResource(trophy);
		
		winnerPoints.setText(totalPoint);
		
		playerUsername.setText(formatRank(playerPosition));
		playerTime.setText(playerTimer);
		
		resultsTitle.setText(resultTitle);
		// The format takes the season or turn count; for example a count of 4 in season mode gives
		// "Season 4 Ranking".
		String resultPointFormat = String.format(pointFormat, gameNumber);
		resultsLabel.setText(resultPointFormat);
		
		boolean isWinner = profileId.equals(seasonSession.getId());
		// The player panel is hidden when the user is the winner already shown above, or when
		// there is no score or time to show.
		if (isWinner || playerTimer.isEmpty()) {
			playerContainner.setVisibility(View.GONE);
		} else {
			playerContainner.setVisibility(View.VISIBLE);
		}
		
		if (rankingMode == RankingMode.SEASON) {
			watchButtonText.setText("LAST ROUND ");
		} else {
			watchButtonText.setText("WATCH ");
		}
	
	}
	
	/**
	 * Endings for 11 to 13 (mod 100) are "th"; all others follow the last digit. For example 1
	 * gives "1st", 22 gives "22nd", 112 gives "112th" and 103 gives "103rd".
	 */
	private String formatRank(int rank) {
		String end = "th";
		String[] sufixes = {"th","st","nd","rd","th","th","th","th","th","th"};
		switch (rank%100) {
			case 11:
			case 12:
			case 13:
			end="th";
			break;
			default:
			end = sufixes[rank%10];
		}
		return String.format("%d%s", rank,end);
	}

	private void loadWinnerPicture(String profileId, final ImageView imageView) {
		
		final FacebookManager fb = FacebookManager.getInstance();
		
		// Non-Facebook and bot ids get no picture, so the ImageView keeps whatever it shows.
		if (ChatConfig.isNonFacebookId(profileId) || BotManager.isBotId(profileId)) {
			return;
		}
		
		// A cached user with a picture is used at once. Otherwise the profile is requested, and
		// the result is set through imageView.post on the view's thread, only if a user comes
		// back.
		FacebookUser user = fb.getUser(profileId, true);
		if (user != null && user.getPicture() != null) {
			imageView.setImageBitmap(user.getPicture());
		} else {
	        fb.requestProfile(profileId, true, new ProfileCallback() {
				@Override
				public void onProfile(final FacebookUser user, boolean success) {
					imageView.post(new Runnable() {
						
						@Override
						public void run() {
							if (user != null) {								
								imageView.setImageBitmap(user.getPicture());
							}
						}
					});
				}
			}, this);
		}
		
	}

	private void showLoading() {
		View loadingLayer = findViewById(R.id.MRResults_Loading);
		loadingLayer.setBackgroundDrawable(
				BitmapCache.getInstance().acquire(BackgroundId.LOADING));
		loadingLayer.setVisibility(View.VISIBLE);
	}
	
	private void hideLoading() {
		View loadingLayer = findViewById(R.id.MRResults_Loading);
		// Every ranking shown calls this, but only a shown layer holds the bitmap of showLoading.
		if (loadingLayer.getVisibility() != View.VISIBLE) {
			return;
		}
		loadingLayer.setVisibility(View.GONE);
		// Clears the background and releases the LOADING bitmap taken from BitmapCache in
		// showLoading.
		loadingLayer.setBackgroundResource(0); 
		recycleViewTree(loadingLayer);
		
		BitmapCache.getInstance().release(BackgroundId.LOADING);
	}
	
	/**
	 * Both buttons are disabled, but only the one passed in shows its loading state. This runs
	 * directly from click handlers, while enableButtons posts to the UI thread because callbacks
	 * call it.
	 */
	private void disableButtons(LoadingButton button) {
		if (button != null) {
			button.setLoading(true);			
		}
		for (LoadingButton b : new LoadingButton[]{ okButton, watchButton }) {
			b.setEnabled(false);
		}
	}
	
	private void enableButtons(final LoadingButton button) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (button != null) {
					button.setLoading(false);			
				}
				
				for (LoadingButton b : new LoadingButton[]{ okButton, watchButton }) {
					b.setEnabled(true);
				}
			}
		});
	}
	
}
