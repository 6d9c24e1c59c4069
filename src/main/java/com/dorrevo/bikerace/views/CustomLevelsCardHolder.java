/*
 * Extends a world card with two extras: a countdown to the next midnight GMT, refreshed once a
 * second, and a badge number that grows by 5 for each whole day since a stored time. bind assigns
 * prefs before starting the badge task and the countdown loop. reset stops the loop by clearing
 * every callback on the handler and hides the extra texts.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.xinggang.motofree.R;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class CustomLevelsCardHolder
        extends WorldItemHolder {
    protected Handler handler;
    protected TextView timeLeftText;
    protected TextView nameText;
    protected NotificationBadge badge;
    protected SharedPreferences prefs;

    public CustomLevelsCardHolder(View itemView, Handler handler) {
        super(itemView);
        this.handler = handler;
        timeLeftText = (TextView) itemView.findViewById(R.id.WorldItem_UserCreatedTimeLeft);
        nameText = (TextView) itemView.findViewById(R.id.WorldItem_UserCreatedName);
        badge = (NotificationBadge) itemView.findViewById(R.id.WorldItem_UserCreatedNotificationContainer);
    }

    /**
     * Each run reposts itself after 1000 ms, so the loop continues until reset clears the
     * handler's callbacks.
     */
    private void scheduleCountdown() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Calendar tomorrow = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                tomorrow.add(Calendar.DATE, 1);
                tomorrow.set(Calendar.HOUR_OF_DAY, 0);
                tomorrow.set(Calendar.MINUTE, 0);
                tomorrow.set(Calendar.MILLISECOND, 0);
                tomorrow.set(Calendar.SECOND, 0);

                Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

                // Worked example: at 22:30:15 GMT the difference is 5,385,000 ms, which is shown
                // as "More in 01:29:45".
                long difference =  tomorrow.getTimeInMillis() - now.getTimeInMillis();
                long seconds = (difference / 1000) % 60;
                long minutes = (difference / (1000 * 60)) % 60;
                long hours = (difference / (1000 * 60 * 60)) % 24;

                String time = String.format("More in %02d:%02d:%02d", hours, minutes, seconds);
                if (timeLeftText != null) {
                    timeLeftText.setText(time);
                }
                scheduleCountdown();
            }
        }, 1000);
    }

    private void refreshBadge() {
        // Posting to the badge view queues the preference read and the badge update on that view's
        // thread.
        badge.post(new Runnable() {
            @Override
            public void run() {
                int number = badgeNumber();
                badge.setNumber(number);
            }
        });
    }

    private int daysSinceOpen() {
        // A missing LAST_TIME_OPENED defaults to now, which gives 0 days and a badge of 0.
        long last = prefs.getLong("LAST_TIME_OPENED", new Date().getTime());
        long now = new Date().getTime();
        // Integer division counts only whole days: 216,000,000 ms (2.5 days) gives 2, and
        // badgeNumber turns that into 10.
        long days = (now - last) / 86400000L;
        return (int) days;
    }

    private int badgeNumber() {
        return daysSinceOpen() * 5;
    }


    @Override
    public void reset() {
        super.reset();
        handler.removeCallbacksAndMessages(null);
        timeLeftText.setVisibility(View.GONE);
        nameText.setVisibility(View.GONE);
        badge.setNumber(0);
    }

    @Override
    public void bind(Context context, WorldCard card) {
        super.bind(context, card);
        timeLeftText.setVisibility(View.VISIBLE);
        nameText.setVisibility(View.VISIBLE);
        // prefs is assigned here, before refreshBadge, because the badge task reads it.
        prefs = context.getSharedPreferences("com.dorrevo.bikerace.customLevelsCard", Context.MODE_PRIVATE);
        refreshBadge();
        scheduleCountdown();
    }
}
