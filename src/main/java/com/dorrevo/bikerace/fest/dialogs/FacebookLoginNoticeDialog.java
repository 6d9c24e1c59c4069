/*
 * Shows a notice with a message and two buttons. When loggedIn is true it also shows a logged-in
 * line with an abbreviated name. Each button dismisses the dialog and then runs its NoticeCallback
 * on a newly started thread. Callbacks therefore run off the main thread, after the dialog is
 * gone.
 */
package com.dorrevo.bikerace.fest.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.text.NameAbbreviator;
import com.dorrevo.bikerace.views.OutlineTextView;
import com.xinggang.motofree.R;

public class FacebookLoginNoticeDialog extends BaseDialog {

    /**
     * Either button's callback may be null, in which case that button only dismisses.
     */
    public interface NoticeCallback {
        void onConfirm();
    }

    public FacebookLoginNoticeDialog(Context context, String message, String button1Text, String button2Text, final NoticeCallback callback1, final NoticeCallback callback2, boolean loggedIn, String name) {
        super(context, R.style.CustomDialogTheme);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.fest_facebook_login_notice_dialog, null);
        setupView(context, view);

        View fbLoggedIn = view.findViewById(R.id.Fest_Facebook_Login_Notice_FbLoggedIn);
        TextView textView = (TextView) view.findViewById(R.id.Fest_Facebook_Login_Notice_FbLoggedIn_Text);
        // name is read only when loggedIn is true. It is shortened by NameAbbreviator before being
        // formatted into the logged-in string.
        if(loggedIn){
            fbLoggedIn.setVisibility(View.VISIBLE);
            textView.setText(String.format(context.getString(R.string.Fest_Logged_In), NameAbbreviator.abbreviate(name)));
        }else{
            fbLoggedIn.setVisibility(View.GONE);
        }

        ((TextView)view.findViewById(R.id.Fest_Facebook_Login_Notice_Text)).setText(message);
        OutlineTextView button1 = (OutlineTextView) view.findViewById(R.id.Fest_Facebook_Login_Notice_Button1);
        OutlineTextView button2 = (OutlineTextView) view.findViewById(R.id.Fest_Facebook_Login_Notice_Button2);
        bindButton(button1, button1Text, callback1);
        bindButton(button2, button2Text, callback2);
        // Clears the window background to transparent so that only the inflated layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(view);
    }

    /**
     * The label gets a trailing space appended. dismiss runs on the main thread inside onClick,
     * but the callback runs on a new thread, so it must not touch views directly.
     */
    private void bindButton(final OutlineTextView button, String text, final NoticeCallback callback) {
        button.setText(text + " ");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onConfirm();
                        }
                    }
                }).start();
            }
        });
    }
}
