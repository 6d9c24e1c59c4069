package com.dorrevo.bikerace.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.xinggang.motofree.R;

/**
 * Multiplayer "find" dialog: shows the player's own game link with copy and invite buttons, and
 * takes an opponent's link to open. Without a link of its own (offline), the copy and invite row
 * is hidden. A link the opener refuses keeps the dialog open with an error line.
 */
public class FindDialog extends BaseDialog {

    /** Receives the player's own link (copy, invite). */
    public interface Callback {
        void onAction(String link);
    }

    /** Opens an opponent's link; false when the link is not valid. */
    public interface LinkOpener {
        boolean openLink(String link);
    }

    private final String shareLink;
    private final TextView errorText;
    private final TextView copiedText;
    private final EditText linkInput;

    public FindDialog(Context context, String shareLink, final Callback copyCallback, final Callback inviteCallback, final LinkOpener linkOpener) {
        super(context, R.style.CustomDialogTheme);
        this.shareLink = shareLink;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.find_dialog, null);
        setupView(context, rootView);

        TextView linkText = (TextView) rootView.findViewById(R.id.Find_ShareLink);
        View ownLinkContainer = rootView.findViewById(R.id.Find_OwnLink_Container);
        errorText = (TextView) rootView.findViewById(R.id.Find_Error);
        copiedText = (TextView) rootView.findViewById(R.id.Find_Copied);
        linkInput = (EditText) rootView.findViewById(R.id.Find_LinkInput);

        boolean hasLink = shareLink != null && !shareLink.isEmpty();
        ownLinkContainer.setVisibility(hasLink ? View.VISIBLE : View.GONE);
        linkText.setText(hasLink ? " " + shareLink + " " : "");
        errorText.setVisibility(View.GONE);
        copiedText.setVisibility(View.GONE);

        rootView.findViewById(R.id.Find_Copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (copyCallback != null && FindDialog.this.shareLink != null) {
                    copyCallback.onAction(FindDialog.this.shareLink);
                    copiedText.setVisibility(View.VISIBLE);
                }
            }
        });
        rootView.findViewById(R.id.Find_Invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (inviteCallback != null) {
                    inviteCallback.onAction(FindDialog.this.shareLink);
                }
                dismiss();
            }
        });
        rootView.findViewById(R.id.Find_Open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = linkInput.getText().toString().trim();
                if (!link.isEmpty() && linkOpener != null && linkOpener.openLink(link)) {
                    dismiss();
                } else {
                    errorText.setVisibility(View.VISIBLE);
                }
            }
        });
        rootView.findViewById(R.id.Find_Close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        setContentView(rootView);
    }
}
