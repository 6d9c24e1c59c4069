/*
 * Builds a consent dialog from a message, an underlined link and an accept button, all taken from
 * the constructor's arguments. The constructor inflates the layout, fills the three text views and
 * then wires the two callbacks through bindListeners. Back presses are only logged and do not
 * close the dialog, so in this class the accept button is the one path that dismisses it; a link
 * click leaves it open.
 */
package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

public class GdprDialog extends BaseDialog {
    private TextView messageView;
    private TextView linkView;
    private TextView acceptButton;

    public GdprDialog(Context context, String message, String link, String button,
                      final View.OnClickListener onClickLink, final View.OnClickListener onClickButton) {
        super(context, R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.gdpr_dialog, null);
        // Fonts are applied to the whole inflated tree before the child views are looked up.
        FontHelper.applyFontsPadded(getContext(), rootView);
        messageView = (TextView) rootView.findViewById(R.id.Dialog_Text);
        linkView = (TextView) rootView.findViewById(R.id.Dialog_Link);
        acceptButton = (TextView) rootView.findViewById(R.id.Dialog_Button);

        // Set values
        messageView.setText(message);
        acceptButton.setText(button);
        // OR-ing in the underline flag keeps whatever paint flags the view already had.
        linkView.setPaintFlags(linkView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        linkView.setText(link);

        setContentView(rootView);
        bindListeners(onClickLink,onClickButton);
    }

    @Override
    public void onBackPressed() {
        Log.d("GDPRHelper", "You must accept to play.");
    }

    private void bindListeners(final View.OnClickListener onClickLink,final View.OnClickListener onClickButton) {
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("GDPRHelper", "CLICK: link");
                if (onClickLink != null) {
                    onClickLink.onClick(v);
                }
            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("GDPRHelper", "CLICK: accept");
                // Dismissal comes before the callback, so the dialog is already closing when the
                // callback runs; a null callback just dismisses.
                dismiss();
                if (onClickButton != null) {
                    onClickButton.onClick(v);
                }
            }
        });
    }
}
