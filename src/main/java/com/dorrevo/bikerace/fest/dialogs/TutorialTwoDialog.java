/*
 * Shows a non-cancelable tutorial screen whose image button dismisses the dialog and then calls
 * the optional OnCompleteListener.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.xinggang.motofree.R;

public class TutorialTwoDialog extends BaseDialog {

    public TutorialTwoDialog(final FestActivity activity, final OnCompleteListener listener) {
        super(activity, R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.fest_tutorial_2, null);

        ImageView button = (ImageView) contentView.findViewById(R.id.Fest_Tutorial_2_Button);
        // mutate gives this view its own drawable state, so alpha 255 makes the image fully opaque
        // without changing other views that share the resource.
        button.getDrawable().mutate().setAlpha(255);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing comes before the callback; with a null listener the tap only closes
                // the dialog.
                dismiss();
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });

        setupView(activity, contentView);
        // The back key and outside taps do not close this dialog.
        setCancelable(false);
        setContentView(contentView);
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
