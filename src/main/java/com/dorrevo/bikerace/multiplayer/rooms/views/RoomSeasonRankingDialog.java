/*
 * Builds the season ranking popup: a title, a countdown to the season's end refreshed every
 * second, and a list of ranking rows fed through RankingAdapter with SeasonRankingItemView rows.
 * The constructor asks the season to refresh. On success or failure alike, it posts loading
 * whatever ranking the season holds onto the UI thread. The countdown reschedules itself on a
 * Handler, and dismissing the dialog removes all its pending callbacks, which ends the loop.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.multiplayer.rooms.RankingEntry;
import com.dorrevo.bikerace.multiplayer.rooms.RoomGroup;
import com.dorrevo.bikerace.multiplayer.rooms.Season;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class RoomSeasonRankingDialog extends BaseDialog {

    private RankingAdapter<SeasonRankingItemView> adapter;
    private Season season;
    private RoomGroup player;
    private TextView timeLeftText;
    private Handler handler;

    public RoomSeasonRankingDialog(final Context context, Season season, RoomGroup player) {
        super(context, R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then installed with setContentView further down.
        final View root = inflater.inflate(R.layout.multiplayer_room_season_ranking_popup, null);
        FontHelper.applyFontsPadded(context, root);

        this.timeLeftText = (TextView)root.findViewById(R.id.MR_SeasonRankPopup_TimeLeft);

        TextView title = (TextView)root.findViewById(R.id.MR_SeasonRankPopup_Title);
        title.setText(String.format("SEASON %d RANKING", season.getSeasonCount()));


        root.findViewById(R.id.MR_SaseonRankPopup_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomSeasonRankingDialog.this.dismiss();
            }
        });

        // Resource 0 is passed because getView builds rows from the template view's createView
        // rather than from a layout resource.
        this.adapter = new RankingAdapter<SeasonRankingItemView>(context, 0, new SeasonRankingItemView(context));
        this.season = season;
        this.player = player;

        ListView listView = (ListView)root.findViewById(R.id.MRRoomSeason_Ranking_ListView);
        // The adapter also disables every row, so the list takes no clicks or focus.
        listView.setClickable(false);
        listView.setFocusable(false);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);

        // request the refresh
        season.refresh(new Season.SeasonCallback() {
            public void onSuccess() {
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        loadRanking(season.getRanking());
                    }
                });

            }
            public void onFailure() {
                root.post(new Runnable() {
                    @Override
                    public void run() {
                        loadRanking(season.getRanking());
                    }
                });
            }
        });

        setContentView(root);
        // As wide as the screen, so each member's row shows on one line.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Must exist before updateTimeLeft runs, since that method posts its next tick on it;
        // created without a looper argument, it runs ticks on the constructing thread.
        this.handler = new Handler();
        updateTimeLeft();

        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removing every callback and message stops the once-a-second countdown after the
                // dialog closes.
                handler.removeCallbacksAndMessages(null);
            }
        });

    }

    /**
     * Each entry's index plus one is passed as its rank, so the first entry is rank 1. The same
     * call passes its points and delta, whether its id equals the viewing player's id, and whether
     * the season names it current champion.
     */
    private void loadRanking(List<RankingEntry> ranking) {
        for (int i = 0; i < ranking.size(); i++) {
            RankingEntry entry = ranking.get(i);
            String name = entry.getPlayer().getName();
            String id = entry.getPlayer().getId();

            RankingItem item = new RankingItem(name, id, i + 1, entry.getPoints(), -1, player.getId().equals(id), season.isCurrentChampion(id), false, entry.getDelta());
            adapter.add(item);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Splits the remaining milliseconds into days, hours, minutes and seconds by subtracting the
     * larger unit each time; 90,061,000 ms gives "1d 1h 1m 1s". Leading zero units are dropped,
     * but once a larger unit is shown the smaller ones are too, so 3,605,000 ms shows "1h 0m 5s"
     * and 5,000 ms shows "5s".
     */
    private void updateTimeLeft() {
        long timeLeft = season.getEndsAt() - NtpTime.currentTime().getTime();
        long days = TimeUnit.MILLISECONDS.toDays(timeLeft);
        long hours = TimeUnit.MILLISECONDS.toHours(timeLeft) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(timeLeft));
        long minutes = TimeUnit.MILLISECONDS.toMinutes(timeLeft) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeLeft));
        long seconds = TimeUnit.MILLISECONDS.toSeconds(timeLeft) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeLeft));

        String text = String.format(
                "SEASON %d ENDS IN %s%s%s%s",
                season.getSeasonCount(),
                days > 0 ? String.format("%dd ", days) : "",
                hours > 0 || days > 0 ? String.format("%dh ", hours) : "",
                minutes > 0 || hours > 0 || days > 0 ? String.format("%dm ", minutes) : "",
                String.format("%ds", seconds)
        );

        this.timeLeftText.setText(text);

        // Reschedules itself one second later, so the text keeps updating until the dismiss
        // listener clears the handler.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTimeLeft();
            }
        }, 1000);
    }
}
