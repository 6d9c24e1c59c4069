/*
 * Builds the name-entry overlay in code and reports its two outcomes to a DuelEventListener
 * without ever removing itself. The constructor fills the field with the current lobby's player
 * name. submit() and dismiss() are the only ways out, and both just call the listener, so the
 * owner decides when the view leaves the hierarchy. The submitted flag is never reset, so each
 * popup hands out a name at most once; trying again after a failed request needs a new popup.
 */
package com.dorrevo.bikerace.duel.views;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.duel.DuelEventListener;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;

/**
 * The name popup: a dimmed full-screen overlay with a text field for the player's duel name and
 * OK / CANCEL. OK hands the trimmed name to the listener's onFailure (the caller submits it and
 * removes the popup when its request ends); CANCEL or a tap on the dimmed area calls onDismiss.
 * The field takes at most MAX_NAME_LENGTH characters; an empty name is not submitted.
 */
public class DuelPopupView extends FrameLayout
{
    /**
     * Applied to the field as a LengthFilter, so typing or pasting past 16 characters is cut off
     * before getName() trims the text.
     */
    public static final int MAX_NAME_LENGTH = 16;

    private final DuelEventListener listener;
    private final EditText nameField;
    private final Button okButton;
    private final TextView message;
    /**
     * Set by the first valid submit and never cleared, so every later submit() returns at once.
     */
    private boolean submitted = false;

    public DuelPopupView(Context context, BaseActivity activity, DuelEventListener listener)
    {
        super(context);
        this.listener = listener;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Alpha 160 of 255 dims the screen behind the panel while leaving it visible.
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        setClickable(true);
        // The overlay is clickable, so a tap outside the panel is caught here and handled like
        // CANCEL.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.rgb(40, 40, 48));
        int pad = dp(16);
        panel.setPadding(pad, pad, pad, pad);
        panel.setClickable(true); // taps on the panel do not dismiss

        TextView title = new TextView(context);
        title.setText("CHOOSE YOUR NAME");
        title.setTextColor(Color.WHITE);
        title.setGravity(Gravity.CENTER);
        panel.addView(title);

        nameField = new EditText(context);
        nameField.setSingleLine(true);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_NAME_LENGTH) });
        nameField.setTextColor(Color.WHITE);
        // Prefilled from the lobby; the field is empty when currentName() finds no lobby.
        nameField.setText(currentName());
        panel.addView(nameField);

        message = new TextView(context);
        message.setTextColor(Color.rgb(255, 120, 120));
        message.setVisibility(View.GONE);
        panel.addView(message);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelButton = new Button(context);
        cancelButton.setText("CANCEL");
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okButton = new Button(context);
        okButton.setText("OK");
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        // Zero width with weight 1 for each button splits the row evenly between CANCEL and OK.
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        panel.addView(buttons);

        // The panel is 300dp wide, as tall as its content, and centred in the full-screen overlay.
        LayoutParams panelParams = new LayoutParams(dp(300), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(panel, panelParams);

        // With a null activity the views keep the default font.
        if (activity != null) {
            activity.setDefaultLayoutFont(this);
        }
    }

    public String getName()
    {
        // Trimmed, so a name made only of spaces counts as empty in submit().
        return nameField.getText().toString().trim();
    }

    /** Hands a valid name to the listener once; the button stays off until the popup goes. */
    public void submit()
    {
        if (submitted) return;
        String name = getName();
        // Example: "   " trims to "" and shows the red message, while submitted stays false so the
        // player can correct the name and press OK again.
        if (name.isEmpty()) {
            message.setText("Enter a name.");
            message.setVisibility(View.VISIBLE);
            return;
        }
        submitted = true;
        // Disabled so that more taps have no visible effect while the caller's request runs.
        okButton.setEnabled(false);
        message.setVisibility(View.GONE);
        if (listener != null) listener.onFailure(name);
    }

    public void dismiss()
    {
        // Only reports the dismissal; the view stays attached until the listener removes it, and
        // repeated taps call this again.
        if (listener != null) listener.onDismiss();
    }

    private static String currentName()
    {
        try {
            DuelLobby lobby = DuelManager.getLobby();
            // A null lobby, or a RuntimeException from the lookup, leaves the field empty instead
            // of failing the popup.
            return lobby == null ? "" : lobby.getPlayerName();
        } catch (RuntimeException e) {
            return "";
        }
    }

    private int dp(int value)
    {
        // Converts dp to pixels: at density 2.0, dp(16) is 32 px; at density 1.5, dp(300) is 450
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
