/*
 * Prepares a bike dialog saying that a ranked bike is busy. It shows a countdown from
 * remainingTime, a text for when the timer runs out, and an extra line. It has no action button:
 * the button arguments are false or null, and only the rank and the timer arguments carry values.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.content.res.Resources;

import com.dorrevo.bikerace.fest.FestRank;
import com.xinggang.motofree.R;

public class BikeInUseDialogLauncher {
    FestGenericBikeDialog dialog;

    public BikeInUseDialogLauncher(Context context, FestRank rank, long remainingTime) {
        Resources resources = context.getResources();
        String title = resources.getString(R.string.Fest_Bike_In_Use_Title);
        String description = resources.getString(R.string.Fest_Bike_In_Use_Description);
        String timerPrefix = resources.getString(R.string.Fest_Bike_In_Use_TimerPrefix);
        // Arguments are positional: the rank fills the slot where MissingBikeDialogLauncher passes
        // null, and the bike type slot is null here instead.
        dialog = new FestGenericBikeDialog(
                context,
                title,
                description,
                rank,
                null,
                false,
                null,
                null,
                timerPrefix,
                remainingTime,
                resources.getString(R.string.Fest_Bike_In_Use_TimerOver),
                resources.getString(R.string.Fest_Bike_In_Use_ExtraText));
    }

    public void show() {
        if (dialog != null)
            dialog.show();
    }
}
