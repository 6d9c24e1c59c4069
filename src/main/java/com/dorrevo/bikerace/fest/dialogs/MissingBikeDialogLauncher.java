/*
 * Prepares a bike dialog for a missing bike type, with one button labelled from resources whose
 * click goes to onClickListener. It passes no rank and no timer: the prefix, over and extra texts
 * are null, and the remaining time is 0.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.dorrevo.bikerace.Bike.BikeType;
import com.xinggang.motofree.R;

public class MissingBikeDialogLauncher {
    FestGenericBikeDialog dialog;

    public MissingBikeDialogLauncher(Context context, BikeType bikeType, View.OnClickListener onClickListener) {
        Resources resources = context.getResources();
        String title = resources.getString(R.string.Fest_Missing_Bike_Title);
        String description = resources.getString(R.string.Fest_Missing_Bike_Description);
        // The bike type is given in place of a rank, the reverse of NotMaxLevelDialogLauncher.
        dialog = new FestGenericBikeDialog(
                context,
                title,
                description,
                null,
                bikeType,
                true,
                resources.getString(R.string.Fest_Missing_Bike_Button),
                onClickListener,
                null,
                0l,
                null,
                null);
    }

    public void show() {
        if (dialog != null)
            dialog.show();
    }
}
