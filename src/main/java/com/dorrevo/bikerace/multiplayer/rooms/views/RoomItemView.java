/*
 * Draws one room row: the group name, the player's ordinal position, a countdown to the turn's
 * end, and an action button whose icon and caption depend on the room's state. setRoom stores the
 * room and redraws everything. updateCountdown is public so a caller can refresh the clock, and it
 * also re-evaluates the button. Both click handlers read the room field at click time, so they
 * pass the room most recently set, or null before setRoom.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.multiplayer.rooms.Room;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class RoomItemView extends RelativeLayout{

    public interface OnButtonClickListener {
        void onClick(Room room);
    }

    public interface OnDeleteListener {
        void onDelete(Room room);
    }

    private ImageView buttonContainer;

    private TextView nameText;
    private TextView endDateText;
    private TextView positionText;
    private TextView buttonCaption;

    /**
     * Room currently bound. When it is null, the position reads Not ranked and the name, countdown
     * and button keep whatever they showed before.
     */
    private Room room;

    /**
     * Background drawables for the three button states that updateButton chooses between.
     */
    private int playIconRes = R.drawable.multi_bt_play;
    private int resultsIconRes = R.drawable.multiplayer_room_btn_results;
    private int enterIconRes = R.drawable.multiplayer_room_btn_enter;

    public RoomItemView(Context context, final OnButtonClickListener buttonListener, final OnDeleteListener deleteListener) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.multiplayer_room_item_view, this);

        buttonContainer = (ImageView) this.findViewById(R.id.Multiplayer_Button_Container);
        View deleteListContainer = this.findViewById(R.id.MultiplayerRoomItem_Button_Delete);
        nameText = (TextView) this.findViewById(R.id.MultiplayerItem_Name_Text);
        endDateText = (TextView) this.findViewById(R.id.MultiplayerRoomItem_EndDate);
        positionText = (TextView) this.findViewById(R.id.MultiplayerRoomItem_Position);
        buttonCaption = (TextView)this.findViewById(R.id.MultiplayerItem_Button_TextCaption);

        buttonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                buttonListener.onClick(room);
            }
        });

        deleteListContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickView) {
                deleteListener.onDelete(room);
            }
        });
    }

    public void setRoom(Room room) {
        this.room = room;
        updateViews();
    }

    private void updateViews() {
        if (this.room != null) {
            nameText.setText(this.room.getGroupName()+ " ");
        }
        positionText.setText(this.getPosition() + " ");
        updateCountdown();
    }

    /**
     * Builds an English ordinal. Numbers ending in 11, 12 or 13 take th; all others take the
     * suffix indexed by the last digit. For example, 22 gives 22 % 100 = 22 and 22 % 10 = 2, so
     * 22nd, while 112 gives 112 % 100 = 12, so 112th. Zero or negative positions read Not ranked.
     */
    private String getPosition() {
        if (this.room != null) {
            int position = this.room.getPosition();
            if (position > 0) {
                String suffix;
                switch (position % 100) {
                    case 11:
                    case 12:
                    case 13:
                        suffix = "th";
                        break;
                    default:
                        suffix = new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th"}[position % 10];
                        break;
                }
                return String.format("%d%s", position, suffix);
            }
        }
        return "Not ranked";
    }

    /**
     * Does nothing without a room. With a room but no turn end date, the countdown text is left as
     * it was and only the button is refreshed.
     */
    public void updateCountdown() {
        if (this.room != null) {
            Date endDate = this.room.getTurnEndsAt();
            if (endDate != null) {
                // Measured against NtpTime.currentTime(); an end date already in the past is
                // clamped to zero, so the display stops at 00:00:00.
                long remaining = endDate.getTime() - NtpTime.currentTime().getTime();
                if (remaining < 0) {
                    remaining = 0;
                }

                // Hours do not wrap at 24, and minutes and seconds are the remainders after whole
                // hours and whole minutes. For example, 3,723,000 ms gives 1 h, 62 - 60 = 2 min
                // and 3723 - 3720 = 3 s, so 01:02:03, and 90,000,000 ms gives 25:00:00.
                String hms = String.format("%02d:%02d:%02d",
                        TimeUnit.MILLISECONDS.toHours(remaining),
                        TimeUnit.MILLISECONDS.toMinutes(remaining) -
                                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remaining)),
                        TimeUnit.MILLISECONDS.toSeconds(remaining) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining))
                );

                endDateText.setText("ENDS IN " + hms + " ");

            }

            updateButton();
        }
    }

    /**
     * Joined takes precedence over active, so a joined room shows RESULTS even while it is active.
     * A room that is neither joined nor active, or a null room, shows ENTER.
     */
    private void updateButton() {
        if (this.room != null && this.room.isJoined()) {
            this.buttonContainer.setBackgroundResource(resultsIconRes);
            this.buttonCaption.setText("RESULTS ");
        }
        else if (this.room != null && this.room.isActive()) {
            this.buttonContainer.setBackgroundResource(playIconRes);
            this.buttonCaption.setText("PLAY ");
        }
        else {
            this.buttonContainer.setBackgroundResource(enterIconRes);
            this.buttonCaption.setText("ENTER ");
        }
    }
}
