/*
 * Shows a popup with a get-it button and a cancel button. Both buttons dismiss the dialog, and
 * only get-it then passes the click on to the listener the caller supplied.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.xinggang.motofree.R;

public class ExtraTimeDialog extends BaseDialog {

    public ExtraTimeDialog(Context context, View.OnClickListener getItListener) {
        super(context, R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.multiplayer_room_extra_time_popup, null);

        // Fonts are applied to the inflated tree before it becomes the dialog's content.
        FontHelper.applyFontsPadded(context, layout);
        layout.findViewById(R.id.ExtraTimeDialog_GetItBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the caller's listener runs, and the clicked
                // button view is passed through to that listener unchanged.
                ExtraTimeDialog.this.dismiss();
                getItListener.onClick(v);
            }
        });
        layout.findViewById(R.id.ExtraTimeDialog_CancelBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtraTimeDialog.this.dismiss();
            }
        });

        this.setContentView(layout);
    }
}
