/*
 * Builds the popup for a locked world in one of two forms. The VIP form has three subscription
 * plan buttons. The standard form has multiplayer, random and unlock buttons plus a notification
 * badge. Both forms share the title, thumbnail, up to two requirement rows and a cancel button.
 * Caller listeners are wrapped so the dialog closes around each action: plan buttons run the
 * action and then close via onBackPressed, while standard buttons dismiss first and then run the
 * action.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.views.NotificationBadge;
import com.dorrevo.bikerace.vip.VipManager;
import com.xinggang.motofree.R;

public class WorldLockedDialog extends BaseDialog {

    /**
     * Wrappers assigned only by setupWorldButtons; in the VIP form they stay null.
     */
    private View.OnClickListener multiplayerListener;
    private View.OnClickListener randomListener;
    private View.OnClickListener unlockListener;

    public WorldLockedDialog(
            final boolean isVip,
            final Context context,
            final int basicConditionStars,
            final int basicConditionProgress,
            final int multiplayerWinsCondition,
            final int multiplayerWinsProgress,
            final int multiplayerGamesCondition,
            final int multiplayerGamesProgress,
            final int friendsCondition,
            final int friendsProgress,
            final boolean noLimitCondition,
            final boolean multiplayerPlayerAllowed,
            final boolean easperMinimum0Allowed,
            final boolean easperMinimum1Allowed,
            final boolean easperMinimum2Allowed,
            final boolean easperMinimum3Allowed,
            final int worldId,
            final boolean unlockEnabled,
            final View.OnClickListener randomListener,
            final View.OnClickListener multiplayerListener,
            final View.OnClickListener unlockListener,
            final View.OnClickListener weeklyListener,
            final View.OnClickListener monthlyListener,
            final View.OnClickListener yearlyListener,
            String source) {
        super(context, R.style.CustomDialogTheme);

        // isVip picks the form. The plan listeners and source reach only the VIP form; the random,
        // multiplayer and unlock listeners and unlockEnabled reach only the standard form.
        if (isVip) {
            setupVipLockedView(context, worldId, basicConditionStars, basicConditionProgress,
                    multiplayerWinsCondition, multiplayerWinsProgress, multiplayerGamesCondition,
                    multiplayerGamesProgress, friendsCondition, friendsProgress, noLimitCondition,
                    multiplayerPlayerAllowed, easperMinimum0Allowed, easperMinimum1Allowed,
                    easperMinimum2Allowed, easperMinimum3Allowed, weeklyListener, monthlyListener, yearlyListener, source);
        } else {
            setupWorldLockedView(context, basicConditionStars, basicConditionProgress,
                    multiplayerWinsCondition, multiplayerWinsProgress, multiplayerGamesCondition,
                    multiplayerGamesProgress, friendsCondition, friendsProgress, noLimitCondition,
                    multiplayerPlayerAllowed, easperMinimum0Allowed, easperMinimum1Allowed,
                    easperMinimum2Allowed, easperMinimum3Allowed, worldId, unlockEnabled, randomListener, multiplayerListener,
                    unlockListener);
        }
    }

    private void setupVipLockedView (
        Context context,
        final int worldId,
        final int basicConditionStars,
        final int basicConditionProgress,
        final int multiplayerWinsCondition,
        final int multiplayerWinsProgress,
        final int multiplayerGamesCondition,
        final int multiplayerGamesProgress,
        final int friendsCondition,
        final int friendsProgress,
        final boolean noLimitCondition,
        final boolean multiplayerPlayerAllowed,
        final boolean easperMinimum0Allowed,
        final boolean easperMinimum1Allowed,
        final boolean easperMinimum2Allowed,
        final boolean easperMinimum3Allowed,
        View.OnClickListener weeklyListener,
        View.OnClickListener monthlyListener,
        View.OnClickListener yearlyListener,
        String source
    ) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The shared helpers look up the WLD_ ids in this view, so this layout must contain them
        // as well as the three Vip_WorldLockedDialog buttons.
        final View view = inflater.inflate(R.layout.vip_world_locked_dialog, null);

        setLockedTitle(context, view, worldId);
        setThumbnail(context, view, worldId);
        setupConditions(context, view,
                basicConditionStars, basicConditionProgress, multiplayerWinsCondition,
                multiplayerWinsProgress, multiplayerGamesCondition, multiplayerGamesProgress,
                friendsCondition, friendsProgress,
                noLimitCondition, multiplayerPlayerAllowed,
                easperMinimum0Allowed, easperMinimum1Allowed, easperMinimum2Allowed,
                easperMinimum3Allowed);
        setupVipButtons(view, weeklyListener, monthlyListener, yearlyListener, source);
        setupCancelButton(view);

        // Fonts are applied after every text has been set and before the view becomes the content.
        FontHelper.applyFontsPadded(context, view);
        setContentView(view);
    }

    private void setupWorldLockedView(final Context context,
            final int basicConditionStars,
            final int basicConditionProgress,
            final int multiplayerWinsCondition, final int multiplayerWinsProgress,
            final int multiplayerGamesCondition, final int multiplayerGamesProgress,
            final int friendsCondition, final int friendsProgress,
            final boolean noLimitCondition,
            final boolean multiplayerPlayerAllowed, final boolean easperMinimum0Allowed, final boolean easperMinimum1Allowed , final boolean easperMinimum2Allowed,final boolean easperMinimum3Allowed,
            final int worldId, final boolean unlockEnabled,
            final View.OnClickListener randomListener, final View.OnClickListener multiplayerListener,
            final View.OnClickListener unlockListener) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.world_locked_dialog, null);

        setLockedTitle(context, view, worldId);
        setThumbnail(context, view, worldId);
        setupConditions(context, view,
                basicConditionStars, basicConditionProgress, multiplayerWinsCondition,
                multiplayerWinsProgress, multiplayerGamesCondition, multiplayerGamesProgress,
                friendsCondition, friendsProgress,
                noLimitCondition, multiplayerPlayerAllowed,
                easperMinimum0Allowed, easperMinimum1Allowed, easperMinimum2Allowed,
                easperMinimum3Allowed);
        // unlockEnabled arrives in setupWorldButtons as its hasVip parameter and controls whether
        // the unlock button is shown.
        setupWorldButtons(view, multiplayerListener, randomListener, unlockListener, unlockEnabled);
        setupCancelButton(view);
        // Only the standard form has the multiplayer notification badge.
        setupBadge(view);

        FontHelper.applyFontsPadded(context, view);
        setContentView(view);
    }

    private void setLockedTitle(Context context, final View view, int worldId) {
        final TextView title = (TextView) view.findViewById(R.id.WLD_Dialog_Title);
        // For a world whose registry name is N, the title reads "N is locked".
        title.setText(String.format("%s is locked", WorldRegistry.getWorldName(context, worldId)));
    }

    private void setThumbnail(Context context, final View view, int worldId) {
        final ImageView worldImage = (ImageView) view.findViewById(R.id.WLD_Thumbnail_image);
        worldImage.setImageResource(WorldRegistry.getWorldThumbnail(context, worldId));
    }

    private void setupConditions(Context context, final View view,
            final int basicConditionStars,
            final int basicConditionProgress,
            final int multiplayerWinsCondition, final int multiplayerWinsProgress,
            final int multiplayerGamesCondition, final int multiplayerGamesProgress,
            final int friendsCondition, final int friendsProgress,
            final boolean noLimitCondition,
            final boolean multiplayerPlayerAllowed,

            final boolean easperMinimum0Allowed,
            final boolean easperMinimum1Allowed,
            final boolean easperMinimum2Allowed,
            final boolean easperMinimum3Allowed) {
        // The top row has its own container around the count and a star icon, which only the star
        // requirement uses.
        final View row1 = view.findViewById(R.id.WLD_Top_Condition_Layout);
        final TextView label1 = (TextView) view.findViewById(R.id.WLD_Top_Condition_Message);
        final TextView label1Condition = (TextView) view.findViewById(R.id.WLD_Top_Condition_Count);
        final View row1ConditionCountLayout = view.findViewById(R.id.WLD_Top_Condition_Count_Layout);
        final View row1CheckImage = view.findViewById(R.id.WLD_Top_Condition_Check);
        final View row1StarImage = view.findViewById(R.id.WLD_Top_Condition_Star);
        final ConditionRow conditionRow1 = new ConditionRow(label1, label1Condition, row1ConditionCountLayout, row1CheckImage, row1);

        final View row2 = view.findViewById(R.id.WLD_Bottom_Layout);
        final TextView label2 = (TextView) view.findViewById(R.id.WLD_Bottom_Condition_Message);
        final TextView label2Condition = (TextView) view.findViewById(R.id.WLD_Bottom_Condition_Count);
        final View row2CheckImage = view.findViewById(R.id.WLD_Bottom_Condition_Check);
        // The bottom row has no separate count container, so its count label is passed as both
        // count and countLayout. A met condition therefore hides the label itself.
        final ConditionRow conditionRow2 = new ConditionRow(label2, label2Condition, label2Condition, row2CheckImage, row2);

        Resources resources = context.getResources();
        // currentRow starts at the top row and moves to the bottom row after any shown
        // requirement. The first positive requirement fills the top row, and each later one writes
        // into the bottom row, replacing what was there. For example, with stars 0, wins 3, games
        // 5 and friends 2: wins go on top, games go on the bottom, and then friends overwrite
        // games.
        ConditionRow currentRow = conditionRow1;

        // A count of zero or less means the requirement is absent and takes no row.
        if (basicConditionStars > 0) {
            row1StarImage.setVisibility(View.VISIBLE);
            // With 40 stars needed and 25 earned, the row shows "(25/40)" with the count visible.
            // With 40 or more earned, the count is hidden and the check mark is shown instead.
            currentRow.showCondition(String.format(resources.getString(R.string.World_UnlockDialogBasicCondition), basicConditionStars), String.format("(%d/%d)", basicConditionProgress, basicConditionStars), (basicConditionProgress >= basicConditionStars));
            currentRow = conditionRow2;
        }

        if (multiplayerWinsCondition > 0) {
            // The format resource takes the count and then a plural suffix: a count of 1 gives "",
            // and 2 or more gives "s".
            currentRow.showCondition(String.format(resources.getString(R.string.World_UnlockDialogExtraConditionMultiWins), multiplayerWinsCondition, (multiplayerWinsCondition > 1) ? "s" : ""), String.format("(%d/%d)", multiplayerWinsProgress, multiplayerWinsCondition), (multiplayerWinsProgress >= multiplayerWinsCondition));
            currentRow = conditionRow2;
        }

        if (multiplayerGamesCondition > 0) {
            currentRow.showCondition(String.format(resources.getString(R.string.World_UnlockDialogExtraConditionMultiGames), multiplayerGamesCondition, (multiplayerGamesCondition > 1) ? "s" : ""), String.format("(%d/%d)", multiplayerGamesProgress, multiplayerGamesCondition), (multiplayerGamesProgress >= multiplayerGamesCondition));
            currentRow = conditionRow2;
        }

        // currentRow is not advanced here because no requirement follows.
        if (friendsCondition > 0) {
            currentRow.showCondition(String.format(resources.getString(R.string.World_UnlockDialogExtraConditionMultiFriends), friendsCondition, (friendsCondition > 1) ? "s" : ""), String.format("(%d/%d)", friendsProgress, friendsCondition), (friendsProgress >= friendsCondition));
        }
    }

    private void setupVipButtons(final View view, final View.OnClickListener weeklyListener,
            final View.OnClickListener monthlyListener, final View.OnClickListener yearlyListener,
            final String source) {
        final TextView weeklyButton = (TextView) view.findViewById(R.id.Vip_WorldLockedDialog_Button1);
        final TextView monthlyButton = (TextView) view.findViewById(R.id.Vip_WorldLockedDialog_Button2);
        final TextView yearlyButton = (TextView) view.findViewById(R.id.Vip_WorldLockedDialog_Button3);

        // Order per press: log the plan under source, run the caller's action, then close through
        // onBackPressed. The caller's listeners are called without a null check, so they must be
        // non-null.
        weeklyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().trackSubscriptionButtonPressed(source, "ButtonWeekly");
                weeklyListener.onClick(view);
                WorldLockedDialog.this.onBackPressed();
            }
        });
        monthlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().trackSubscriptionButtonPressed(source, "ButtonMonthly");
                monthlyListener.onClick(view);
                WorldLockedDialog.this.onBackPressed();
            }
        });
        yearlyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsTracker.getInstance().trackSubscriptionButtonPressed(source, "ButtonYearly");
                yearlyListener.onClick(view);
                WorldLockedDialog.this.onBackPressed();
            }
        });

        // A new listener instance per button. Returning false leaves the click handlers above in
        // effect.
        weeklyButton.setOnTouchListener(new ButtonTouchListener());
        monthlyButton.setOnTouchListener(new ButtonTouchListener());
        yearlyButton.setOnTouchListener(new ButtonTouchListener());

        // Prices are set after the listeners. The layout's texts remain when the manager is
        // missing or has no prices.
        setVipPrices(weeklyButton, monthlyButton, yearlyButton);
    }

    private void setVipPrices(TextView weeklyButton, TextView monthlyButton, TextView yearlyButton) {
        VipManager vipManager = VipManager.getInstance();
        if (vipManager != null && vipManager.hasPrices()) {
            weeklyButton.setText(vipManager.getFormattedPrice0());
            monthlyButton.setText(vipManager.getFormattedPrice1());
            yearlyButton.setText(vipManager.getFormattedPrice2());
        }
    }

    private void setupWorldButtons(final View view, final View.OnClickListener multiplayerListener, final View.OnClickListener randomListener, final View.OnClickListener unlockListener, boolean hasVip) {
        final View multiplayerButton = view.findViewById(R.id.WLD_Multiplayer_Btn);
        final View randomButton = view.findViewById(R.id.WLD_Random_Btn);
        final View unlockButton = view.findViewById(R.id.WLD_Unlock_Btn);

        final View multiplayerLocked = view.findViewById(R.id.WLD_Multiplayer_Locked);
        final View randomLocked = view.findViewById(R.id.WLD_Random_Locked);

        // Inside each wrapper, the name refers to the captured method parameter, which shadows the
        // field. The wrapper therefore calls the caller's listener, not itself. It dismisses
        // first, and a null caller listener leaves the button only closing the dialog.
        this.multiplayerListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorldLockedDialog.this.dismiss();
                if (multiplayerListener != null)
                    multiplayerListener.onClick(view);
            }
        };

        this.randomListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorldLockedDialog.this.dismiss();
                if (randomListener != null)
                    randomListener.onClick(view);
            }
        };

        this.unlockListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorldLockedDialog.this.dismiss();
                if (unlockListener != null)
                    unlockListener.onClick(view);
            }
        };

        // Multiplayer and random buttons only work when multiplayer is available
        if (!BuildFlags.isMultiplayerDisabled() && !GameProgress.getInstance().isUnderStarLimit()) {
            // When multiplayer is disabled or the player is under the star limit, the lock
            // overlays stay visible and these two buttons get no click listener from this method.
            multiplayerLocked.setVisibility(View.INVISIBLE);
            randomLocked.setVisibility(View.INVISIBLE);
            multiplayerButton.setOnClickListener(this.multiplayerListener);
            randomButton.setOnClickListener(this.randomListener);
        }

        // The listener is attached even when the button ends up hidden. GONE also removes the
        // button's space from the layout.
        unlockButton.setOnClickListener(this.unlockListener);
        if (hasVip == false) {
            unlockButton.setVisibility(View.GONE);
        }
    }

    private void setupCancelButton (final View view) {
        // Cancel calls dismiss directly rather than onBackPressed.
        final View cancelButton = view.findViewById(R.id.WLD_Dialog_Cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WorldLockedDialog.this.dismiss();
            }
        });
    }

    private void setupBadge(final View view) {
        final NotificationBadge badge = (NotificationBadge) view.findViewById(R.id.Multiplayer_Button_Notification_Containner);

        // post queues the Runnable on the view's UI thread, so the notification count is read when
        // the Runnable runs, not while the dialog is being built.
        badge.post(new Runnable() {
            @Override
            public void run() {
                int count = MultiplayerManager.getInstance().getNotificationCount();
                badge.setNumber(count);
            }
        });
    }

    /**
     * Holds the views of one requirement row so either row can be filled the same way by
     * setupConditions.
     */
    private class ConditionRow {
        TextView message;
        TextView count;
        View countLayout;
        View check;
        View row;

        public ConditionRow(TextView message, TextView count, View countLayout, View check, View row) {
            this.message = message;
            this.count = count;
            this.countLayout = countLayout;
            this.check = check;
            this.row = row;
        }

        /**
         * Always makes the row visible. A met condition swaps the count for the check mark; an
         * unmet one shows the count and hides the check mark.
         */
        public void showCondition(String message, String count, boolean complete) {
            if (complete) {
                countLayout.setVisibility(View.GONE);
                check.setVisibility(View.VISIBLE);
            } else {
                countLayout.setVisibility(View.VISIBLE);
                check.setVisibility(View.GONE);
            }
            this.message.setText(message);
            this.count.setText(count);
            row.setVisibility(View.VISIBLE);
        }
    }

    // Shrinks a button while pressed and restores it on release or when the touch leaves it.
    private class ButtonTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.setScaleX(0.95f);
                view.setScaleY(0.95f);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                view.setScaleX(1f);
                view.setScaleY(1f);
                // falls through
            case MotionEvent.ACTION_MOVE:

                Rect rect = new Rect(view.getLeft(), view.getTop(),
                        view.getRight(), view.getBottom());
                // Adding getLeft to the view-relative getX places the touch in rect's parent
                // coordinates. For example, with left 40 and right 240, a drag to x=-10 gives 30,
                // which is outside, so the press scale is undone.
                if (!rect.contains(view.getLeft() + (int) event.getX (), view.getTop() + (int) event.getY())) {
                    view.setScaleX(1f);
                    view.setScaleY(1f);
                }
                break;
            default:
                break;
            }
            return false;
        }
    }

}
