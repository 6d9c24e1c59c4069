/*
 * Runs the multiplayer lobby screen as a fragment that mirrors the manager's matches and the room
 * group's rooms in two local lists. onCreateView finds the views and wires the buttons, then each
 * onResume registers the fragment as the manager's lobby, shows the cached games at once and, when
 * signed in, reloads games and rooms on a worker thread and opens any pending new-game deep link.
 * Manager callbacks and room loads arrive on other threads; they post to the UI thread, replace
 * the local lists and call rebuildList, which recreates every row from scratch. Taps on rows, on
 * the new-game dialog's buttons and on links all end in startMultiplayerRace, playAgainst or
 * another screen.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.dialogs.NewMultiplayerGameDialog;
import com.dorrevo.bikerace.multiplayer.BikeSelectorController;
import com.dorrevo.bikerace.multiplayer.GameListItem;
import com.dorrevo.bikerace.multiplayer.LobbyItem;
import com.dorrevo.bikerace.multiplayer.LobbyItemComparator;
import com.dorrevo.bikerace.multiplayer.LobbyItemTimeComparator;
import com.dorrevo.bikerace.multiplayer.LobbyView;
import com.dorrevo.bikerace.multiplayer.Match;
import com.dorrevo.bikerace.multiplayer.MatchQueue;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.MultiplayerToggleSegmentControl;
import com.dorrevo.bikerace.multiplayer.RoomListItem;
import com.dorrevo.bikerace.multiplayer.bots.BotManager;
import com.dorrevo.bikerace.multiplayer.rooms.RoomGroup;
import com.dorrevo.bikerace.multiplayer.rooms.Room;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRNewGroupActivity;
import com.dorrevo.bikerace.multiplayer.rooms.views.MRRoomActivity;
import com.dorrevo.bikerace.multiplayer.rooms.views.RoomItemView;
import com.dorrevo.bikerace.push.PushType;
import com.dorrevo.bikerace.push.legacy.PushSender;
import com.dorrevo.bikerace.views.MultiplayerFriendItemView;
import com.dorrevo.bikerace.views.MultiplayerGameItemView;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.callbacks.FacebookManager;
import com.dorrevo.callbacks.ProfileCallback;
import com.dorrevo.facebook.FacebookUser;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The multiplayer lobby. It lists the player's friend matches (play on the player's turn or to
 * watch the friend's run of the last turn, poke a friend who is late, else waiting) and rooms, sorted by time or by score with the segment
 * control, and offers a new game (friends, random, find by link, invite, new group). Without a
 * Facebook sign-in only the sign-in button shows. The games come from MultiplayerManager, which
 * reports them through LobbyView on any thread; every view change is posted to the UI thread.
 * A "bikerace://newgame?id=<player>" link (deep link or one entered in the find dialog) starts a
 * match with that player.
 */
public class MultiplayerMainFragment extends FacebookMultiplayerFragment implements LobbyView {

	/**
	 * Host that openLink and newGamePlayerId require; it is matched without regard to case.
	 */
	private static final String NEW_GAME_HOST = "newgame";
	private static final String NEW_GAME_PLAYER_PARAM = "id";

	/**
	 * Singleton manager fetched in onCreateView; the other methods use it without a null check,
	 * inside their own try blocks.
	 */
	private MultiplayerManager manager;
	private LinearLayout listContainer;
	private TextView emptyText;
	private View loadingView;
	private View listDisabler;
	private View loginButton;
	private View newGameButton;
	private MultiplayerToggleSegmentControl sortControl;
	private BikeSelectorController bikeSelector;

	/** True while the friend list shows instead of the games. */
	private boolean showingFriends = false;
	/**
	 * Local copies of the manager's matches and the loaded rooms; the shown code only changes them
	 * on the UI thread, and rebuildList reads both to build the rows.
	 */
	private final List<Match> games = new ArrayList<Match>();
	private final List<Room> rooms = new ArrayList<Room>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated layout is stored in the inherited rootView field before the superclass
		// call, and that same field is what this method returns.
		rootView = inflater.inflate(R.layout.mp_lobby, container, false);
		super.onCreateView(inflater, container, savedInstanceState);

		try {
			// A failure from here on is logged and the partly set-up view is still returned, so
			// later fields can stay null; that is why onResume checks bikeSelector before use.
			manager = MultiplayerManager.getInstance();
			manager.setCurrentActivity(baseFacebookActivity);
			// BaseFacebookFragment hands this field to the manager when its sign-in dialog is used.
			lobby = this;

			listContainer = (LinearLayout) rootView.findViewById(R.id.MultiplayerMain_List);
			emptyText = (TextView) rootView.findViewById(R.id.MultiplayerMain_Empty);
			loadingView = rootView.findViewById(R.id.MultiplayerMain_Loading);
			listDisabler = rootView.findViewById(R.id.MultiplayerMain_ListDisabler);
			loginButton = rootView.findViewById(R.id.MultiplayerMain_ButtonLogin);
			newGameButton = rootView.findViewById(R.id.MultiplayerMain_ButtonNewGame);

			rootView.findViewById(R.id.MultiplayerMain_ButtonBack).setOnClickListener(backListener);
			rootView.findViewById(R.id.MultiplayerMain_ButtonRanking).setOnClickListener(rankingListener);
			loginButton.setOnClickListener(loginListener);
			newGameButton.setOnClickListener(newGameListener);

			// The left segment sorts by time and the right one by score; sortedItems reads the
			// selection each time the list is rebuilt.
			sortControl = (MultiplayerToggleSegmentControl) rootView.findViewById(R.id.MultiplayerMain_Sort);
			((TextView) sortControl.findViewById(R.id.Multiplayer_Segment_Button_Left)).setText(R.string.MultiplayerMain_SortRecent);
			((TextView) sortControl.findViewById(R.id.Multiplayer_Segment_Button_Right)).setText(R.string.MultiplayerMain_SortScore);
			sortControl.setListener(new MultiplayerToggleSegmentControl.SelectionListener() {
				@Override
				public void onSelected(MultiplayerToggleSegmentControl.SortingType selectedOption) {
					// Picking a sort order also leaves the friend list, so the games show in the
					// new order.
					showingFriends = false;
					rebuildList();
				}
			});

			HorizontalScrollView bikes = (HorizontalScrollView) rootView.findViewById(R.id.MultiplayerMain_Bikes);
			// Built on the HorizontalScrollView holding the bike choices; bikeListener later
			// scrolls it to an opponent's bike.
			bikeSelector = new BikeSelectorController(bikes, baseFacebookActivity);
			// Locked bikes are only reported here: the lock dialog says how to get them.
			bikeSelector.setSelectionListener(new BikeSelectorController.SelectionListener() {
				@Override
				public void onBikeSelected(Bike.BikeType bike) {
					if (baseFacebookActivity != null) {
						baseFacebookActivity.showBikeLocked(bike);
					}
				}
			});

			baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.MultiplayerMain_Root));
		} catch (Exception e) {
			// An Exception is only logged, so the screen still appears with whatever was wired
			// before the failure.
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreateView", e);
		} catch (Error e) {
			// An Error is logged and then rethrown, so it is not swallowed like an Exception.
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreateView", e);
			throw e;
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Registered again on every resume; onDestroy removes this listener from the manager.
			manager.setLobby(this);
			if (bikeSelector != null) {
				bikeSelector.refreshBikeList();
			}
			if (baseFacebookActivity != null && baseFacebookActivity.hasWindowFocus()) {
				((BikeRaceApplication) baseFacebookActivity.getApplication()).getMusicManager().resumeMusic();
			}
			// Sign-in state sets which buttons show before the list is drawn, so a signed-out
			// player sees only the sign-in button.
			updateSignInState();
			// The cached games are shown at once; the background load that follows replaces them
			// when the manager reports fresh data through showGames.
			games.clear();
			games.addAll(manager.getGames());
			rebuildList();
			if (manager.isLoggedIn()) {
				// The reload and the deep link only run once signed in, since both need the
				// player's identity.
				loadInBackground();
				// Runs after the reload has started, not after it ends; playAgainst uses the
				// manager's startMatch, not the reloaded list.
				openPendingDeepLink();
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", e);
		}
	}

	@Override
	public void onDestroy() {
		if (manager != null) {
			// Stops manager callbacks from reaching this fragment after it is gone.
			manager.removeListener(this);
		}
		super.onDestroy();
	}

	// ---- sign-in

	@Override
	protected boolean shouldRefreshSession() {
		// The manager then loads the games right after the sign-in.
		return true;
	}

	@Override
	public void onSessionLoaded(FacebookUser user) {
		// The session callback may come on another thread, so the view changes are posted to the
		// UI thread.
		runOnUi(new Runnable() {
			@Override
			public void run() {
				updateSignInState();
				if (manager.isLoggedIn()) {
					loadInBackground();
				}
			}
		});
	}

	private void updateSignInState() {
		// The sign-in button and the new-game and sort controls are shown as exact opposites: one
		// group is visible, the other gone.
		boolean loggedIn = manager.isLoggedIn();
		loginButton.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
		newGameButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
		sortControl.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
	}

	/** Reloads the games and the rooms off the UI thread (both go to storage or a server). */
	private void loadInBackground() {
		// Each call starts its own thread, so two quick resumes can run two loads at once; each
		// load ends in a posted rebuild.
		new Thread() {
			@Override
			public void run() {
				try {
					manager.refreshGames();
				} catch (Exception e) {
					AnalyticsTracker.getInstance().logErrorWithMessage(MultiplayerMainFragment.class.getName(), "refreshGames", e);
				}
				// Runs even when refreshGames threw, since that failure is caught and logged
				// above.
				loadRooms();
			}
		}.start();
	}

	private void loadRooms() {
		try {
			// With no room group yet, nothing loads and the rooms list keeps its last contents.
			RoomGroup group = RoomsManager.getInstance().getRoomSnapshot();
			if (group == null) {
				return;
			}
			group.refreshRooms(new RoomGroup.RoomsCallback() {
				@Override
				public void onRoomsLoaded(final List<Room> loaded) {
					runOnUi(new Runnable() {
						@Override
						public void run() {
							// The list is replaced, not merged, and a null result leaves it empty.
							rooms.clear();
							if (loaded != null) {
								rooms.addAll(loaded);
							}
							rebuildList();
						}
					});
				}

				@Override
				public void onFailure() {
					// The rooms stay as last shown.
				}
			});
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "loadRooms", e);
		}
	}

	// ---- LobbyView (any thread)

	@Override
	public void setEmptyVisible(final boolean visible) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// While the friend list shows, the empty text belongs to buildFriendRows and is
				// left alone.
				if (!showingFriends) {
					emptyText.setText(R.string.MultiplayerMain_Empty);
					// The manager's empty report only shows the text when there are also no rooms
					// and the player is signed in, since rooms alone fill the list.
					emptyText.setVisibility(visible && rooms.isEmpty() && manager.isLoggedIn() ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	@Override
	public void showGames(final List<Match> shown, int cachedDataSize, int totalSize, boolean showPartial, boolean fromServer) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// The shown matches replace the local list; the size and source arguments are not
				// used here.
				games.clear();
				if (shown != null) {
					games.addAll(shown);
				}
				updateSignInState();
				if (!showingFriends) {
					rebuildList();
				}
			}
		});
	}

	@Override
	public void setRefreshing(boolean visible) {
		// A refresh shows the spinner without blocking the list.
		setLoading(visible, false);
	}

	@Override
	public void setLoading(final boolean visible, final boolean showListDisabler) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
				// The blocking overlay needs both flags: it hides whenever the spinner hides.
				listDisabler.setVisibility(visible && showListDisabler ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void showMessage(final String message) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				if (baseFacebookActivity != null && message != null) {
					Toast.makeText(baseFacebookActivity.getApplicationContext(), message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void runOnUi(Runnable r) {
		BaseFacebookActivity activity = baseFacebookActivity;
		// With no activity or no view, the task is dropped, not queued, so callbacks that arrive
		// after the fragment is detached change nothing.
		if (activity != null && rootView != null) {
			activity.runOnUiThread(r);
		}
	}

	// ---- the list

	/** Games and rooms, pinned (the player's turn, active rooms) first, then by the chosen order. */
	List<LobbyItem> sortedItems() {
		List<LobbyItem> items = new ArrayList<LobbyItem>();
		for (Match match : games) {
			items.add(new GameListItem(match));
		}
		for (Room room : rooms) {
			items.add(new RoomListItem(room));
		}
		// With no sort control, time order is the default.
		boolean byTime = sortControl == null
				|| sortControl.getSelectedSortingType() == MultiplayerToggleSegmentControl.SortingType.LEFT_OPTION;
		if (byTime) {
			Collections.sort(items, new LobbyItemTimeComparator());
		} else {
			Collections.sort(items, new LobbyItemComparator());
		}
		return items;
	}

	private void rebuildList() {
		if (listContainer == null || baseFacebookActivity == null) {
			return;
		}
		// All rows are removed first, so each rebuild shows the current lists without duplicates.
		listContainer.removeAllViews();
		if (showingFriends) {
			buildFriendRows();
			return;
		}
		List<LobbyItem> items = sortedItems();
		// Items of any other type make no row.
		for (int i = 0; i < items.size(); i++) {
			LobbyItem item = items.get(i);
			if (item.getItemType() == LobbyItem.ItemType.GAME) {
				MultiplayerGameItemView row = new MultiplayerGameItemView(baseFacebookActivity, playListener, pokeListener, deleteListener, bikeListener);
				// The card position counts games and rooms together, so a game below a room is not
				// marked as TOP.
				row.bind((Match) item.getPayload(), cardPosition(i, items.size()), manager);
				listContainer.addView(row);
			} else if (item.getItemType() == LobbyItem.ItemType.ROOM) {
				RoomItemView row = new RoomItemView(baseFacebookActivity, roomListener, roomLeaveListener);
				row.setRoom((Room) item.getPayload());
				listContainer.addView(row);
			}
		}
		emptyText.setText(R.string.MultiplayerMain_Empty);
		// Shown only when the merged list of games and rooms is empty and the player is signed in.
		emptyText.setVisibility(items.isEmpty() && manager.isLoggedIn() ? View.VISIBLE : View.GONE);
	}

	private void buildFriendRows() {
		Map<String, String> friends = manager.getFriends();
		// Sorted as strings, so an id such as "10" comes before "9".
		List<String> ids = new ArrayList<String>(friends.keySet());
		Collections.sort(ids);
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.get(i);
			MultiplayerFriendItemView row = new MultiplayerFriendItemView(baseFacebookActivity, friendPlayListener, friendInviteListener);
			// The id goes in both as the item id and as the friend id, which is why
			// friendPlayListener can read either one.
			row.bind(id, friends.get(id), id, true, friendPosition(i, ids.size()));
			listContainer.addView(row);
		}
		emptyText.setText(R.string.MultiplayerMain_NoFriends);
		emptyText.setVisibility(ids.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Gives each card its rounded corners by place; with 3 cards, indexes 0, 1 and 2 give TOP,
	 * MIDDLE and BOTTOM, and a single card is SINGLE.
	 */
	static MultiplayerGameItemView.CardPosition cardPosition(int index, int count) {
		if (count == 1) {
			return MultiplayerGameItemView.CardPosition.SINGLE;
		} else if (index == 0) {
			return MultiplayerGameItemView.CardPosition.TOP;
		} else if (index == count - 1) {
			return MultiplayerGameItemView.CardPosition.BOTTOM;
		}
		return MultiplayerGameItemView.CardPosition.MIDDLE;
	}

	private static MultiplayerFriendItemView.ItemPosition friendPosition(int index, int count) {
		// Maps by constant name, so both enums must share the names SINGLE, TOP, MIDDLE and BOTTOM
		// or valueOf throws.
		return MultiplayerFriendItemView.ItemPosition.valueOf(cardPosition(index, count).name());
	}

	// ---- rows (the game row calls play, poke and delete on a worker thread)

	private final MultiplayerGameItemView.OnItemActionListener playListener = new MultiplayerGameItemView.OnItemActionListener() {
		@Override
		public void onAction(MultiplayerGameItemView view) {
			Match match = view.getMultiplayerDataReference() != null ? view.getMultiplayerDataReference().get() : null;
			// A match can be raced on the player's turn or in SHOW_RESULT, and only when valid; a
			// bot match is counted as a random match in analytics, any other as a friend match.
			if (match != null && (match.isPlayerTurn() || match.getState() == Match.MatchState.SHOW_RESULT) && match.isValid()) {
				startMultiplayerRace(match, BotManager.isBotMatch(match)
						? AnalyticsTracker.MatchType.RANDOM : AnalyticsTracker.MatchType.FRIEND);
			}
		}
	};

	private final MultiplayerGameItemView.OnItemActionListener pokeListener = new MultiplayerGameItemView.OnItemActionListener() {
		@Override
		public void onAction(final MultiplayerGameItemView view) {
			final Match match = view.getMultiplayerDataReference() != null ? view.getMultiplayerDataReference().get() : null;
			// canPoke decides whether this opponent can be poked now; otherwise the tap does
			// nothing.
			if (match == null || baseFacebookActivity == null || !manager.canPoke(baseFacebookActivity, match)) {
				return;
			}
			try {
				String text = getString(R.string.MultiplayerMain_PokeMessage, manager.getPlayerName());
				// The push goes through the manager's queue client; if it throws, the poke is not
				// recorded and nothing changes on screen.
				PushSender.send(text, match.getOpponentId(), match.getOpponentName(), PushType.POKE,
						manager.getAwsClientManager().sqs());
				// Recorded only after the send returned, so a failed send leaves the match
				// pokeable.
				manager.onPokeSent(match);
				runOnUi(new Runnable() {
					@Override
					public void run() {
						// The row change is posted because this listener runs on a worker thread.
						view.showWaitingStatus();
						showMessage(getString(R.string.MultiplayerMain_PokeSent, match.getOpponentName()));
					}
				});
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "poke", e);
			}
		}
	};

	/** Null: matches can't be deleted yet (no such call on MultiplayerManager), so the button does nothing. */
	private final MultiplayerGameItemView.OnItemActionListener deleteListener = null;

	/** The bike shown on a row is the opponent's; tapping it scrolls the selector to it. */
	private final MultiplayerGameItemView.OnItemActionListener bikeListener = new MultiplayerGameItemView.OnItemActionListener() {
		@Override
		public void onAction(MultiplayerGameItemView view) {
			Match match = view.getMultiplayerDataReference() != null ? view.getMultiplayerDataReference().get() : null;
			// A match with no bike or a missing selector is ignored.
			if (match != null && match.getBikeType() != null && bikeSelector != null) {
				// selectBike returns false for a bike it cannot select, and then the lock dialog
				// shows instead.
				if (!bikeSelector.selectBike(match.getBikeType()) && baseFacebookActivity != null) {
					baseFacebookActivity.showBikeLocked(match.getBikeType());
				}
			}
		}
	};

	private final RoomItemView.OnButtonClickListener roomListener = new RoomItemView.OnButtonClickListener() {
		@Override
		public void onClick(Room room) {
			if (room == null || baseFacebookActivity == null) {
				return;
			}
			Intent intent = new Intent();
			intent.setClass(baseFacebookActivity, MRRoomActivity.class);
			// The room screen gets the room's group id and a flag to reload its landing data; this
			// activity then finishes.
			intent.putExtras(new ActivityIntents.ExtrasBuilder().withMRRoomId(room.getGroupId()).withMRForceUpdateLandingInfo(true).getBundle());
			baseFacebookActivity.startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
		}
	};

	private final RoomItemView.OnDeleteListener roomLeaveListener = new RoomItemView.OnDeleteListener() {
		@Override
		public void onDelete(final Room room) {
			if (room == null) {
				return;
			}
			try {
				// An exception here, including one from getRoomSnapshot, is only logged and the
				// room stays listed.
				RoomsManager.getInstance().getRoomSnapshot().leaveRoom(room, new RoomGroup.LeaveCallback() {
					@Override
					public void onSuccess() {
						runOnUi(new Runnable() {
							@Override
							public void run() {
								// The room is removed locally only after the leave succeeded, then
								// the list is rebuilt.
								rooms.remove(room);
								rebuildList();
							}
						});
					}

					@Override
					public void onFailure() {
						// showMessage posts the toast itself, so this callback can come on any
						// thread.
						showMessage(getString(R.string.MultiplayerMain_LeaveFailed));
					}
				});
			} catch (Exception e) {
				AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "leaveRoom", e);
			}
		}
	};

	private final MultiplayerFriendItemView.FriendActionListener friendPlayListener = new MultiplayerFriendItemView.FriendActionListener() {
		@Override
		public void onFriendAction(String friendId, MultiplayerFriendItemView itemView) {
			// The view passes its item id first; here the item id is the friend's id.
			playAgainst(itemView.getFriendId(), manager.getFriends().get(itemView.getFriendId()), AnalyticsTracker.MatchType.FRIEND);
		}
	};

	private final MultiplayerFriendItemView.FriendActionListener friendInviteListener = new MultiplayerFriendItemView.FriendActionListener() {
		@Override
		public void onFriendAction(String friendId, MultiplayerFriendItemView itemView) {
			inviteFriends();
		}
	};

	/**
	 * Opens (or starts) the match against this player. On the player's turn it is raced at once;
	 * otherwise the lobby shows it. Runs storage calls, so not on the UI thread.
	 */
	private void playAgainst(String opponentId, String opponentName, AnalyticsTracker.MatchType matchType) {
		try {
			Match match = manager.startMatch(opponentId, opponentName);
			// Only a valid match on the player's turn is raced; any other outcome goes back to the
			// games list, where the match now appears.
			if (match.isPlayerTurn() && match.isValid()) {
				startMultiplayerRace(match, matchType);
			} else {
				runOnUi(new Runnable() {
					@Override
					public void run() {
						showingFriends = false;
						rebuildList();
					}
				});
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "playAgainst", e);
		}
	}

	private void inviteFriends() {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				// Posted because callers, such as friend rows, may run off the UI thread.
				baseFacebookActivity.inviteFriends();
			}
		});
	}

	// ---- buttons and the new game dialog

	private final View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (baseFacebookActivity == null) {
				return;
			}
			// From the friend list, back returns to the games; only from the games does it leave
			// to the main menu.
			if (showingFriends) {
				showingFriends = false;
				rebuildList();
			} else {
				baseFacebookActivity.showFragment(R.id.MainMenu_Root, new MainMenuFragment());
			}
		}
	};

	private final View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			baseFacebookActivity.showDialogById(BaseActivity.DialogId.NEED_FB_LOGIN.ordinal());
		}
	};

	private final View.OnClickListener newGameListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Signing in is asked again if the session was lost since the button was shown.
			if (manager.isLoggedIn()) {
				baseFacebookActivity.showDialogById(BaseActivity.DialogId.NEW_MULTIPLAYER_GAME.ordinal());
			} else {
				baseFacebookActivity.showDialogById(BaseActivity.DialogId.NEED_FB_LOGIN.ordinal());
			}
		}
	};

	private final View.OnClickListener rankingListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(baseFacebookActivity, MultiplayerRankingActivity.class);
			baseFacebookActivity.startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
		}
	};

	private final View.OnClickListener friendsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showingFriends = true;
			rebuildList();
		}
	};

	private final View.OnClickListener randomListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The player's stars, skill points and VIP flag are read here on the UI thread and
			// passed to the worker thread as final values.
			final int stars = GameProgress.getInstance().getTotalStars();
			final int wins = manager.getSkillPoints();
			final boolean vip = VipManager.getInstance().isSubscriber();
			// The search talks to the queue service, so it runs off the UI thread.
			new Thread() {
				@Override
				public void run() {
					findRandomMatch(stars, wins, vip);
				}
			}.start();
		}
	};

	private void findRandomMatch(int stars, int wins, boolean vip) {
		manager.findRandomMatch(stars, wins, vip, new MatchQueue.MatchCallback() {
			@Override
			public void onMatched(String opponentId, String name) {
				// The manager has started the match; race it.
				for (Match match : manager.getGames()) {
					if (opponentId != null && opponentId.equals(match.getOpponentId())) {
						// A found match that is not the player's turn, or not valid, is left alone
						// and the search ends.
						if (match.isPlayerTurn() && match.isValid()) {
							startMultiplayerRace(match, AnalyticsTracker.MatchType.RANDOM);
						}
						return;
					}
				}
			}

			@Override
			public void onNoOpponent() {
				// These callbacks may come off the UI thread, so the dialog is posted.
				showDialogOnUi(BaseActivity.DialogId.RANDOM_COULD_NOT_START);
			}

			@Override
			public void onLimitExceeded() {
				showDialogOnUi(BaseActivity.DialogId.RANDOM_UNAVAILABLE);
			}
		});
	}

	private final View.OnClickListener findListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			baseFacebookActivity.showDialogById(BaseActivity.DialogId.FIND.ordinal());
		}
	};

	private final View.OnClickListener inviteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			baseFacebookActivity.inviteFriends();
		}
	};

	private final View.OnClickListener newGroupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(baseFacebookActivity, MRNewGroupActivity.class);
			baseFacebookActivity.startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
		}
	};

	private void showDialogOnUi(final BaseActivity.DialogId id) {
		runOnUi(new Runnable() {
			@Override
			public void run() {
				baseFacebookActivity.showDialogById(id.ordinal());
			}
		});
	}

	@Override
	public Dialog createDialog(int id) {
		// Returns null while the fragment is detached, so no dialog is built for a gone screen.
		if (!isAdded() || baseFacebookActivity == null) {
			return null;
		}
		// Dialog ids are DialogId ordinals on both sides, so showDialogById and this method agree
		// only while they use the same enum.
		if (id == BaseActivity.DialogId.NEW_MULTIPLAYER_GAME.ordinal()) {
			return new NewMultiplayerGameDialog(baseFacebookActivity, false, false,
					friendsListener, randomListener, findListener, inviteListener, newGroupListener);
		} else if (id == BaseActivity.DialogId.RANDOM_UNAVAILABLE.ordinal()) {
			return new GenericDialog(baseFacebookActivity, getString(R.string.MultiplayerMain_RandomUnavailable), getString(R.string.General_OK), null);
		} else if (id == BaseActivity.DialogId.RANDOM_COULD_NOT_START.ordinal()) {
			return new GenericDialog(baseFacebookActivity, getString(R.string.MultiplayerMain_RandomNoOpponent), getString(R.string.General_OK), null);
		} else if (id == BaseActivity.DialogId.LINK_OWN_LINK.ordinal()) {
			return new GenericDialog(baseFacebookActivity, getString(R.string.MultiplayerMain_OwnLink), getString(R.string.General_OK), null);
		} else if (id == BaseActivity.DialogId.LINK_OPEN_ERROR.ordinal()) {
			return new GenericDialog(baseFacebookActivity, getString(R.string.MultiplayerMain_LinkOpenError), getString(R.string.General_OK), null);
		}
		// Any other id, such as the sign-in dialog, is built by the superclass.
		return super.createDialog(id);
	}

	// ---- links

	/**
	 * The player id named by a "bikerace://newgame?id=<player>" link, or null for any other link.
	 */
	static String newGamePlayerId(Uri uri) {
		if (uri == null || !"bikerace".equalsIgnoreCase(uri.getScheme()) || !NEW_GAME_HOST.equalsIgnoreCase(uri.getHost())) {
			return null;
		}
		String id = uri.getQueryParameter(NEW_GAME_PLAYER_PARAM);
		// The id is trimmed: "id= 42 " gives "42", while a missing or blank id gives null.
		return id == null || id.trim().isEmpty() ? null : id.trim();
	}

	/** A "newgame" deep link that opened this screen starts its match once; the intent's data is then dropped. */
	private void openPendingDeepLink() {
		Intent intent = baseFacebookActivity.getIntent();
		Uri data = intent != null ? intent.getData() : null;
		if (newGamePlayerId(data) != null) {
			// The data is cleared before the link opens, so a later onResume does not start the
			// same match again.
			intent.setData(null);
			openLink(data.toString());
		}
	}

	@Override
	protected void onLinkSelected(String url) {
		openLink(url);
	}

	/**
	 * A new-game link starts the match with its player (not with oneself); a web link opens in the
	 * browser, which comes back to the app through the link's redirect.
	 */
	private void openLink(String url) {
		if (url == null || baseFacebookActivity == null) {
			return;
		}
		final Uri uri = Uri.parse(url.trim());
		final String opponentId = newGamePlayerId(uri);
		if (opponentId != null) {
			// Checks run in order: not signed in, then one's own link, then a stranger, then a
			// friend.
			if (!manager.isLoggedIn()) {
				baseFacebookActivity.showDialogById(BaseActivity.DialogId.NEED_FB_LOGIN.ordinal());
			} else if (opponentId.equals(manager.getPlayerId())) {
				baseFacebookActivity.showDialogById(BaseActivity.DialogId.LINK_OWN_LINK.ordinal());
			} else if (manager.getFriends().get(opponentId) == null) {
				// A player who is no friend: their name comes with their profile.
				FacebookManager.getInstance().requestProfile(opponentId, false, new ProfileCallback() {
					@Override
					public void onProfile(FacebookUser profile, boolean loaded) {
						playAgainst(opponentId, profile != null ? profile.getName() : null, AnalyticsTracker.MatchType.LINK);
					}
				}, this);
			} else {
				// A friend's name is already known, so the match starts on a new thread, since
				// playAgainst runs storage calls.
				new Thread() {
					@Override
					public void run() {
						playAgainst(opponentId, manager.getFriends().get(opponentId), AnalyticsTracker.MatchType.LINK);
					}
				}.start();
			}
			return;
		}
		// Any link that is not a new-game link is handed to the system to view; if that throws,
		// the link-error dialog shows.
		try {
			Intent browse = new Intent(Intent.ACTION_VIEW, uri);
			baseFacebookActivity.startActivity(browse);
		} catch (Exception e) {
			baseFacebookActivity.showDialogById(BaseActivity.DialogId.LINK_OPEN_ERROR.ordinal());
		}
	}

	// ---- BaseFragment

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		try {
			// Music resumes only when the window gains focus and the activity is resumed; onResume
			// checks the converse, so whichever comes last resumes it.
			if (hasFocus && baseFacebookActivity != null && baseFacebookActivity.isActivityResumed()) {
				((BikeRaceApplication) baseFacebookActivity.getApplication()).getMusicManager().resumeMusic();
			}
		} catch (Exception e) {
			AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onWindowFocusChanged", e);
		}
	}

	@Override
	public View getRootView() {
		// Null before the view is created.
		return rootView != null ? rootView.findViewById(R.id.MultiplayerMain_Root) : null;
	}

	@Override
	public boolean handlesCloseApp() {
		return false;
	}

	@Override
	public boolean handlesOpenApp() {
		return false;
	}

	@Override
	public boolean shouldOverrideUrl(String url) {
		return false;
	}

	@Override
	public void onOpenApp() {
	}

	/** Back (the activity's close) goes to the friends' games, then to the main menu. */
	@Override
	public void closeScreen() {
		// Reuses the back button's logic with no view.
		backListener.onClick(null);
	}

	@Override
	public void onCloseApp() {
	}

	@Override
	public BitmapCache.BackgroundId getBackgroundType() {
		return BitmapCache.BackgroundId.MULTIPLAYER;
	}
}
