/*
 * Builds a gas refill dialog with up to three buttons. They are a timer button counting down
 * timeToNextService, an optional video button, and a full refill button priced at fullFillPrice.
 * The description with gasAmount appears only when showDescription is true; otherwise null is
 * passed in its place.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import com.xinggang.motofree.R;

public class FillGasDialogLauncher {
    GenericButtonsDialog dialog;

    public FillGasDialogLauncher(Context context,
                                 boolean showDescription,
                                 int gasAmount,
                                 long timeToNextService,
                                 int fullFillPrice,
                                 boolean showVideoButton,
                                 View.OnClickListener onClickListener1,
                                 View.OnClickListener onClickListener2,
                                 View.OnClickListener onClickListener3) {
        Resources resources = context.getResources();
        String title = resources.getString(R.string.Fest_Fill_Gas_Title);
        String description = null;
        if (showDescription)
            description = resources.getString(R.string.Fest_Fill_Gas_Description, gasAmount);

        GenericButtonsDialog.Builder builder = new GenericButtonsDialog.Builder(context);
        builder.setText(title, null, description);
        // setButton returns the builder, so setButtonTime chains onto button 1 to attach the
        // countdown.
        builder.setButton(1, true, false, resources.getString(R.string.Fest_Fill_Gas_TimerPrefix), onClickListener1, false)
                .setButtonTime(1, timeToNextService);
        // When showVideoButton is false, slot 2 is never set and onClickListener2 is never used.
        if (showVideoButton)
            builder.setButton(2, true, false, resources.getString(R.string.Fest_Fill_Gas_WatchVideo), onClickListener2, false);
        // Only this priced button passes true as the last argument, as the priced buttons in the
        // slot launchers do.
        builder.setButton(3, true, true, resources.getString(R.string.Fest_Fill_Gas_FullFill, fullFillPrice), onClickListener3, true);

        dialog = builder.build();
    }

    public void show() {
        if (dialog != null)
            dialog.show();
    }
}
