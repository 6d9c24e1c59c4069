/*
 * Shows a chest image that jumps repeatedly, with Open, Open all and Cancel buttons. showChest
 * picks the image from the chest's rarity and bike flag. It then chains two animations so that
 * each one's end starts the other, giving a loop of a jump, a 500 ms hold, then another jump. Open
 * and Open all dismiss before calling the caller's listener, while Cancel only dismisses.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.fest.views.OpenBoxAnimationView;
import com.xinggang.motofree.R;

public class OpenChestDialog extends BaseDialog {
    /**
     * Listener that only dismisses, bound to the cancel button.
     */
    private View.OnClickListener cancelListener = new android.view.View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private final ImageView chestImage;
    private final View openButton;
    private final View openAllButton;
    private final View cancelButton;
    /**
     * Both animations are kept in fields because each one's end listener starts the other.
     */
    private Animation jumpAnimation;
    private AlphaAnimation fadeAnimation;

    public OpenChestDialog(Context context, PlayerProfile.Chest chest, View.OnClickListener manageOpen, View.OnClickListener manageOpenAll) {
        super(context, R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fest_open_chest_dialog, null);

        chestImage = (ImageView) view.findViewById(R.id.Fest_Open_Chest_Dialog_Chest_Image);
        openButton = view.findViewById(R.id.Fest_Open_Chest_Dialog_OpenChest_Button);
        openAllButton = view.findViewById(R.id.Fest_Open_Chest_Dialog_OpenAll_Button);
        cancelButton = view.findViewById(R.id.Fest_Open_Chest_Dialog_Cancel_Button);

        showChest(chest);
        bindButtons(manageOpen, manageOpenAll, cancelListener);
        setContentView(view);
        setupView(context, view);
    }

    /**
     * chest must be non-null; its rarity and isBike choose the drawable through
     * OpenBoxAnimationView.
     */
    private void showChest(PlayerProfile.Chest chest) {
        chestImage.setImageResource(OpenBoxAnimationView.getOpenAnimationRes(chest.getRarity(),chest.isBike()));
        jumpAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.box_jump);
        // Alpha from 1 to 1 keeps the image fully opaque, so this animation serves only as a 500
        // ms pause between jumps.
        fadeAnimation = new AlphaAnimation(1, 1);
        fadeAnimation.setDuration(500);
        jumpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Restarting on end gives an endless jump-and-pause cycle while the image keeps
                // animating.
                if (fadeAnimation != null)
                    chestImage.startAnimation(fadeAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (jumpAnimation != null)
                    chestImage.startAnimation(jumpAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // Starts the cycle with the jump; both listeners are attached first, so the first end is
        // caught.
        chestImage.startAnimation(jumpAnimation);
    }

    /**
     * The cancelListener parameter shadows the field of the same name, and the constructor passes
     * the field in. manageOpen and manageOpenAll are required, because they are called without a
     * null check after dismiss.
     */
    private void bindButtons(final View.OnClickListener manageOpen, final View.OnClickListener manageOpenAll, final View.OnClickListener cancelListener) {
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                manageOpen.onClick(v);
            }
        });

        openAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                manageOpenAll.onClick(v);
            }
        });

        cancelButton.setOnClickListener(cancelListener);
    }

}
