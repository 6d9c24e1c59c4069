package com.dorrevo.bikerace.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dorrevo.bikerace.activities.FontHelper;

/**
 * Base of the game's dialogs: a plain dialog with the theme the subclass passes in
 * (R.style.CustomDialogTheme). A subclass inflates its layout, hands the root view to
 * setupView and later calls setContentView itself.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Applies the game's fonts to every text in the dialog's view tree, each text trimmed and
     * padded with one space on each side.
     */
    protected void setupView(Context context, View view) {
        FontHelper.applyFontsPadded(context, view);
    }
}
