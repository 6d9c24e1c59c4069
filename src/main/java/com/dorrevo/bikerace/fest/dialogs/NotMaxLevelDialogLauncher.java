/*
 * Prepares a bike dialog saying that a ranked bike is not at max level, with one button routed to
 * onClickListener. The arguments mirror MissingBikeDialogLauncher, except that the rank is given
 * and the bike type is null. The timer texts are null, with 0 remaining time.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.dorrevo.bikerace.fest.FestRank;
import com.xinggang.motofree.R;

public class NotMaxLevelDialogLauncher {
    FestGenericBikeDialog dialog;

    public NotMaxLevelDialogLauncher(Context context, FestRank rank, View.OnClickListener onClickListener) {
        Resources resources = context.getResources();
        String title = resources.getString(R.string.Fest_Not_Level_Max_Title);
        String description = resources.getString(R.string.Fest_Not_Level_Max_Description);
        dialog = new FestGenericBikeDialog(
                context,
                title,
                description,
                rank,
                null,
                true,
                resources.getString(R.string.Fest_Not_Level_Max_Button),
                onClickListener,
                null,
                0l,
                null,
                null);
    }

    /**
     * show does nothing when dialog is null.
     */
    public void show() {
        if (dialog != null)
            dialog.show();
    }
}
