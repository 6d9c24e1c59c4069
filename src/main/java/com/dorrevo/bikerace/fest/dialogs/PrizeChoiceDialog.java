/*
 * Shows two prize boxes, ranked from the first two FestRank entries, and has the player open both,
 * one at a time. Tapping a box hides the dialog and asks the FestActivity to open that rank's
 * definition. When an opening ends, the shared OnBoxOpenListener shows the dialog again, and after
 * the second close it dismisses and calls the OnCompleteListener. The clicked flag blocks other
 * taps while a box is opening, and each box button removes its own listener after use.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.views.OpenBoxAnimationView;
import com.xinggang.motofree.R;

import java.util.ArrayList;

public class PrizeChoiceDialog extends BaseDialog {

    /**
     * Set from a tap until the opened box closes; both box buttons check it, so only one box opens
     * at a time.
     */
    boolean clicked = false;

    public PrizeChoiceDialog(final FestActivity activity, ArrayList<FestRank> festRanks, final OnCompleteListener listener) {
        super(activity, R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.fest_tutorial_1, null);

        final FestRank bronzeRank;
        final FestRank silverRank;

        // politely ordering
        if (festRanks.get(0).getRarity() < festRanks.get(1).getRarity()) {
            bronzeRank = festRanks.get(0);
            silverRank = festRanks.get(1);
        } else {
            bronzeRank = festRanks.get(1);
            silverRank = festRanks.get(0);
        }

        final OpenBoxAnimationView.OnBoxOpenListener openListener = new OpenBoxAnimationView.OnBoxOpenListener() {
            // Counts finished openings across both boxes. The listener is shared, so the second
            // close ends the dialog whichever box was opened.
            private int openCount = 0;
            @Override
            public void onBoxClosed() {
                PrizeChoiceDialog.this.clicked = false;
                openCount++;
                // The dialog is shown before the count check. After the first box it comes back
                // for the second choice, and after the second it is shown and then dismissed at
                // once.
                PrizeChoiceDialog.this.show();
                if (openCount >= 2) {
                    dismiss();
                    listener.onComplete();
                }
            }

            @Override
            public void setClickHandler(View.OnClickListener clickHandler) {

            }
        };

        final View button1 = contentView.findViewById(R.id.Fest_Tutorial_1_ButtonPrize1);
        final ImageView box1 = (ImageView) contentView.findViewById(R.id.Fest_Tutorial_1_BoxBronze);
        box1.setImageResource(drawableForBox(bronzeRank.getRarity()));
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag and the removed listener together mean a box can be opened once, and
                // not while the other one is opening.
                if (!PrizeChoiceDialog.this.clicked) {
                    PrizeChoiceDialog.this.clicked = true;
                    button1.setOnClickListener(null);
                    activity.openBox(bronzeRank.getDefinition(), openListener);
                    ((ImageView)view).getDrawable().mutate().setAlpha(120);
                    // mutate gives these views their own drawable state, so dimming to alpha 120
                    // of 255 leaves other views that use the same image unchanged. The tapped view
                    // is cast to ImageView, so the button element in the layout must be one.
                    box1.getDrawable().mutate().setAlpha(120);
                    // Hiding instead of dismissing keeps the dialog and its flags alive until
                    // onBoxClosed shows it again.
                    hide();
                }
            }
        });
        final View button2 = contentView.findViewById(R.id.Fest_Tutorial_1_ButtonPrize2);
        final ImageView box2 = (ImageView) contentView.findViewById(R.id.Fest_Tutorial_1_BoxSilver);
        box2.setImageResource(drawableForBox(silverRank.getRarity()));
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!PrizeChoiceDialog.this.clicked) {
                    PrizeChoiceDialog.this.clicked = true;
                    button2.setOnClickListener(null);
                    activity.openBox(silverRank.getDefinition(), openListener);
                    ((ImageView)view).getDrawable().mutate().setAlpha(120);
                    box2.getDrawable().mutate().setAlpha(120);
                    hide();
                }
            }
        });

        setContentView(contentView);
        setupView(activity, contentView);
        // The back key and outside taps do not close the dialog; it ends through onBoxClosed.
        setCancelable(false);
    }

    /**
     * A rarity below 1 maps to the bronze box image and any other value to silver: rarity 0 gives
     * bronze, and 1 or 3 give silver.
     */
    private static int drawableForBox(int score) {
        return score < 1 ? R.drawable.bronze_00000 : R.drawable.silver_00000;
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
