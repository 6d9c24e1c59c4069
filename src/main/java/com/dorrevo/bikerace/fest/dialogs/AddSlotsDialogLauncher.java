/*
 * Builds a two-button slot purchase dialog from string resources. The text shows a title, the
 * current slot count and the item count, and each button label combines a price with a slot
 * amount. The dialog is built once in the constructor and shown later through show().
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.xinggang.motofree.R;

public class AddSlotsDialogLauncher {
    GenericButtonsDialog dialog;

    public AddSlotsDialogLauncher(Context context,
                                  int currentSlots,
                                  int itemsNumber,
                                  int price1,
                                  int slots1,
                                  View.OnClickListener onClickListener1,
                                  int price2,
                                  int slots2,
                                  View.OnClickListener onClickListener2) {
        Resources resources = context.getResources();
        String title = resources.getString(R.string.Fest_Add_Slots_Title);
        String currentSlotsText = resources.getString(R.string.Fest_Dialog_CurrentSlots, currentSlots);
        String itemsNumberText = resources.getString(R.string.Fest_Dialog_ItemsNumber, itemsNumber);

        GenericButtonsDialog.Builder builder = new GenericButtonsDialog.Builder(context);
        builder.setText(title, currentSlotsText, itemsNumberText);
        // Both buttons use the same format string, filled with the price and then the slot count.
        // Each button has its own listener, so the caller tells the two offers apart by which
        // listener fires.
        builder.setButton(1, false, true, resources.getString(R.string.Fest_Dialog_AddSlots, price1,slots1), onClickListener1, true);
        builder.setButton(2, false, true, resources.getString(R.string.Fest_Dialog_AddSlots, price2,slots2), onClickListener2, true);
        dialog = builder.build();
    }

    /**
     * show does nothing if builder.build() gave back null, so it can be called without checking
     * first.
     */
    public void show() {
        if (dialog != null)
            dialog.show();
    }
}
