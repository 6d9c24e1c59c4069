/*
 * Shows a non-cancelable tutorial screen with one button, which dismisses the dialog and then
 * notifies the optional OnCompleteListener.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.xinggang.motofree.R;

public class TutorialThreeDialog extends BaseDialog {

    public TutorialThreeDialog(final FestActivity activity, final OnCompleteListener listener) {
        super(activity, R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.fest_tutorial_3, null);

        View button = contentView.findViewById(R.id.Fest_Tutorial_3_Button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first and the listener is notified after that; with a
                // null listener the tap only closes the dialog.
                dismiss();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });

        setContentView(contentView);
        setupView(activity, contentView);
        // The back key and outside taps do not close the dialog, so it is left to the button.
        setCancelable(false);
    }

    public interface OnCompleteListener {
        void onComplete();
    }

}
