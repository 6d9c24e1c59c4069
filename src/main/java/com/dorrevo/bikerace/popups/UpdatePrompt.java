package com.dorrevo.bikerace.popups;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.xinggang.motofree.R;

/**
 * The prompt to get a newer version of the game from the store. Once marked pending it is offered
 * on each screen that may show popups until the player answers it.
 */
public class UpdatePrompt {
    private static volatile boolean pending = false;

    private final Context context;

    public UpdatePrompt(Context context) {
        this.context = context;
    }

    public static boolean isPending() {
        return pending;
    }

    public static void setPending(boolean value) {
        pending = value;
    }

    /** The store link of this game; the player's progress doesn't change it. */
    public String buildMessage(GameProgress progress) {
        return "market://details?id=" + context.getPackageName();
    }

    /** A yes/no dialog with this text; each button closes it and then calls its listener (with a null view). */
    public static Dialog createDialog(Activity activity, String text, final View.OnClickListener yes, final View.OnClickListener no) {
        return new GenericDialog(activity, text, activity.getString(R.string.General_Yes), activity.getString(R.string.General_No),
                new GenericDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        if (yes != null) {
                            yes.onClick(null);
                        }
                    }
                },
                new GenericDialog.ActionListener() {
                    @Override
                    public void onAction() {
                        if (no != null) {
                            no.onClick(null);
                        }
                    }
                });
    }
}
