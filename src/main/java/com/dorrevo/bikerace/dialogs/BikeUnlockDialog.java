package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.achievements.Achievement;
import com.dorrevo.bikerace.achievements.AchievementList;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.views.AchievementItemView;
import com.xinggang.motofree.R;

/**
 * The bike that a group of achievements gives. Once the player owns it, the dialog announces it
 * with a "ride it" button; while it is still locked it lists the achievements that unlock it and,
 * for a bike the store sells, a "get it in the shop" button. Either button hands the bike to its
 * listener and closes the dialog.
 */
public class BikeUnlockDialog extends BaseDialog {

    public interface UnlockListener {
        void onUnlock(BikeType bikeType);
    }

    private final BikeType bike;

    public BikeUnlockDialog(Context context, AchievementList achievements, final UnlockListener rideListener, final UnlockListener shopListener) {
        super(context, R.style.CustomDialogTheme);
        bike = AchievementTracker.bikeFor(achievements);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.bike_unlock_dialog, null);

        TextView title = (TextView) rootView.findViewById(R.id.BikeUnlock_Title);
        TextView name = (TextView) rootView.findViewById(R.id.BikeUnlock_BikeName);
        ImageView image = (ImageView) rootView.findViewById(R.id.BikeUnlock_BikeImage);
        ViewGroup achievementRows = (ViewGroup) rootView.findViewById(R.id.BikeUnlock_Achievements);
        View rideButton = rootView.findViewById(R.id.BikeUnlock_RideButton);
        View shopButton = rootView.findViewById(R.id.BikeUnlock_ShopButton);

        // isBikeAvailable is true while the bike can still be had, i.e. the player lacks it.
        boolean owned = bike != null && !GameProgress.getInstance().isBikeAvailable(bike);
        boolean sold = bike != null && bike.getIds(context).length > 0 && !bike.isFest() && !bike.isWorldCup();

        title.setText(owned ? R.string.BikeUnlock_Unlocked : R.string.BikeUnlock_Locked);
        if (bike != null) {
            name.setText(" " + bike.getName(context) + " ");
            image.setImageResource(bike.getDrawableRes());
        }

        achievementRows.removeAllViews();
        if (achievements != null && !owned) {
            for (Achievement a : achievements.getAchievements()) {
                achievementRows.addView(new AchievementItemView(context, a, false, false));
            }
        }

        rideButton.setVisibility(owned ? View.VISIBLE : View.GONE);
        shopButton.setVisibility(!owned && sold ? View.VISIBLE : View.GONE);
        rideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rideListener != null && bike != null) {
                    rideListener.onUnlock(bike);
                }
                dismiss();
            }
        });
        shopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shopListener != null && bike != null) {
                    shopListener.onUnlock(bike);
                }
                dismiss();
            }
        });
        rootView.findViewById(R.id.BikeUnlock_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setupView(context, rootView);
        setContentView(rootView);
    }

    /** A dialog without a bike has nothing to show and closes at once. */
    @Override
    public void show() {
        if (bike == null) {
            dismiss();
        } else {
            super.show();
        }
    }
}
