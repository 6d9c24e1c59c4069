/*
 * Drives the screen for one multiplayer room season: it shows one turn at a time with its track,
 * ranking and a countdown, and lets the player race, watch ghosts, extend the attempt window
 * through a rewarded video, browse turns, open the season ranking, manage members and chat.
 * onCreate reads the room id from the intent, takes the room from the RoomsManager snapshot and
 * wires the buttons, or goes straight to the results screen when the room reports isJoined.
 * onResume builds a fresh Handler and calls refreshRoomState, which jumps to the newest turn and
 * starts a one-second timer that redraws the countdown through refreshTimeLeft. When the newest
 * turn's end time passes, the timer stops and the room is reloaded, with the loadingRoom and
 * updatePending flags keeping it to one reload at a time. Every path that leaves the screen
 * finishes this activity and clears the handler's callbacks so the timer loop ends.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.activities.MainActivity;
import com.dorrevo.bikerace.activities.PlayActivity;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.bikerace.fest.LapResult;
import com.dorrevo.bikerace.multiplayer.rooms.ChatDialog;
import com.dorrevo.bikerace.multiplayer.rooms.RoomAttempt;
import com.dorrevo.bikerace.multiplayer.rooms.RoomEntry;
import com.dorrevo.bikerace.multiplayer.rooms.RoomGroup;
import com.dorrevo.bikerace.multiplayer.rooms.Room;
import com.dorrevo.bikerace.multiplayer.rooms.RoomRequestHandler;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager;
import com.dorrevo.bikerace.multiplayer.rooms.Season;
import com.dorrevo.bikerace.multiplayer.rooms.Turn;
import com.dorrevo.bikerace.multiplayer.rooms.TurnResult;
import com.dorrevo.bikerace.multiplayer.rooms.chat.ChatMessage;
import com.dorrevo.bikerace.multiplayer.rooms.chat.ChatRoomManager;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.views.LoadingButton;
import com.dorrevo.bikerace.views.NotificationBadge;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.engine.graphics.BitmapLoader;
import com.xinggang.motofree.R;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helpers that touch views post their work through runOnUiThread, so they can be called from
 * callback code as well as from click handlers.
 */
public class MRRoomActivity extends BaseActivity {
  /**
   * Looked up by id in the manager's snapshot in onCreate; its season and turn list are read again
   * on each redraw rather than cached here.
   */
  private Room room;

  /**
   * Snapshot of the rooms taken from RoomsManager; its id is compared with each result's player id
   * to mark the matching ranking row.
   */
  private RoomGroup roomRepository;

  private LoadingButton raceButton;
  private LoadingButton watchButton;
  private LoadingButton extendWindowButton;
  private LoadingButton manageMembersButton;

  private TextView groupNameLabel;
  private TextView turnLabel;
  private TextView trackNameLabel;
  private TextView rankingLabel;
  private TextView trackTitleLabel;
  private TextView seasonPositionLabel;
  private TextView raceTimeLeftLabel;
  private TextView extendWindowTimeLabel;

  private View rankingContainer;
  private View trackContainer;

  private View rankingListParent;
  private View rankingEmptyLabel;
  private View previousTurnButton;
  private View nextTurnButton;
  private View seasonRankButton;
  private View turnRankingLoading;

  /**
   * Parsed from the shown turn's track string by showTurn; used by the ad bundles and by the
   * analytics call in startRace.
   */
  private int trackId;
  private int trackLevel;

  private RankingAdapter<RoomRankingItemView> rankingAdapter;

  /**
   * Index into the season's turn list of the turn on screen; the newest turn is size - 1, and
   * isLastTurn and the arrow buttons depend on it.
   */
  private int turnIndex;

  /**
   * Read from the intent; when set, onCreate reloads the room straight away.
   */
  private boolean refreshOnStart;
  /**
   * True while room.refresh is in flight; loadRoom ignores calls while it is set, and
   * refreshTurnRanking shows the loading view for the newest turn.
   */
  private boolean loadingRoom;
  /**
   * Set when an expired turn triggers a reload so the per-second timer cannot start another;
   * cleared only when the reload succeeds.
   */
  private boolean updatePending;
  /**
   * Stays false until the manager listener reports either outcome, so an empty newest turn shows
   * the loading view instead of the empty label until then.
   */
  private boolean rankingLoaded = false;

  private RoomsManager roomManager;

  /**
   * Runs the one-second countdown loop; recreated in onResume and emptied with
   * removeCallbacksAndMessages(null) whenever the loop must stop.
   */
  private Handler handler;

  /**
   * Both outcomes mark the ranking as loaded, redraw it and ask the manager to refresh the room by
   * group id; a failure also shows a toast.
   */
  private RoomsManager.ManagerListener roomManagerListener = new RoomsManager.ManagerListener() {

    @Override
    public void onSuccess() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          rankingLoaded = true;
          refreshTurnRanking();
          roomManager.refreshRoom(room.getGroupId());
        }
      });
    }

    @Override
    public void onFailure() {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          rankingLoaded = true;
          refreshTurnRanking();
          showToast("Failed to update ranking");
          roomManager.refreshRoom(room.getGroupId());
        }
      });
    }
  };

  /**
   * Answers room.fetchMembers from the manage button: the button is unlocked either way, and the
   * manage dialog opens only after the member list has arrived.
   */
  private Room.MembersCallback membersListener = new Room.MembersCallback() {

    @Override
    public void onSuccess(List<RoomEntry> members) {
      unlockButtons(manageMembersButton);
      showDialogById(DialogId.MANAGE_POPUP.ordinal());
    }

    @Override
    public void onFailure() {
      unlockButtons(manageMembersButton);
      showToast("Updating members failed");
    }
  };

  private OnClickListener backClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      returnToMenu();
    }
  };

  /**
   * Handed to ManageMembersDialog; each opens the member screen with the matching action and
   * finishes this one.
   */
  private OnClickListener kickClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      openManageMembers(MRManageMembersActivity.MemberAction.KICK);
    }
  };

  private OnClickListener addClickListener = new OnClickListener() {

    @Override
    public void onClick(View v) {
      openManageMembers(MRManageMembersActivity.MemberAction.ADD);
    }
  };

  @Override
  protected BitmapCache.BackgroundId createBackground() {
    return null;
  }

  @Override
  protected View getRootView() {
    return null;
  }

  @Override
  protected void closeCurrentScreen() {
    returnToMenu();
  }

  @Override
  protected boolean onLinkSelected(String urlPath) {
    return false;
  }

  /**
   * Redraws the ranking for the turn at turnIndex, choosing among the list, the empty label and
   * the loading view; exactly one of the three ends up visible in every branch.
   */
  private void refreshTurnRanking() {
    // Last turn while the room is being reloaded: show loading message.

    if (isLastTurn() && loadingRoom) {
      rankingListParent.setVisibility(View.GONE);
      rankingEmptyLabel.setVisibility(View.GONE);
      turnRankingLoading.setVisibility(View.VISIBLE);
    } else {

      // Season and turn may be updated when room is reloaded
      Turn turn = room.getSeason().getTurns().get(turnIndex);
      List<TurnResult> results = turn.getResults();

      rankingListParent.setVisibility(View.VISIBLE);
      rankingEmptyLabel.setVisibility(View.GONE);
      turnRankingLoading.setVisibility(View.GONE);
      rankingAdapter.clear();

      Season season = room.getSeason();

      // If results exist, fill the ranking
      if (results != null && results.size() > 0) {

        // Rank is the 1-based position in the result list, i + 1, not a value read from the
        // result; points and best time come from the result itself.
        for (int i = 0; i < results.size(); i++) {
          TurnResult result = results.get(i);
          float time = result.getBestTime();
          String name = result.getPlayer().getName();
          String userId = result.getPlayer().getId();

          // The flags mark the row whose player id equals the snapshot id, and whether that player
          // is the current season champion or turn champion.
          RankingItem item =
              new RankingItem(
                  name, userId, i + 1, result.getPoints(), time,
                  roomRepository.getId().equals(userId),
                  season.isCurrentChampion(userId), turn.isCurrentChampion(userId), 0);

          rankingAdapter.add(item);
        }
      } else {
        // No results for this turn
        rankingListParent.setVisibility(View.GONE);
        if (isLastTurn()) {
          if (rankingLoaded) {
            // Ranking already refreshed, so it is empty
            rankingEmptyLabel.setVisibility(View.VISIBLE);
          } else {
            // Ranking still being refreshed
            turnRankingLoading.setVisibility(View.VISIBLE);
          }
        } else if (room.getSeason().isResultsUpdated()) {
          // Past turn with results already updated: nobody played
          rankingEmptyLabel.setVisibility(View.VISIBLE);
        } else {
          // Past turns waiting for server results to arrive
          turnRankingLoading.setVisibility(View.VISIBLE);
        }
      }

      // Clearing and adding happen before this single notify, so the list redraws once per call.
      rankingAdapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // All setup runs inside the try; any exception is logged and the player is sent back to the
    // multiplayer menu.
    try {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.multiplayer_room_main);

      rankingAdapter = new RankingAdapter<RoomRankingItemView>(this, 0, new RoomRankingItemView(getApplicationContext()));

      // Pan instead of resize when the keyboard opens, so the layout keeps its size.
      getWindow().setSoftInputMode(
          WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

      ListView rankingListView =
          (ListView) findViewById(R.id.MRRoomTurn_Ranking_ListView);
      rankingListParent =
          findViewById(R.id.MRRoomTurn_Ranking_ListViewParent);
      // The ranking is display-only: rows are neither clickable nor focusable and sit with no
      // divider.
      rankingListView.setClickable(false);
      rankingListView.setFocusable(false);
      rankingListView.setDividerHeight(0);
      rankingListView.setAdapter(rankingAdapter);

      final Bundle extras = getIntent().getExtras();
      final ActivityIntents.ExtrasReader extrasReader =
          new ActivityIntents.ExtrasReader(extras);
      final String roomId = extrasReader.getMRRoomId();

      refreshOnStart = extrasReader.getMRForceUpdateLandingInfo();

      roomManager = RoomsManager.getInstance();
      // Registered before the room is looked up, so ranking outcomes reach roomManagerListener.
      roomManager.setListener(roomManagerListener);
      roomRepository = roomManager.getRoomSnapshot();
      room = roomRepository.findRoom(roomId);

      turnLabel = (TextView) findViewById(R.id.MR_Room_TurnLabel);
      rankingEmptyLabel =
          findViewById(R.id.MR_Room_TurnRankingEmptyLabel);
      rankingLabel = (TextView) findViewById(R.id.MR_Room_TurnRankingLabel);
      rankingContainer =
          findViewById(R.id.MR_Room_TurnRankingContainer);
      trackTitleLabel = (TextView) findViewById(R.id.MR_Room_TurnTrackLabel);
      trackContainer =
          findViewById(R.id.MR_Room_TurnTrackContainer);

      nextTurnButton = findViewById(R.id.MR_Room_NextTurnButton);
      previousTurnButton =
          findViewById(R.id.MR_Room_PreviousTurnButton);
      turnRankingLoading =
          findViewById(R.id.MR_Room_TurnRankingLoading);
      raceButton = (LoadingButton) findViewById(R.id.MR_Room_Race_Button);
      watchButton = (LoadingButton) findViewById(R.id.MR_Room_Watch_Button);
      extendWindowButton =
          (LoadingButton) findViewById(R.id.MR_Room_Extend_Window_Button);
      raceTimeLeftLabel =
          (TextView) findViewById(R.id.MR_Room_Race_Button_TimeLeft);
      extendWindowTimeLabel =
          (TextView) findViewById(R.id.MR_Room_Extend_Window_Button_Time);

      // A room reporting isJoined skips everything below and opens the results screen; the
      // listeners, labels and chat service are then never set.
      if (room.isJoined()) {
        this.openResults();
      } else {

        watchButton.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View view) {
            // Locks all four action buttons and spins this one until the ghost download answers.
            lockButtons(watchButton);

            RoomRequestHandler.RoomsCallback downloadCallback = new RoomRequestHandler.RoomsCallback() {
              @Override
              public void onFailure() {
                unlockButtons(watchButton);
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    Toast.makeText(getApplicationContext(), "Failed to dowload ghosts.", Toast.LENGTH_SHORT).show();
                  }
                });
              }

              @Override
              public void onSuccess(LapResult[] lapResult) {
                unlockButtons(watchButton);

                Turn turn = room.getSeason().getTurns().get(turnIndex);
                // Replay starts only when the manager has ghosts for this turn and the download
                // returned at least one lap; otherwise a toast says none are available.
                if (roomManager.hasGhosts(room, turn) && lapResult.length > 0) {
                  startRace(GameController.GameType.MULTIPLAYER_ROOM_REPLAY);
                } else {
                  showToast("No ghosts available.");
                }
              }
            };

            // Downloads ghosts for the turn at turnIndex when tapped; onSuccess reads turnIndex
            // again when it runs.
            roomManager.loadGhosts(roomId, downloadCallback, room.getSeason().getTurns().get(turnIndex));
          }
        });

        raceButton.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            lockButtons(raceButton);

            // Captured once so a retry restarts the same attempt object.
            final RoomAttempt attempt = room.getCurrentAttempt();

            attempt.start(new RoomAttempt.AttemptListener() {

              @Override
              public void onSuccess() {
                unlockButtons(raceButton);
                startRace(GameController.GameType.MULTIPLAYER_ROOM);
              }

              @Override
              public void onFailure(int code, final String message) {
                unlockButtons(raceButton);
                // Code -1 offers Retry, which relocks the buttons and restarts the attempt with
                // this same listener, so a failure can be retried any number of times; any other
                // code only shows the message.
                if (code == -1) {

                  final RoomAttempt.AttemptListener retryListener = this;

                  runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                      new GenericDialog(MRRoomActivity.this, message,
                          "Cancel", "Retry", null,
                          new GenericDialog.ActionListener() {

                            @Override
                            public void onAction() {
                              lockButtons(raceButton);
                              attempt.start(retryListener);
                            }
                          }).show();
                    }
                  });
                } else {
                  runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                      new GenericDialog(MRRoomActivity.this, message, "OK",
                          null).show();
                    }
                  });
                }

              }
            });
          }
        });
        // The window is extended only after the rewarded ad completes; see showExtraTimeAd.
        extendWindowButton.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            lockButtons(extendWindowButton);
            showExtraTimeAd();
          }
        });

        previousTurnButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {

            // Turns are reloaded in the background and showTurn runs again on either outcome; the
            // step back below does not wait for it.
            room.getSeason().loadTurns(new Season.SeasonCallback() {

              @Override
              public void onSuccess() {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    showTurn();
                  }
                });
              }

              @Override
              public void onFailure() {
                runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    showTurn();
                  }
                });
              }
            });

            // Clamped at 0 so taps on the first turn stay on it.
            turnIndex--;
            if (turnIndex < 0) {
              turnIndex = 0;
            }
            showTurn();
          }
        });
        nextTurnButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Clamped to the last index; with 5 turns, 4 + 1 = 5 falls back to 4.
            turnIndex++;
            int size = room.getSeason().getTurns().size();
            if (turnIndex >= size) {
              turnIndex = size - 1;
            }
            showTurn();
          }
        });

        findViewById(R.id.MR_Room_BackButton).setOnClickListener(
            backClickListener);
        groupNameLabel = (TextView) findViewById(R.id.MR_Room_Group_Name);

        // Locale.US keeps upper-casing independent of the device language, such as the Turkish
        // dotted i.
        groupNameLabel.setText(room.getGroupName()
            .toUpperCase(Locale.US));
        seasonRankButton =
            findViewById(R.id.MR_Room_SeasonRankButton);
        seasonRankButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Disabled until onCreateDialog builds the ranking dialog and re-enables it, blocking
            // repeated taps in between.
            seasonRankButton.setEnabled(false);
            showDialogById(DialogId.SEASON_RANKING.ordinal());
          }
        });
        manageMembersButton =
            (LoadingButton) findViewById(R.id.MR_Room_ManageMembersButton);
        manageMembersButton.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // Members are fetched first; membersListener opens the dialog once they arrive.
            lockButtons(manageMembersButton);
            room.fetchMembers(membersListener);
          }
        });

        // Only the owner sees the manage button; for everyone else it stays wired but hidden.
        if (!room.isOwner()) {
          manageMembersButton.setVisibility(View.GONE);
        }
        seasonPositionLabel =
            (TextView) findViewById(R.id.MR_Room_SeasonPosition);

        if (refreshOnStart) {
          loadRoom();
        }

        // Fonts are applied to the whole decor view after all labels are found.
        FontHelper.applyFontsPadded(this, this.getWindow()
            .getDecorView().getRootView());
        chatService = ChatRoomManager.getInstance();
        // The flag is written back as false into the intent so a later read of the same intent
        // does not show the ad again.
        if (extrasReader.getMRShowVideoExtraTime()) {
          getIntent()
              .putExtras(
                  new ActivityIntents.ExtrasBuilder(extras)
                      .withMRShowVideoExtraTime(false).getBundle());
          // The ad's bundles carry the newest turn's track, so that turn is shown first.
          turnIndex = room.getSeason().getTurns().size() - 1;
          // showTurn parses this turn's track first, so trackId and trackLevel are set before the
          // ad bundles read them.
          showTurn();
          showExtraTimeAd();
        }
        // Set when the ad flow came back here after failing to show; onResume shows the notice
        // once and clears it.
        videoAdUnavailable = extrasReader.getFailedToShowVideo();
      }
    } catch (Exception e) {
      AnalyticsTracker.getInstance().logError(e);
      returnToMenu();
    }
  }

  /**
   * Updates the season position, jumps to the newest turn and restarts the timer; startTimer needs
   * handler to be set.
   */
  private void refreshRoomState() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int seasonPosition = room.getSeason().getPlayerPosition();
        if (seasonPosition >= 0) {
          // formatRank adds the ordinal suffix, e.g. 2 becomes 2nd; any negative position shows
          // Not ranked.
          seasonPositionLabel.setText(formatRank(seasonPosition) + " ");
        } else {
          seasonPositionLabel.setText("Not ranked ");
        }
        // Whatever turn the player was browsing is replaced by the newest one.
        turnIndex = room.getSeason().getTurns().size() - 1;
        showTurn();

        startTimer();
      }
    });
  }

  private ChatRoomManager chatService;

  private boolean videoAdUnavailable = false;

  @Override
  public void onResume() {
    super.onResume();
    try {

      // Cleared before the dialog is posted so later resumes do not show it again.
      if (videoAdUnavailable) {
        videoAdUnavailable = false;
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            new GenericDialog(
                MRRoomActivity.this,
                MRRoomActivity.this
                    .getString(R.string.VideoAd_Unavailable),
                MRRoomActivity.this
                    .getString(R.string.General_OK), null)
                .show();
          }
        });
      }

      // Old callbacks are dropped before a new Handler replaces it, so only one timer loop runs
      // after each resume.
      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
      }
      handler = new Handler();
      refreshRoomState();

      final View chatButton = findViewById(R.id.Chat_Button);
      // Chat is joined only when the service reports TLS support; otherwise the button only shows
      // a toast.
      if (chatService.isTlsSupported()) {
        // Joined here and left in onStop, so the message listener is attached only between resume
        // and stop.
        chatService.joinRoom(room.getGroupId());
        chatService.addMessageListener(chatListener);
        refreshChat();
        chatButton.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            ChatDialog dialog =
                new ChatDialog(
                    MRRoomActivity.this,
                    new DialogInterface.OnDismissListener() {

                      @Override
                      public void onDismiss(
                          DialogInterface dialog) {
                        refreshChat();
                      }
                    });

            // The dialog is built on every tap but shown only while connected; closing it redraws
            // the chat preview and badge.
            if (chatService.isConnected()) {
              dialog.show();
            } else {
              showToast("Connection failed. Check your internet connection");
            }
          }
        });
      } else {
        chatButton.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            showToast("Chat is not supported yet in your android version");
          }
        });
      }
    } catch (Exception e) {
      AnalyticsTracker.getInstance().logError(e);
      returnToMenu();
    }
  }

  /**
   * Asks the current attempt for more time; on success the countdown restarts so the new window
   * end shows at once.
   */
  private void extendWindow() {
    RoomAttempt attempt = room.getCurrentAttempt();
    attempt.extend(new RoomAttempt.AttemptListener() {

      @Override
      public void onSuccess() {
        unlockButtons(extendWindowButton);

        // Callbacks are cleared here and again on the UI thread right before startTimer, so the
        // restarted loop is the only one pending.
        if (handler != null) {
          handler.removeCallbacksAndMessages(null);
        }
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // No loop is restarted when no handler exists yet.
            if (handler != null) {
              handler.removeCallbacksAndMessages(null);
              startTimer();
            }
          }
        });
      }

      @Override
      public void onFailure(int code, final String message) {
        unlockButtons(extendWindowButton);

        Runnable failAction;
        // Code -1 offers Retry, which relocks the extend button and calls extendWindow again;
        // other codes show the message with OK.
        if (code == -1) {

          failAction = new Runnable() {
            @Override
            public void run() {
              new GenericDialog(MRRoomActivity.this,
                  message, "Cancel", "Retry", null,
                  new GenericDialog.ActionListener() {
                    @Override
                    public void onAction() {
                      lockButtons(extendWindowButton);
                      extendWindow();
                    }
                  }).show();
            }
          };
        } else {

          failAction = new Runnable() {
            @Override
            public void run() {
              new GenericDialog(MRRoomActivity.this, message, "OK",
                  null).show();
            }
          };
        }

        runOnUiThread(failAction);
      }
    });
  }

  /**
   * Shows a rewarded video ad; the window is extended when it completes.
   * @see AdManager
   */
  private void showExtraTimeAd() {
    AdManager manager = AdManager.getInstance();
    // Both outcomes clear the reward action registered below under the same key before continuing.
    Runnable onAdComplete = new Runnable() {
      @Override
      public void run() {
        AdManager.getInstance().clearRewardAction(
            "Multiplayer_Room_ExtraTime");
        extendWindow();
      }
    };
    Runnable onAdFail = new Runnable() {
      @Override
      public void run() {
        AdManager.getInstance().clearRewardAction(
            "Multiplayer_Room_ExtraTime");
        unlockButtons(extendWindowButton);
      }
    };

    // The success bundle names the room, track, level, turn and season on screen; both bundles set
    // the show-extra-time flag to false.
    Bundle bundle =
        new ActivityIntents.ExtrasBuilder()
            .withGameType(GameController.GameType.MULTIPLAYER_ROOM)
            .withMRRoomId(room.getGroupId())
            .withWorldSelected(trackId).withPhaseSelected(trackLevel)
            .withMRTurnId(room.getSeason().getTurns().get(turnIndex).getId())
            .withMRSeasonId(room.getSeasonId())
            .withMRForceUpdateLandingInfo(false)
            .withMRShowVideoExtraTime(false).withRewardedVideoAd(true)
            .getBundle();
    // The failure bundle adds the return target and the failed-to-show flag, which onCreate reads
    // back into videoAdUnavailable; it carries no turn or season id.
    Bundle bundleFails =
        new ActivityIntents.ExtrasBuilder()
            .withGameType(GameController.GameType.MULTIPLAYER_ROOM)
            .withReturnToActivity(MRRoomActivity.class)
            .withMRRoomId(room.getGroupId())
            .withWorldSelected(trackId).withPhaseSelected(trackLevel)
            .withMRForceUpdateLandingInfo(false)
            .withMRShowVideoExtraTime(false)
            .withRewardedVideoAd(true).withFailedToShowVideo(true)
            .getBundle();

    // The reward action is registered before the ad is requested.
    manager.setRewardAction(onAdComplete, "Multiplayer_Room_ExtraTime");
    manager.showRewardedVideo(this, bundle, bundleFails, onAdFail);
  }

  /**
   * Only sent messages refresh the preview; received ones are ignored here.
   */
  ChatRoomManager.MessageListener chatListener =
      new ChatRoomManager.MessageListener() {
        @Override
        public void onMessageReceived(ChatMessage message,
            String lastUserId) {
          // DO NOTHING
        }

        @Override
        public void onMessageSent(ChatMessage message,
            String lastUserId) {
          refreshChat();
        }
      };

  /**
   * Shows the newest message with only the first word of its sender's name followed by a period;
   * with no messages both fields are emptied, and the badge shows getMessageCount.
   */
  private void refreshChat() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        final TextView chatLastName =
            (TextView) findViewById(R.id.Chat_LastMessage_Name);
        final TextView chatLastMessage =
            (TextView) findViewById(R.id.Chat_LastMessage_Message);
        final List<ChatMessage> messages =
            chatService.getMessages();
        if (messages.size() > 0) {
          ChatMessage last =
              messages.get(messages.size() - 1);
          String[] name = last.getUserName().split(" ");
          chatLastName.setText(name[0] + ".  ");
          chatLastMessage.setText(last.getMessage());
        } else {
          chatLastName.setText("");
          chatLastMessage.setText("");
        }
        final NotificationBadge notificationBadge =
            (NotificationBadge) findViewById(R.id.Chat_Button_Count);
        notificationBadge.setNumber(chatService
            .getMessageCount());
      }
    });
  }

  /**
   * Set while an operation holds the action buttons; refreshTimeLeft leaves the race and watch
   * buttons alone while it is true.
   */
  private boolean buttonsLocked = false;

  /**
   * A null loader locks all four buttons without a spinner, as loadRoom does. The flag is set
   * inside the posted runnable, so it turns true only when the UI thread runs it.
   */
  private void lockButtons(final LoadingButton loader) {
    runOnUiThread(new Runnable() {

      @Override
      public void run() {
        buttonsLocked = true;

        if (loader != null) {
          loader.setLoading(true);
        }

        LoadingButton[] buttons =
            new LoadingButton[] { raceButton, watchButton,
                extendWindowButton, manageMembersButton };

        for (LoadingButton b : buttons) {
          b.setEnabled(false);
        }
      }
    });
  }

  /**
   * Clears the flag at once, unlike lockButtons, then enables all four buttons and lets
   * refreshTimeLeft disable race or watch again if the turn state rules them out.
   */
  private void unlockButtons(final LoadingButton loader) {
    buttonsLocked = false;
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (loader != null) {
          loader.setLoading(false);
        }
        LoadingButton[] buttons =
            new LoadingButton[] { raceButton, watchButton,
                extendWindowButton, manageMembersButton };

        for (LoadingButton b : buttons) {
          b.setEnabled(true);
        }
        refreshTimeLeft();
      }
    });
  }

  private void showToast(final String text) {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(MRRoomActivity.this, text,
            Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Builds the turn label and decides which buttons apply: a past turn is FINISHED and can only be
   * watched, while the newest turn shows the time until the turn ends and a label for the attempt
   * state.
   */
  private void refreshTimeLeft() {
    boolean turnFinished = false;

    String roundStatus = "";
    boolean canRace = true;
    boolean canWatch = true;

    if (!isLastTurn()) {
      // past runs
      roundStatus = "FINISHED";
      canRace = false;
      canWatch = true;
      extendWindowButton.setVisibility(View.GONE);
      raceTimeLeftLabel.setVisibility(View.GONE);
    } else {

      // current turn - needs to check how much time is left before play
      extendWindowButton.setVisibility(View.GONE);
      raceTimeLeftLabel.setVisibility(View.VISIBLE);

      final RoomAttempt attempt = room.getCurrentAttempt();
      final RoomAttempt.AttemptState attemptState =
          attempt.getState();

      long playTimeLeft =
          (room.getTurnEndsAt().getTime() - NtpTime
              .currentTime().getTime());
      // An end time at or before now marks the turn finished, which stops the timer and reloads
      // the room at the end of this method.
      if (playTimeLeft <= 0) {
        turnFinished = true;
        roundStatus = "FINISHED";
      } else {
        // Whole hours, then the minutes and seconds left over; 3,723,000 ms gives 1 h, 62 - 60 = 2
        // min and 3723 - 3720 = 3 s, shown as ENDS IN 01:02:03.
        roundStatus =
            String.format(
                "ENDS IN %02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(playTimeLeft),
                TimeUnit.MILLISECONDS.toMinutes(playTimeLeft)
                    - TimeUnit.HOURS
                        .toMinutes(TimeUnit.MILLISECONDS.toHours(playTimeLeft)),
                TimeUnit.MILLISECONDS.toSeconds(playTimeLeft)
                    - TimeUnit.MINUTES
                        .toSeconds(TimeUnit.MILLISECONDS.toMinutes(playTimeLeft)));
      }

      // Interpret the attempt state and show it on the button
      if (attemptState == RoomAttempt.AttemptState.ACTIVE) {

        // time until end of current attempt
        long timeLeftMillis =
            (attempt.getPlayableWindowEndsAt() - NtpTime.currentTime()
                .getTime());
        String attemptTimeLeft = null;
        // Ten minutes or less shows seconds only, so 90,000 ms is 90s LEFT; more shows minutes and
        // seconds, so 754,000 ms is 12m 34s LEFT.
        if (timeLeftMillis <= TimeUnit.SECONDS.toMillis(10 * 60)) {
          attemptTimeLeft =
              String.format(
                  "%ds LEFT",
                  TimeUnit.MILLISECONDS
                      .toSeconds(timeLeftMillis));
        } else {
          attemptTimeLeft =
              String.format(
                  "%dm %ds LEFT",
                  TimeUnit.MILLISECONDS
                      .toMinutes(timeLeftMillis),
                  TimeUnit.MILLISECONDS
                      .toSeconds(timeLeftMillis)
                      - TimeUnit.MINUTES
                          .toSeconds(TimeUnit.MILLISECONDS
                              .toMinutes(timeLeftMillis)));
        }

        raceTimeLeftLabel.setText(attemptTimeLeft);

        canRace = true;
        canWatch = true;

      } else if (attemptState == RoomAttempt.AttemptState.READY) {
        // attempt is ready - show the session duration
        raceTimeLeftLabel.setText(String.format("FOR %d MIN",
            attempt.getSessionDuration() / 60));

        // The session duration was divided by 60 for the MIN label above, e.g. 900 shows FOR 15
        // MIN.
        canRace = true;
        canWatch = true;

      } else if (attemptState == RoomAttempt.AttemptState.WAITING) {
        // attempt is waiting - time until ready
        canRace = false;
        // Counts down to the session end in the same h:m:s form as the turn label.
        long timeLeftMillis =
            attempt.getSessionEndsAt() - NtpTime.currentTime().getTime();
        String attemptTimeLeft =
            String.format(
                "WAIT %02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(timeLeftMillis),
                TimeUnit.MILLISECONDS.toMinutes(timeLeftMillis)
                    - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS
                        .toHours(timeLeftMillis)),
                TimeUnit.MILLISECONDS.toSeconds(timeLeftMillis)
                    - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS
                        .toMinutes(timeLeftMillis)));

        raceTimeLeftLabel.setText(attemptTimeLeft);
        // The extend button appears only for a playable waiting attempt, labelled with the session
        // duration divided by 60.
        if (attempt.isPlayable()) {
          extendWindowTimeLabel.setText(String.format(
              "+%d MIN ", attempt.getSessionDuration() / 60));
          extendWindowButton.setVisibility(View.VISIBLE);
        }

        canWatch = true;

      } else if (attemptState == RoomAttempt.AttemptState.INVALID) {

        // If attempt is in invalid state should not show race time
        // left or extend window
        extendWindowButton.setVisibility(View.GONE);
        raceTimeLeftLabel.setVisibility(View.GONE);
        // An invalid attempt still allows racing but not watching.
        canRace = true;
        canWatch = false;
      }
    }

    Season season = room.getSeason();

    // Round numbers are 1-based: index 2 of 7 turns shows ROUND 3/7.
    String label =
        String.format(
            "SEASON %d - ROUND %d/%d\n%s",
            season.getSeasonCount(), turnIndex + 1, season.getNumberOfTurns(),
            roundStatus);

    turnLabel.setText(label);
    // While buttons are locked the enable state is left for unlockButtons, whose own
    // refreshTimeLeft call applies it.
    if (!buttonsLocked) {
      raceButton.setEnabled(canRace);
      watchButton.setEnabled(canWatch);
    }
    // Stopping the handler ends the per-second loop, so the reload is requested from one tick
    // instead of every tick.
    if (turnFinished) {
      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
      }
      maybeRefreshRoom();
    }
  }

  /**
   * updatePending keeps a finished turn from asking for more than one reload; only a successful
   * reload clears it.
   */
  private void maybeRefreshRoom() {
    if (!updatePending) {
      updatePending = true;
      loadRoom();
    }
  }

  /**
   * Refreshes the room from the server with all buttons locked; the loadingRoom guard drops calls
   * made while one is running.
   */
  private void loadRoom() {
    if (!loadingRoom) {
      loadingRoom = true;
      lockButtons(null);
      room.refresh(new Room.GroupCallback() {
        @Override
        public void onSuccess(Room room) {

          updatePending = false;
          loadingRoom = false;
          unlockButtons(null);

          // A refreshed room that now reports isJoined leaves for the results screen; otherwise
          // the screen jumps to the newest turn and restarts the timer.
          if (room.isJoined()) {
            openResults();
          } else {
            refreshRoomState();
          }
        }

        @Override
        public void onError(int code, final String message) {

          Runnable fail;
          // Code -1 offers Cancel, back to the menu, or Retry; other codes offer only OK, back to
          // the menu. Each choice clears loadingRoom first so the guard lets a retry through.
          if (code == -1) {

            fail = new Runnable() {

              @Override
              public void run() {
                new GenericDialog(MRRoomActivity.this, message,
                    "Cancel", "Retry", new GenericDialog.ActionListener() {

                      @Override
                      public void onAction() {
                        loadingRoom = false;
                        returnToMenu();
                      }
                    }, new GenericDialog.ActionListener() {

                      @Override
                      public void onAction() {
                        loadingRoom = false;
                        loadRoom();
                      }
                    }).show();
              }
            };
          } else {

            fail = new Runnable() {

              @Override
              public void run() {
                new GenericDialog(MRRoomActivity.this, message,
                    "OK", new GenericDialog.ActionListener() {

                      @Override
                      public void onAction() {
                        loadingRoom = false;
                        returnToMenu();
                      }
                    }).show();
              }
            };
          }

          runOnUiThread(fail);
        }
      });
    }
  }

  /**
   * Redraws now and reschedules itself on handler after 1000 ms, so the loop runs until the
   * handler's callbacks are removed.
   */
  private void startTimer() {
    refreshTimeLeft();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        startTimer();
      }
    }, 1000);
  }

  /**
   * True when the turn on screen is the newest, e.g. index 4 of 5 turns.
   */
  private boolean isLastTurn() {
    int size = room.getSeason().getTurns().size();
    return turnIndex == size - 1;
  }

  /**
   * Redraws everything about the turn at turnIndex (arrows, track name, thumbnail, background,
   * labels, ranking and countdown) and updates trackId and trackLevel.
   */
  private void showTurn() {
    int size = room.getSeason().getTurns().size();
    // INVISIBLE instead of GONE keeps each arrow's space so the layout does not shift.
    if (turnIndex == 0) {
      previousTurnButton.setVisibility(View.INVISIBLE);
    } else {
      previousTurnButton.setVisibility(View.VISIBLE);
    }
    if (turnIndex >= size - 1) {
      nextTurnButton.setVisibility(View.INVISIBLE);
    } else {
      nextTurnButton.setVisibility(View.VISIBLE);
    }

    Turn turn = room.getSeason().getTurns().get(turnIndex);
    String track = turn.getTrack(); // phase #_level #
    // The track string is split on the underscore, so 3_7 gives trackId 3 and trackLevel 7.
    trackId = Integer.parseInt(track.split("_")[0]);
    trackLevel = Integer.parseInt(track.split("_")[1]);
    String worldName = WorldRegistry.getWorldName(this, trackId);

    trackNameLabel =
        (TextView) findViewById(R.id.MR_Room_Turn_Track_Name);
    trackNameLabel.setText(worldName + " - "
        + Integer.toString(trackLevel) + " ");

    int resId =
        FestResources.getLevelThumb(trackId, trackLevel);
    // The same bitmap fills both the blurred background and the track thumbnail.
    Bitmap levelImage =
        BitmapLoader.loadResource(getResources(), resId);

    BluredImageView backgroundImage =
        (BluredImageView) findViewById(R.id.MR_Room_Backgournd);
    backgroundImage.setImageBitmap(levelImage);

    ((ImageView) findViewById(R.id.MR_Room_Turn_Track_Image))
        .setImageBitmap(levelImage);

    // The newest turn uses the today background on both containers; past turns use the day
    // background.
    if (turnIndex == size - 1) {
      rankingContainer
          .setBackgroundResource(R.drawable.label_today_bg);
      trackContainer
          .setBackgroundResource(R.drawable.label_today_bg);
    } else {
      rankingContainer
          .setBackgroundResource(R.drawable.label_day_bg);
      trackContainer
          .setBackgroundResource(R.drawable.label_day_bg);
    }

    final String rankingLabelText =
        String.format("ROUND %d RANKING", turnIndex + 1);
    final String trackLabel =
        String.format("ROUND %d TRACK", turnIndex + 1);
    rankingLabel.setText(rankingLabelText);
    trackTitleLabel.setText(trackLabel);

    refreshTurnRanking();
    refreshTimeLeft();
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    // Dialogs the base class returns are used as is; only the two ids below are built here.
    Dialog dialog = super.onCreateDialog(id);
    if (dialog == null) {
      dialog = null;

      if (id == DialogId.SEASON_RANKING.ordinal()) {
        dialog =
            new RoomSeasonRankingDialog(this, room.getSeason(),
                roomManager.getRoomSnapshot());

        // Re-enables the button its click listener disabled, once the dialog exists.
        seasonRankButton.setEnabled(true);
      } else if (id == DialogId.MANAGE_POPUP.ordinal()) {
        dialog =
            new ManageMembersDialog(this, addClickListener,
                kickClickListener, room,
                new ManageMembersDialog.ExtendCallback() {

                  @Override
                  public void onExtended() {
                    // Extending from the members dialog reloads the room.
                    loadRoom();
                  }
                });
        manageMembersButton.setLoading(false);
        manageMembersButton.setEnabled(true);
      }
    }
    return dialog;
  }

  /**
   * Adds an English ordinal suffix: last two digits 11, 12 or 13 take th, otherwise the last digit
   * picks it, so 112 gives 112th, 23 gives 23rd and 101 gives 101st; refreshRoomState calls it
   * only for 0 and above.
   */
  private String formatRank(int rank) {
    String suf;
    switch( rank%100 ){
      case 11:
      case 12:
      case 13:
        suf = "th";
        break;
      default:
        String[] sufixes = new String[]{"th","st","nd","rd","th","th","th","th","th","th"};
        suf = sufixes[rank%10];
    }
    return Integer.toString(rank) + suf;
  }

  /**
   * Stops the countdown and leaves the chat room; errors are logged and not rethrown.
   */
  @Override
  public void onStop() {
    try {
      super.onStop();

      if (handler != null) {
        handler.removeCallbacksAndMessages(null);
      }
      if (chatService != null) {
        chatService.leaveRoom();
        chatService.removeMessageListener(chatListener);
      }
    } catch (Exception e) {
      AnalyticsTracker.getInstance().logError(e);
    }
  }

  /**
   * Opens the main activity on its multiplayer screen with a fade and finishes this one; the
   * handler is cleared so no timer tick runs after leaving.
   */
  private void returnToMenu() {
    Bundle bundle =
        new ActivityIntents.ExtrasBuilder()
            .withCallingActivity(MainActivity.class)
            .withMainFragment(MainActivity.ScreenType.MULTIPLAYER_MAIN)
            .getBundle();
    Intent it = new Intent();
    it.setClass(this, MainActivity.class);
    it.putExtras(bundle);
    startActivityAndFinish(it,
        com.xinggang.motofree.R.anim.fade_in_transiction,
        com.xinggang.motofree.R.anim.fade_out_transiction);

    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Passes the room id and the chosen add or kick action to the member screen and finishes this
   * one.
   */
  private void openManageMembers(MRManageMembersActivity.MemberAction memberType) {
    Intent it = new Intent();
    it.setClass(this, MRManageMembersActivity.class);
    Bundle bundle =
        new ActivityIntents.ExtrasBuilder()
            .withMRRoomId(room.getGroupId())
            .withMemberType(memberType).getBundle();
    it.putExtras(bundle);
    startActivityAndFinish(it, com.xinggang.motofree.R.anim.hold,
        com.xinggang.motofree.R.anim.hold);

    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * Sends the player to the results screen for this room and finishes this one.
   */
  private void openResults() {
    Bundle bundle =
        new ActivityIntents.ExtrasBuilder()
            .withMRRoomId(room.getGroupId()).getBundle();
    Intent it = new Intent();
    it.setClass(this, MRResultActivity.class);
    it.putExtras(bundle);
    startActivityAndFinish(it, com.xinggang.motofree.R.anim.hold,
        com.xinggang.motofree.R.anim.hold);

    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }
  }

  /**
   * The race intent uses the turn's own track id and variant, while the analytics call uses the
   * trackId and trackLevel fields from the last showTurn plus the current bike.
   */
  private void startRace(GameController.GameType gameType) {
    Turn turn = room.getSeason().getTurns().get(turnIndex);
    Bundle bundle =
        new ActivityIntents.ExtrasBuilder()
            .withGameType(gameType)
            .withWorldSelected(turn.getTrackId()).withPhaseSelected(turn.getVariant())
            .withMRRoomId(room.getGroupId())
            .withMRTurnId(turn.getId())
            .withMRSeasonId(room.getSeasonId()).getBundle();
    Intent it = new Intent();
    it.setClass(this, PlayActivity.class);
    it.putExtras(bundle);
    startActivityAndFinish(it, com.xinggang.motofree.R.anim.hold,
        com.xinggang.motofree.R.anim.hold);

    if (handler != null) {
      handler.removeCallbacksAndMessages(null);
    }

    AnalyticsTracker trackerInstance =
        AnalyticsTracker.getInstance();
    GameProgress gameData =
        GameProgress.getInstance();
    trackerInstance.trackStartRoomRace(trackId, trackLevel,
        gameData.getCurrentBike());
  }
}
