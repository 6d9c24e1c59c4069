/*
 * Base for fest-mode screens that own a lazily inflated root view, an active flag and references
 * to the activity and the mode manager. The first getView or showView inflates the layout and
 * calls initViews, then onViewLoad runs (now or after a 300 ms post), followed by font styling of
 * the whole tree. Subclasses supply the layout, title, mode and lifecycle hooks. UiAction lets
 * async work come back to the UI thread, clear the loading state and run only while the screen is
 * still relevant, with exceptions sent to the manager's load-error screen.
 */
package com.dorrevo.bikerace.fest.mode;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.activities.FestActivity;
import com.dorrevo.bikerace.activities.FontHelper;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.xinggang.motofree.R;

public abstract class FestScreen {
    public FestActivity activity;
    public FestModeManager viewManager;
    public View rootView;

    private GenericDialog.ActionListener closeCallback = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            new FestScreen.UiAction() {
                @Override
                public void execute() {
                    viewManager.showShop(null);
                }
            }.runSafely();
        }
    };

    /**
     * Starts true; only code in this package can change it, through setActive.
     */
    private boolean active = true;

    /**
     * Rejecting nulls here lets every later use of activity and viewManager skip null checks.
     */
    protected FestScreen(FestActivity activity, FestModeManager viewManager) {
        if(activity == null) throw new IllegalArgumentException("Activity cannot be null!");
        if(viewManager == null) throw new IllegalArgumentException("FestViewManager cannot be null!");

        this.activity = activity;
        this.viewManager = viewManager;
    }

    final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * Runs the load callbacks only if this call inflates the view.
     */
    public View getView() {
        return ensureView(null, false);
    }

    /**
     * Always runs the load callbacks, even when the view already exists.
     */
    public View showView(Bundle bundle) {
        return ensureView(bundle, true);
    }

    private View ensureView(final Bundle bundle, boolean callback) {
        if(rootView == null) {
            LayoutInflater layoutInflater = (LayoutInflater)activity.getSystemService(FestActivity.LAYOUT_INFLATER_SERVICE);

            rootView = layoutInflater.inflate(getLayoutId(), null);

            this.initViews();
            // A fresh inflation forces the callback, so initViews is always followed by onViewLoad
            // and font styling.
            callback = true;
        }

        if(callback) {
            // In the delayed case onHide runs before onViewLoad, and fonts are applied last so
            // views set up during loading are styled too.
            if(isDelayedLoad()) {
                rootView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FestScreen.this.onHide();
                        FestScreen.this.onViewLoad(bundle);
                        FontHelper.applyFontsPadded(activity, rootView);
                    }
                }, 300);
            } else {
                onViewLoad(bundle);
                FontHelper.applyFontsPadded(activity, rootView);
            }
        }

        return rootView;
    }

    abstract void onViewLoad(Bundle bundle);
    abstract void onShow();
    abstract void onHide();

    protected abstract int getLayoutId();

    protected abstract boolean isDelayedLoad();

    protected abstract void initViews();

    public String getTitleText() {
        // Pads the title with one space on each side, e.g. "Shop" becomes " Shop ".
        return " "+getTitle()+" ";
    }

    protected abstract String getTitle();
    public abstract FestModeManager.Mode getScreenType();

    public boolean isCancelable() {
        return true;
    }

    public int getBackgroundColor() {
        return activity.getResources().getColor(R.color.dark_fest_mode);
    }

    /**
     * Inner class, so each action is bound to the screen that created it and checks that screen's
     * state.
     */
    public abstract class UiAction {

        protected UiAction() {}

        public abstract void execute();

        // runs only while this screen is active
        public final void runSafely() {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Loading is cleared before the check, so an action that is skipped still
                        // ends the loading state.
                        activity.setLoading(false);

                        if (FestScreen.this.isActive())
                            UiAction.this.execute();
                    } catch (Exception e) {
                        if (BuildFlags.isDebug())
                            e.printStackTrace();

                        viewManager.showLoadError();
                        Crashlytics.logException(e);
                    }
                }
            });
        }

        // runs only while the manager still holds this screen
        public final void runIfCurrent() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.setLoading(false);
                        // Checks the manager's membership rather than the active flag, so it can
                        // run while the screen is inactive but still held.
                        if (FestScreen.this.viewManager.containsMode(FestScreen.this))
                            UiAction.this.execute();
                    } catch (Exception e) {
                        if (BuildFlags.isDebug())
                            e.printStackTrace();

                        viewManager.showLoadError();
                        Crashlytics.logException(e);
                    }
                }
            });
        }
    }
}
