/*
 * Shows a popup of member actions for a room. Add and kick each dismiss the dialog and pass the
 * click to the caller's listener, and close only dismisses. A toggle button flips the room's
 * video-ads setting through Room.updateShowVideoAds. While the request runs it shows a progress
 * bar and disables itself; on success it relabels from the value the callback returns and notifies
 * ExtendCallback, and on error it shows the message in a GenericDialog.
 */
package com.dorrevo.bikerace.multiplayer.rooms.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.multiplayer.rooms.Room;
import com.xinggang.motofree.R;

public class ManageMembersDialog extends BaseDialog {

    /**
     * Notified after each successful toggle of the video-ads setting; it may be null.
     */
    public interface ExtendCallback {
        public void onExtended();
    }

    public ManageMembersDialog(Context context, View.OnClickListener addListener, View.OnClickListener kickListener, final Room room, final ExtendCallback extendCallback) {
        super(context, R.style.CustomDialogTheme);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.multiplayer_room_manage_members_popup, null);

        FontHelper.applyFontsPadded(context, layout);
        layout.findViewById(R.id.MR_ManaagePopup_AddButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the caller's listener runs, and the clicked
                // button is passed through to it.
                ManageMembersDialog.this.dismiss();
                addListener.onClick(v);
            }
        });

        layout.findViewById(R.id.MR_ManaagePopup_KickButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as add: dismiss first, then forward the click.
                ManageMembersDialog.this.dismiss();
                kickListener.onClick(v);
            }
        });

        layout.findViewById(R.id.MR_ManaagePopup_CloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManageMembersDialog.this.dismiss();
            }
        });

        final Button extendButton = (Button)layout.findViewById(R.id.MR_ManagePopup_ExtendButton);
        final View progressBar = layout.findViewById(R.id.MR_ManagePopup_ProgressBar);
        // The first label reflects the room's current setting: ON when video ads are shown, OFF
        // otherwise.
        extendButton.setText(getExtendLabel(room.isShowVideoAds()));

        extendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                progressBar.setVisibility(View.VISIBLE);
                // Disabling the button blocks a second request; both the success path and the
                // error path enable it again.
                extendButton.setEnabled(false);
                // Requests the opposite of the current value. For example, with ads shown it asks
                // for false, and the label changes to OFF only when onSuccess reports false.
                room.updateShowVideoAds(!room.isShowVideoAds(), new Room.VideoAdsCallback() {

                    @Override
                    public void onSuccess(final boolean showVideoAds) {
                        // UI changes are posted through the button so they run on the UI thread,
                        // whichever thread the callback arrives on.
                        extendButton.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                extendButton.setEnabled(true);
                                extendButton.setText(getExtendLabel(showVideoAds));
                                if (extendCallback != null) {
                                    extendCallback.onExtended();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(int error, final String errorMsg) {
                        extendButton.post(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(View.GONE);
                                extendButton.setEnabled(true);
                                // Only errorMsg reaches the user; the numeric error code is not
                                // shown.
                                GenericDialog confirmDialog = new GenericDialog(getContext(), errorMsg, "OK", null);
                                confirmDialog.show();
                            }
                        });
                    }
                });
            }
        });

        this.setContentView(layout);
    }

    /**
     * Maps the setting to the button text: true gives ON and false gives OFF.
     */
    private String getExtendLabel(boolean videoAdsEnabled) {
        return (videoAdsEnabled ? "ON " : "OFF ");
    }
}
