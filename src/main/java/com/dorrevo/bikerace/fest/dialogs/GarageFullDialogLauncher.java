/*
 * Builds a garage-full dialog showing the current slots and item count, with three buttons: level
 * up, add slots and go to garage. Only the middle button passes true for the third and last
 * arguments, matching the priced buttons in AddSlotsDialogLauncher. The dialog is built in the
 * constructor and shown later through show().
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.xinggang.motofree.R;

public class GarageFullDialogLauncher {
    GenericButtonsDialog dialog;

    public GarageFullDialogLauncher(Context context,
                                    int currentSlots,
                                    int itemsNumber,
                                    int addSlots1,
                                    int addSlots2,
                                    View.OnClickListener onClickListener1,
                                    View.OnClickListener onClickListener2,
                                    View.OnClickListener onClickListener3) {
        Resources resources = context.getResources();
        String title = resources.getString(R.string.Fest_Garage_Full_Title);
        String currentSlotsText = resources.getString(R.string.Fest_Dialog_CurrentSlots, currentSlots);
        String itemsNumberText = resources.getString(R.string.Fest_Dialog_ItemsNumber, itemsNumber);

        GenericButtonsDialog.Builder builder = new GenericButtonsDialog.Builder(context);
        builder.setText(title, currentSlotsText, itemsNumberText);
        builder.setButton(1, false, false, resources.getString(R.string.Fest_Garage_Full_LevelUp), onClickListener1, false);
        // The label is formatted with addSlots1 and then addSlots2. These fill the same two format
        // positions that AddSlotsDialogLauncher fills with a price and a slot count.
        builder.setButton(2, false, true, resources.getString(R.string.Fest_Dialog_AddSlots, addSlots1,addSlots2), onClickListener2, true);
        builder.setButton(3, false, false, resources.getString(R.string.Fest_Garage_Full_GoToGarage), onClickListener3, false);
        dialog = builder.build();
    }

    /**
     * show does nothing if build produced null.
     */
    public void show() {
        if (dialog != null)
            dialog.show();
    }
}
