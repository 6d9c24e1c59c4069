/*
 * A screen base that hands the three package-private lifecycle hooks of FestScreen to public
 * abstract methods for subclasses. It also offers an error dialog whose button goes back through
 * the activity, wrapped in a UiAction so the back step runs on the UI thread and only while this
 * screen is still active.
 */
package com.dorrevo.bikerace.fest.mode;

import android.os.Bundle;

import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.xinggang.motofree.R;

public abstract class FestBackScreen extends FestScreen {

    /**
     * Used by showErrorDialog; runSafely also clears the activity's loading state before the back
     * step.
     */
    private GenericDialog.ActionListener backCallback = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    activity.onBackPressed();
                }
            }.runSafely();
        }
    };

    protected FestBackScreen(FestActivity activity, FestModeManager viewManager) {
        super(activity, viewManager);
    }

    @Override
    void onShow() {
        onShowContent();
    }

    @Override
    void onHide() {
        onHideContent();
    }

    @Override
    void onViewLoad(Bundle bundle) {
        onLoadBundle(bundle);
    }

    public abstract void onShowContent();
    public abstract void onHideContent();
    public abstract void onLoadBundle(Bundle bundle);

    protected void showErrorDialog() {
        new GenericDialog(
                activity,
                activity.getString(R.string.Fest_UIMode_Unknown_error),
                activity.getString(R.string.General_OK),
                backCallback).show();
    }
}
