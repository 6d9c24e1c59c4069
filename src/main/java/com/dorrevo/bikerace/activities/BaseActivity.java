/*
 * Base class for the game's screens. It ties each screen's lifecycle callbacks to shared
 * singletons such as the ad manager, analytics, achievements and the consent manager, and it
 * treats a pause that did not come from in-app navigation as the whole app going to the
 * background. A static appOpenPending flag pairs closeApp in onPause with openApp in the next
 * onResume, so app-wide pause and resume work runs once per background and foreground cycle; the
 * startActivity helpers clear closeAppOnPause so that moving between screens skips closeApp.
 * Screen backgrounds come from one shared BitmapCache: they are acquired on start and resume and
 * released on stop. Dialogs are identified by DialogId ordinals, built in the two onCreateDialog
 * overloads and shown through showDialogWithArgs on the UI thread, and the GDPR consent flag
 * survives activity recreation through the saved instance bundle.
 */
package com.dorrevo.bikerace.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AndroidIdProvider;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.HolidayEvents;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.dialogs.BaseDialog;
import com.dorrevo.bikerace.dialogs.FindDialog;
import com.dorrevo.bikerace.dialogs.GdprDialog;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.dialogs.TestDriveDialog;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.views.DuelActivity;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.gdpr.GdprManager;
import com.dorrevo.bikerace.giftcards.GiftCard;
import com.dorrevo.bikerace.giftcards.GiftCardManager;
import com.dorrevo.bikerace.giftcards.GiftCardOfferDialog;
import com.dorrevo.bikerace.localization.LanguageCatalog;
import com.dorrevo.bikerace.lifecycle.AppOpenHandler;
import com.dorrevo.bikerace.multiplayer.MultiplayerLinkService;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager;
import com.dorrevo.bikerace.notifications.LocalNotifications;
import com.dorrevo.bikerace.popups.UpdatePrompt;
import com.dorrevo.bikerace.push.notifications.NotificationHelper;
import com.dorrevo.bikerace.reminders.ReminderScheduler;
import com.dorrevo.bikerace.share.dialogs.ShareDialogFactory;
import com.dorrevo.bikerace.testdrive.TestDriveManager;
import com.dorrevo.bikerace.text.ConnectivityChecker;
import com.dorrevo.bikerace.user.UserRepository;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.xinggang.motofree.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Subclasses supply the root view, the background id, what closing the screen means and how a
 * selected link is handled; everything else here runs through the standard activity callbacks.
 */
public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * The ordinals double as request codes: SMS is 0 and EMAIL is 1, and onActivityResult matches
     * them to clear the matching pending share achievement.
     */
    public enum ShareType {
        SMS,
        EMAIL
    }

    /**
     * Bundle key under which showBikeLocked stores a BikeType ordinal; onCreateDialog(int, Bundle)
     * reads it back with the same key.
     */
    protected final String bikeSelectedExtra = "com.dorrevo.bikerace.BikeSelected";
    /**
     * Bundle key for the world number passed by showVipForWorld.
     */
    protected final String worldSelectedExtra = "com.dorrevo.bikerace.WorldSelected";
    /**
     * Heap class in megabytes, shared by every instance; -1 means it has not been queried yet in
     * this process.
     */
    private static int memoryClass = -1;
    /**
     * Starts true so the first onResume in the process runs openApp; closeApp sets it back to true
     * in its finally block, so the next resume after going to the background runs openApp again.
     */
    private static boolean appOpenPending = true;
    /**
     * One cache for all screens, created by the first onCreate that finds it null and then reused
     * for the life of the process.
     */
    private static BitmapCache backgroundManager;
    /**
     * Id this screen currently holds from the cache; it is released in clearBackground and when
     * applyBackground switches to a different id.
     */
    protected BitmapCache.BackgroundId background;
    protected FragmentManager fragmentManager;
    /**
     * At most one fragment is tracked; showFragment and removeCurrentFragment keep this field in
     * step with the fragment manager.
     */
    private BaseFragment currentFragment;
    /**
     * While true, onPause treats leaving this screen as the app closing; each startActivity helper
     * sets it to false before launching another screen.
     */
    private boolean closeAppOnPause = true;
    /**
     * True from onCreate or onStart until onPause or onStop.
     */
    private boolean active = false;
    /**
     * True only between onResume and the next onPause or onStop, so it is never true while active
     * is false.
     */
    private boolean resumed = false;
    /**
     * Maps view ids to views found by findViewById, so repeated lookups skip walking the view
     * tree.
     */
    protected SparseArray<View> viewCache = new SparseArray<View>();
    /**
     * Fonts are applied to the root view once per instance, on the first onResume.
     */
    private boolean fontApplied = false;
    /**
     * Whether the consent dialog must be on screen. It is written into the saved state and read
     * back on restore, so a recreated screen shows the dialog again.
     */
    protected boolean gdprRequired = false;
    /**
     * The consent dialog currently built for this screen, or null. onResume uses it to tell
     * whether the dialog still needs showing.
     */
    protected GdprDialog gdprDialog = null;
    /**
     * When false, every call into the ad manager from the lifecycle callbacks and from
     * onBackPressed is skipped.
     */
    private boolean servicesEnabled = true;
    /**
     * The three managers below are singletons fetched when the instance is constructed; closeApp
     * and openApp drive their pause and resume steps.
     */
    private GiftCardManager giftCardManager = GiftCardManager.getInstance();
    private TestDriveManager gameManager = TestDriveManager.getInstance();
    private DuelManager duelManager = DuelManager.getInstance();
    /**
     * Created lazily by getDialogHelper with the application context.
     */
    private AndroidIdProvider androidIdProvider = null;

    /**
     * Replaces the tracked fragment with this one in containerId and adds a back stack entry. If
     * anything throws, the error is logged and no fragment is tracked.
     */
    public void showFragment(int containerId, BaseFragment fragment) {
        try {
            // Removing first keeps the single tracked fragment in step with what the fragment
            // manager holds.
            removeCurrentFragment();
            fragmentManager
                    .beginTransaction()
                    .add(containerId, fragment).addToBackStack(null)
                    .commit();
            // commit only schedules the transaction, so the field points to the new fragment
            // before it is actually attached.
            currentFragment = fragment;
        }
        catch (Exception e){
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "setFragment", e);
            // Cleared so getFragment does not report a fragment whose transaction failed.
            currentFragment = null;
        }
    }

    /**
     * Tells the fragment it is losing its activity before it is removed, so it stops calling back
     * into this screen.
     */
    protected void removeCurrentFragment() {
        try {
            if (currentFragment != null) {
                currentFragment.detachActivity();
                fragmentManager.beginTransaction().remove(currentFragment).commit();
            }
        }
        catch (Exception e){
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "removeCurrentFragment", e);
        }
        // Outside the try, so the field is cleared even when detach or remove throws.
        currentFragment = null;
    }

    public BaseFragment getFragment() {
        return currentFragment;
    }

    /**
     * May return null: the background helpers and recycleViewTree check for it.
     */
    protected abstract View getRootView();

    /**
     * Caches lookups by id. A ViewStub is not cached because inflating it replaces it in the
     * layout, so a cached stub would be stale. A missing id stores null, and null reads as a cache
     * miss, so the next call searches the tree again: a first call for id 5 that finds nothing
     * puts null, and the second call finds null and calls super again.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            view = super.findViewById(id);
            if (!(view instanceof ViewStub))
                viewCache.put(id, view);
        }
        // Unchecked cast: the caller's expected type must match the real view class, or the caller
        // fails with a ClassCastException.
        return (T) view;
    }

    /**
     * Called in onCreate and again on each onStart through applyCurrentBackground, so it should
     * return the id the screen wants right now.
     */
    abstract protected BitmapCache.BackgroundId createBackground();

    @Override
    public final void onBackPressed() {
        // Back closes the screen only if the ad manager lets it go. When services are disabled,
        // or the check throws, result stays true and the screen closes.
        boolean result = true;
        if (servicesEnabled) {
            try {
                result = AdManager.getInstance().onBackPressed();
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logException(e);
            }
        }
        if (result)
            closeCurrentScreen();
    }

    /**
     * Subclasses decide whether back finishes the screen, navigates elsewhere or does nothing.
     */
    abstract protected void closeCurrentScreen();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The language is applied again to the new configuration so that strings keep the language
        // chosen in the game.
        LanguageCatalog.applyLanguage(this, newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised with the application context so the helper does not hold on to this
        // activity.
        LocalNotifications.init(getApplicationContext());

        // System bars are hidden before any content is laid out; onWindowFocusChanged hides them
        // again when focus returns.
        hideSystemUi();

        Log.d("ACTIVITY_LIFE_CICLE", "OnCreate " + getClass().getSimpleName());

        // Crash reporting is set up on every screen creation, before the other singletons are
        // touched.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        // The tracker gets only a weak reference, so it does not keep a destroyed screen in
        // memory.
        AchievementTracker.getInstance(this).setActivity(new WeakReference<Activity>(this));
        AchievementTracker.getInstance(this).start();

        GdprManager.getInstance().setActivity(this);

        // The heap class is read once per process and reused by later screens.
        if (memoryClass < 0)
            memoryClass = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryClass();

        // On heaps of 24 MB or less the window uses 16-bit RGB_565, which halves pixel memory
        // compared with 32-bit formats. For example, a class of 24 switches the format, while 32
        // keeps the default.
        if (memoryClass <= 24)
            getWindow().setFormat(PixelFormat.RGB_565);

        // Hardware volume keys adjust the music stream even when no sound is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        if (backgroundManager == null) {
            // The cache is sized from the default display, so it needs a window manager, which
            // only exists once an activity is created.
            BitmapCache.init(this, getWindowManager().getDefaultDisplay());
            backgroundManager = BitmapCache.getInstance();
        }

        // The id must be chosen before onStart, since ensureBackground on resume and
        // clearBackground on stop work from this field.
        background = createBackground();
        active = true;
        resumed = false;

        LanguageCatalog.applyLanguage(this);

        // Ad attach failures are only logged, so a broken ad service does not stop the screen from
        // opening.
        if (servicesEnabled)
            try {
                AdManager.getInstance().attach(this);
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(e);
            }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d("ACTIVITY_LIFE_CICLE", "OnDestroy " + getClass().getSimpleName());

        // Detaches background drawables and child views across the whole tree so the cache's
        // bitmaps are no longer referenced by this screen's views.
        recycleViewTree(getRootView());

        active = false;
        resumed = false;

        // Detached but not removed through a transaction; the fragment only loses its activity
        // reference.
        if (currentFragment != null) {
            currentFragment.detachActivity();
            currentFragment = null;
        }

        if (servicesEnabled)
            try {
                AdManager.getInstance().onDestroy();
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logException(e);
            }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d("ACTIVITY_LIFE_CICLE", "OnPause " + getClass().getSimpleName());
        // closeApp runs only when the pause did not come from one of the startActivity helpers,
        // that is, when the app itself is leaving the foreground.
        if (closeAppOnPause)
            closeApp();

        active = false;
        resumed = false;

        if (servicesEnabled)
            try {
                AdManager.getInstance().onPause();
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logException(e);
            }
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d("ACTIVITY_LIFE_CICLE", "OnResume " + getClass().getSimpleName());

        // Reacts only when the root view has lost its background drawable; subclasses that return
        // false from shouldRefreshOnStart opt out.
        if (shouldRefreshOnStart())
            ensureBackground();

        if (appOpenPending)  {
            // openApp runs before the screen marks itself active, so managers resume before
            // subclass code sees isActive true.
            openApp();
            // Cleared after openApp even if openApp logged an exception, so a failing step is not
            // retried on every resume.
            appOpenPending = false;
        }

        active = true;
        resumed = true;

        // Font
        if (!fontApplied) {
            // Fonts wait until resume because the root view must already be inflated by the
            // subclass.
            this.setDefaultLayoutFont(getRootView());
            fontApplied = true;
        }

        // May send the user to another screen depending on this class, so it runs after the screen
        // is marked resumed.
        RedirectHelper.redirectIfNeeded(this, getClass());

        if (servicesEnabled)
            AdManager.getInstance().onResume();

        // If consent is required and no dialog exists yet, it is built; if consent is no longer
        // required, any leftover dialog is closed.
        if (gdprRequired) {
            if (gdprDialog == null)
                showDialogById(DialogId.GDPR.ordinal());
        }
        else {
            if (gdprDialog != null) {
                gdprDialog.dismiss();
                gdprDialog = null;
            }
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ACTIVITY_LIFE_CICLE", "OnStart " + getClass().getSimpleName());
        // The consent manager gets the application context, not this activity, for its start hook.
        GdprManager.getInstance().onActivityStart(getApplicationContext());
        AnalyticsTracker.getInstance().startSession(this);
        // Reads the current intent, which onNewIntent replaces, so extras from a relaunch are
        // tracked too.
        handleIntentExtras(getIntent());

        MultiplayerManager multiplayerManager = MultiplayerManager.getInstance();
        // Analytics gets the multiplayer player id when logged in, and the id is cleared
        // otherwise, so a logout is not attributed to the previous player.
        if (multiplayerManager.isLoggedIn()) {
            String playerId = multiplayerManager.getPlayerId();
            AnalyticsTracker.getInstance().setFacebookId(playerId);
        } else {
            AnalyticsTracker.getInstance().setFacebookId((String) null);
        }

        // Each start asks the subclass for a fresh id and acquires it from the shared cache;
        // onStop releases it through clearBackground.
        if (shouldRefreshOnStart())
            applyCurrentBackground();

        active = true;
        resumed = false;

        if (servicesEnabled)
            try {
                AdManager.getInstance().onStart();
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logException(e);
            }
    }

    @Override
    public void onStop() {
        super.onStop();

        Log.d("ACTIVITY_LIFE_CICLE", "OnStop " + getClass().getSimpleName());

        active = false;
        resumed = false;

        // Releasing on stop lets the cache free bitmaps for screens the user cannot see.
        if (shouldRefreshOnStart())
            clearBackground();

        // Only the dialog is dropped; gdprRequired stays set, so the next onResume shows a new
        // consent dialog.
        if (gdprDialog != null) {
            gdprDialog.dismiss();
            gdprDialog = null;
        }

        if (servicesEnabled)
            try {
                AdManager.getInstance().onStop();
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logException(e);
            }

        // The analytics session ends last, after the ad manager's stop call.
        AnalyticsTracker.getInstance().endSession(this);
    }

    /**
     * The consent flag is added to the outgoing bundle before the framework saves the rest.
     * Exceptions are only logged; Errors are logged and rethrown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            super.onSaveInstanceState(new ActivityIntents.ExtrasBuilder(outState).withShowGdprDialog(gdprRequired).getBundle());
        } catch (Exception ex) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onSaveInstanceState", ex);
        } catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onSaveInstanceState", err);
            throw err;
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);

            // A bundle without the flag leaves it to the reader's default; any exception keeps the
            // current value.
            gdprRequired = new ActivityIntents.ExtrasReader(savedInstanceState).getShowGdprDialog();
        } catch (Exception ex) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onRestoreInstanceState", ex);
        } catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onRestoreInstanceState", err);
            throw err;
        }
    }

    /**
     * Results go to the tracked fragment first, then close out pending share achievements. For
     * example, request code 0 (SMS) clears pending AchievCreateGameSMS entries and code 1 (EMAIL)
     * clears AchievCreateGameEmail entries.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (currentFragment != null) {
                currentFragment.onActivityResult(requestCode, resultCode, data);
            }

            AchievementTracker achievementTracker = AchievementTracker.getInstance(this);
            if (requestCode == ShareType.EMAIL.ordinal()) {
                // Cleared only when at least one entry is pending, so nothing happens when there
                // is nothing to close.
                if (achievementTracker.getPending("AchievCreateGameEmail").size() > 0) {
                    achievementTracker.clearPending("AchievCreateGameEmail");
                }
            }
            else if (requestCode == ShareType.SMS.ordinal()) {
                if (achievementTracker.getPending("AchievCreateGameSMS").size() > 0) {
                    achievementTracker.clearPending("AchievCreateGameSMS");
                }
            }
            else if (requestCode == 9001) {
                // For this request code the achievement tracker receives the result code and
                // handles the rest itself.
                AchievementTracker.getInstance(this).onActivityResult(requestCode, resultCode);
            }
        }
        catch (Exception ex) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onActivityResult", ex);
        }
        catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onActivityResult", err);
            throw err;
        }
    }

    /**
     * Sets the root's background to a drawable acquired for a freshly chosen id; does nothing
     * while the subclass has no root view.
     */
    private final void applyCurrentBackground() {
        View rootView = getRootView();
        if (rootView != null) {
            background = createBackground();
            rootView.setBackgroundDrawable(backgroundManager.acquire(background));
        }
    }

    private final void ensureBackground() {
        // Acts only when a root exists whose background is missing, and then acquires the current
        // id from the cache again.
        View root = getRootView();
        if (root != null && root.getBackground() == null)
            backgroundManager.acquire(background);
    }

    /**
     * Returns whether the link was handled; the update prompt clears its pending flag only on
     * true.
     */
    abstract protected boolean onLinkSelected(String link);

    /**
     * Builds the update prompt on the UI thread from the current game progress. The accept button
     * hands the prompt's message to onLinkSelected, and on success clears the pending flag and,
     * outside standalone builds, flags multiplayer for a sync; the other button only clears the
     * flag.
     */
    private void showAlertDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameProgress gameProgress = GameProgress.getInstance();
                final String message = new UpdatePrompt(getApplicationContext()).buildMessage(gameProgress);
                final Dialog dialog = UpdatePrompt.createDialog(
                        BaseActivity.this,
                        message,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (onLinkSelected(message)) {
                                    UpdatePrompt.setPending(false);
                                    if (!BuildFlags.isStandalone()) {
                                        MultiplayerManager.getInstance().setNeedsSync(true);
                                    }
                                }
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                UpdatePrompt.setPending(false);
                            }
                        });
                // createDialog may return null, in which case nothing is shown and the prompt
                // stays pending.
                if (dialog != null) {
                    dialog.show();
                }
            }
        });
    }

    private void maybeShowAlert() {
        // Subclasses can block the prompt through canShowPopups; while it is blocked the pending
        // flag stays set for a later resume.
        if (UpdatePrompt.isPending() && canShowPopups()) {
            showAlertDialog();
        }
    }

    private void showGiftCard() {
        // Uses the same (0, 0) arguments as the check in onPostResume, so the card offered is the
        // one that check found.
        if (giftCardManager.hasCardFor(0, 0) && canShowPopups()) {
            GiftCard card = giftCardManager.getCardFor(0, 0);
            final BaseDialog dialog = new GiftCardOfferDialog(
                    this,
                    card,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes null, so subclass implementations of onLinkSelected must
                            // accept a null link.
                            onLinkSelected(null);
                        }
                    });
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    /**
     * Hook for subclasses to block the update prompt and the gift card offer, for example during
     * gameplay; the default allows both.
     */
    protected boolean canShowPopups() {
        return true;
    }

    /**
     * Created on first use and then reused for the life of this screen.
     */
    public AndroidIdProvider getDialogHelper() {
        if (androidIdProvider == null) {
            androidIdProvider = new AndroidIdProvider(getApplicationContext());
        }
        return androidIdProvider;
    }

    /**
     * Removes the root's drawable and returns the current id to the cache; paired with
     * applyCurrentBackground on start.
     */
    private final void clearBackground() {
        View rootView = getRootView();
        if (rootView != null) {
            rootView.setBackgroundResource(0);
            backgroundManager.release(background);
        }
    }

    /**
     * Sets the new drawable first and only then releases the old id, and releases nothing when the
     * id is unchanged. For example, switching from A to B acquires B, sets it, releases A and
     * stores B. A null id or a missing root changes nothing.
     */
    protected void applyBackground(BitmapCache.BackgroundId newBackground) {
        if (newBackground != null) {
            View rootView = getRootView();
            if (rootView != null) {
                rootView.setBackgroundDrawable(backgroundManager.acquire(newBackground));
                if (newBackground != background) {
                    BitmapCache.BackgroundId oldBackground = background;
                    backgroundManager.release(oldBackground);
                }
                background = newBackground;
            }
        }
    }

    public boolean isActivityResumed() {
        return resumed;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Runs when the app leaves the foreground: it saves multiplayer state outside standalone
     * builds, cancels reminders, pauses music and managers, lets managers schedule their own
     * notifications, and flushes the HTTP cache. The first step that throws stops the rest;
     * exceptions are logged, while Errors are logged and rethrown.
     */
    protected void closeApp() {
        try {
            if (!BuildFlags.isStandalone()) {
                MultiplayerManager.getInstance().persist();
            }
            ReminderScheduler.cancelReminders((BikeRaceApplication) getApplication());
            NotificationHelper.onAppClosed(this);
            ((BikeRaceApplication) getApplication()).getMusicManager().pauseMusic();
            UserRepository.getInstance().onPause();
            FestManager.getInstance().pause();
            WorldCupManager.getInstance().pause();
            giftCardManager.scheduleNotifications();
            gameManager.pause();
            duelManager.scheduleReminders();
            // Flushing writes pending cache entries to disk while the app is still allowed to run.
            flushHttpCache();
            RoomsManager.getInstance().pause();
        }
        catch (Exception e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onAppClose", e);
        }
        catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onAppClose", err);
            throw err;
        }
        finally {
            // Runs even when a step failed, so the next onResume always runs openApp.
            appOpenPending  = true;
        }
    }



    /**
     * Mirror of closeApp for the return to the foreground: managers resume, notifications and
     * reminders scheduled while away are cleared, and the HTTP cache is installed again. A failing
     * step stops the steps after it.
     */
    protected void openApp() {
        try {
            AnalyticsTracker.getInstance().incrementAppOpenCount();
            UserRepository.getInstance().onResume();
            FestManager.getInstance().resume();
            AdManager.getInstance().onAppOpen();
            LocalNotifications.clearNotifications();
            giftCardManager.cancelNotifications();
            gameManager.resume();
            duelManager.cancelReminders();
            installHttpCache();
            AppOpenHandler.getInstance().onAppOpen();
            RoomsManager.getInstance().resume();
            // Copied after the managers resume, so the repository gets the multiplayer id current
            // at this point.
            UserRepository.getInstance().setPlayerId(MultiplayerManager.getInstance().getPlayerId());
            ((BikeRaceApplication) getApplication()).getMusicManager().resumeMusic();
        }
        catch (Exception e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onAppOpen", e);
        }
        catch (Error err) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onAppOpen", err);
            throw err;
        }

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls, such as the one in onStart, return
        // the newest extras.
        setIntent(intent);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // At most one popup per resume: a gift card offer wins over the pending update prompt.
        if (giftCardManager.hasCardFor(0, 0))
            showGiftCard();
        else
            maybeShowAlert();
    }

    /**
     * Final so every screen uses the same font helper on its root view.
     */
    public final void setDefaultLayoutFont(View root) {
        FontHelper.applyFonts(this, root);
    }

    /**
     * Goes through the path without arguments, which uses the one-argument onCreateDialog and
     * onPrepareDialog.
     */
    public void showDialogById(int dialogId) {
        showDialogWithArgs(dialogId, null);
    }

    public void showDialogWithArgs(final int dialogId, final Bundle args) {
        // Dialogs are created and shown on the UI thread
        runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = null;
                // The presence of args picks the overload pair:
                // showDialogById(DialogId.GDPR.ordinal()) reaches onCreateDialog(int), while
                // showBikeLocked's bundle reaches onCreateDialog(int, Bundle).
                if (args == null) {
                    dialog = onCreateDialog(dialogId);
                    if (dialog != null)
                        onPrepareDialog(dialogId, dialog);
                }
                else {
                    dialog = onCreateDialog(dialogId, args);
                    if (dialog != null)
                        onPrepareDialog(dialogId, dialog, args);
                }
                // An id with no builder yields null and shows nothing; a failing show is ignored.
                if (dialog != null)
                    try {
                        dialog.show();
                    } catch (Exception e) {}
            }
        });
    }

    /**
     * Clearing the flag first keeps the coming onPause from treating this navigation as the app
     * closing. The transition is always suppressed.
     */
    protected final void startActivityNoAnim(Intent intent, int enterAnim, int exitAnim) {
        closeAppOnPause = false;
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Same as above, and the current screen is finished, so back does not return to it.
     */
    public final void startActivityAndFinish(Intent intent, int enterAnim, int exitAnim) {
        closeAppOnPause = false;
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * The caller's animations are used, and the current screen stays on the back stack.
     */
    public final void startActivityWithAnimation(Intent intent, int enterAnim, int exitAnim) {
        closeAppOnPause = false;
        startActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * Walks the tree depth first, dropping each background and then removing all children.
     * AdapterView is skipped because its removeAllViews throws UnsupportedOperationException; its
     * rows are managed by its adapter.
     */
    protected final void recycleViewTree(View view) {
        if (view != null) {
            if (view.getBackground() != null) {
                // The drawable is unhooked from the view before the background is cleared, so it
                // no longer calls back into a view that is being torn down.
                view.getBackground().setCallback(null);
                view.setBackgroundResource(0);
            }
            if ((view instanceof ViewGroup) && !(view instanceof AdapterView)) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    recycleViewTree(((ViewGroup) view).getChildAt(i));
                ((ViewGroup) view).removeAllViews();
            }
        }
    }

    @SuppressLint("NewApi")
    private void installHttpCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                // A 1024 * 1024 = 1,048,576 byte response cache in an "http" folder under the
                // app's cache directory, on API 14 and above. An IOException is logged and the app
                // continues uncached.
                HttpResponseCache.install(new File(getCacheDir(), "http"), 1024*1024);
            } catch (IOException e) {
                AnalyticsTracker.getInstance().logError(e);
            }
        }
    }

    @SuppressLint("NewApi")
    private void flushHttpCache() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // getInstalled returns null when nothing was installed, for example after a failed
            // install.
            HttpResponseCache cache = HttpResponseCache.getInstalled();
            if (cache != null) {
                cache.flush();
            }
        }
    }

    /**
     * Subclasses returning false keep their background across start and stop: nothing is applied
     * on start, checked on resume or released on stop.
     */
    protected boolean shouldRefreshOnStart() {
        return true;
    }

    /**
     * Only calls made after this point are skipped; calling it after onCreate leaves the ad
     * manager attached.
     */
    protected void disableServices() {
        servicesEnabled = false;
    }

    /**
     * Dialog ids are these ordinals, so inserting or reordering constants changes the number of
     * every later one. Ids with no branch in the onCreateDialog overloads make them return null
     * unless a subclass overrides them.
     */
    public enum DialogId {
        OFFER_TRACKS,
        ERROR_DOWNLOAD_TRACK,
        ALREADY_HAS,
        LEVEL_EDITOR_INFO,
        GIFTS,
        SHOULD_SEND_GIFT_BACK,
        EXPIRE_INFO,
        CREATE_OFFLINE,
        FEST_RUBIES_FAILED,
        FEST_RUBIES_REQUESTED,
        FEST_TUTORIAL_FIRST_STEP,
        FEST_TUTORIAL_SECOND_STEP,
        FEST_TUTORIAL_THRID_STEP,
        FEST_NAME_TOO_SHORT,
        FEST_FINISH_RECOVER,
        DELETE_CONFIRMATION,
        MAIN_ERROR_MESSAGE,
        MULTI_SOON,
        MULTI_LOCKED,
        QUIT,
        EMERGENCY_LOCK,
        USER_LEVELS_LOCKED,
        CHOOSE_LANGUAGE,
        WOURLD_TOUR_EXTRA_CHANCE,
        SPECIAL_PROMOTION,
        SPECIAL_PROMOTION_NOT_AVAILABLE,
        TEST_DRIVE,
        TELE_SENA,
        MAX_GAMES_REACHED,
        GUEST_NAME_INPUT,
        WORLD_NOT_AVAILABLE,
        RANDOM_UNAVAILABLE,
        RANDOM_COULD_NOT_START,
        TIMESTAMP_ERROR,
        LINK_OPEN_ERROR,
        LINK_OWN_LINK,
        FEST_LOCKED,
        FEST_UPDATE,
        FEST_OFFLINE,
        BIKE_LOCKED_FEST,
        BIKE_LOCKED_WORLD,
        BIKE_LOCKED_LIMITED_TIME,
        BIKE_LOCKED_SHOP,
        WORLD_TOUR_LOCKED,
        NEW_MULTIPLAYER_GAME,
        FIND,
        LINK_UNAVAILABLE,
        SMS_UNAVAILABLE,
        SHARE_UNAVAILABLE,
        NO_EMAIL_CLIENT,
        NO_SMS_CLIENT,
        INVITE_FRIENDS,
        ACCOUNT,
        SKIP,
        RATING,
        MULTIPLAYER_LOCKED,
        MULTIPLAYER_UNLOCKED,
        TOURNAMENTS_UNLOCKED,
        SHOP_OFFER,
        UNLOCK_BIKE,
        RATING_FAILED_GOOGLE_PLAY,
        RATING_FAILED_AMAZON,
        RATING_FAILED_SAMSUNG,
        NEED_FB_LOGIN,
        GIFT_OFFLINE,
        RATING_EXTRA_STEP,
        RANKING_GHOST_FAILED,
        GIFT_CARD_UNLOCKED,
        USERCREATED_UNLOCKED,
        EXTRA_TIME_OFFER,
        NO_VIDEO_AD_AVAILABLE,
        LIKE_ERROR,
        EASTER_EGGS_LOCATION,
        GIFT_CARDS_AVAILABE,
        BILLING_UNAVAILABLE,
        RESTORE_OFFLINE,
        PURCHSE_REFUND,
        PURCHASE_COMPLETED,
        PURCHASE_NOT_COMPLETED,
        PURCHASE_FAILED,
        PURCHASE_CANCELED_BY_USER,
        PURCHASE_REVOKED,
        MAX_MEMBERS,
        SEASON_RANKING,
        MANAGE_POPUP,
        CREDITS,
        TOURNAMENTS_ACCOUNT_USED,
        TOURNAMENTS_RESET_ACCOUNT,
        ABILITIES_DESCRIPTION,
        DUEL_LOCKED,
        DUEL_UNLOCKED,
        DUEL_OFFLINE,
        DUEL_ACCOUNT_RECOVERED,
        DUEL_APP_OUTDATED,
        DUEL_FAILED_TO_CREATE_PLAYER,
        DUEL_FAILED_TO_UPDATE_PLAYER,
        DUEL_FAILED_TO_UPDATE_CHEST,
        DUEL_FAILED_TO_UPDATE_RANKING,
        DUEL_FAILED_TO_START_UPGRADE,
        DUEL_FAILED_TO_SPEED_UPGRADE,
        DUEL_FAILED_TO_FINISH_UPGRADE,
        DUEL_FAILED_TO_FILL_POT,
        DUEL_FAILED_TO_FIND_MATCH,
        DUEL_FAILED_MATCH_IN_PROGRESS,
        DUEL_FAILED_REPLAY,
        VIP,
        GDPR
    }

    // Callbacks
    private final View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showBikeLocked(TestDriveManager.getInstance().getCurrentBike());
        }
    };

    /**
     * Play button of the world-locked dialog; it reuses the world tour listener with a null view.
     */
    protected final GenericDialog.ActionListener bikeLockedWorldCallback = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            if (worldTourClickListener != null)
                worldTourClickListener.onClick(null);
        }
    };

    /**
     * When the world cup is running, opens its shop with return-to-main extras and finishes this
     * screen; otherwise shows the locked dialog.
     */
    protected final View.OnClickListener worldTourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (WorldCupManager.getInstance().isWorldCupActive()) {
                Intent intent = new Intent();
                intent.setClass(BaseActivity.this, WorldCupShopActivity.class);
                Bundle extras = new ActivityIntents.ExtrasBuilder()
                        .withReturnToActivity(MainActivity.class)
                        .getBundle();
                intent.putExtras(extras);
                startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
            } else {
                showDialogById(DialogId.WORLD_TOUR_LOCKED.ordinal());
            }
        }
    };

    protected final View.OnClickListener duelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Duels need the feature enabled and progress not below the remote limit; only then is
            // connectivity checked. Offline shows DUEL_OFFLINE, and every other failure shows
            // DUEL_LOCKED.
            if (duelManager.isDuelEnabled() && !GameProgress.getInstance().isBelowRemoteLimit()) {
                if (ConnectivityChecker.isConnected(BaseActivity.this)) {
                    Intent intent = new Intent();
                    intent.setClass(BaseActivity.this, DuelActivity.class);
                    Bundle extras = new ActivityIntents.ExtrasBuilder()
                            .withReturnToActivity(MainActivity.class)
                            .getBundle();
                    intent.putExtras(extras);
                    startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
                }
                else{
                    showDialogById(DialogId.DUEL_OFFLINE.ordinal());
                }
            }
            else{
                showDialogById(DialogId.DUEL_LOCKED.ordinal());
            }
        }
    };

    protected final GenericDialog.ActionListener bikeLockedFestCallback = new GenericDialog.ActionListener() {
        @Override
        public void onAction() {
            // Play button of the fest-locked dialog behaves exactly like tapping the fest entry.
            festClickListener.onClick(null);
        }
    };

    protected final View.OnClickListener festClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checked in order: a pending upgrade shows FEST_LOCKED, a required update shows
            // FEST_UPDATE before connectivity is tested, then online opens the fest screen and
            // offline shows FEST_OFFLINE.
            if (!FestManager.getInstance().hasPendingUpgrade()) {
                if (AppRemoteConfig.getInstance().isFestUpdateRequired())
                    showDialogById(DialogId.FEST_UPDATE.ordinal());
                else if (ConnectivityChecker.isConnected(BaseActivity.this)) {
                    Intent intent = new Intent();
                    intent.setClass(BaseActivity.this, FestActivity.class);
                    Bundle extras = new ActivityIntents.ExtrasBuilder()
                            .withReturnToActivity(MainActivity.class)
                            .getBundle();
                    intent.putExtras(extras);
                    startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);

                } else {
                    showDialogById(DialogId.FEST_OFFLINE.ordinal());
                }
            } else {
                showDialogById(DialogId.FEST_LOCKED.ordinal());
            }
        }
    };

    private final View.OnClickListener testDriveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Runs only when the ad manager grants the reward, and resets the test drive.
            Runnable doAfterVideo = new Runnable() {
                @Override
                public void run() {
                    Log.d("ACTIVITY_LIFE", "After video runnable");
                    resetTestDrive();
                }
            };

            // The extras request a rewarded video, return to the main screen afterwards and carry
            // the creation time.
            Bundle showVideoExtra = new ActivityIntents.ExtrasBuilder()
                    .withRewardedVideoAd(true)
                    .withReturnToActivity(MainActivity.class)
                    .withIntentCreationTimeNow()
                    .getBundle();

            AdManager adManager = AdManager.getInstance();
            // The reward action is registered under a placement name before the video is
            // requested, so the ad manager can run it when the reward arrives.
            adManager.setRewardAction(doAfterVideo, "TestDrive_StartTrial");
            adManager.showRewardedVideo(BaseActivity.this, showVideoExtra, null);
        }
    };

    private final View.OnClickListener trialToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TestDriveManager gameManager = TestDriveManager.getInstance();
            // An active trial starts the video trial; otherwise the trial is stopped.
            if (gameManager.isTrialActive()) {
                gameManager.startVideoTrial();
            } else {
                gameManager.stopTrial();
            }
        }
    };

    private FindDialog.Callback findCopyCallback = new FindDialog.Callback() {
        @Override
        public void onAction(String link) {
            // Before API 11 the application's legacy clipboard copy is used; later versions use
            // the newer clipboard path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((BikeRaceApplication)getApplicationContext()).copyTextLegacy(link);
            } else {
                ((BikeRaceApplication)getApplicationContext()).copyText(link);
            }
        }
    };

    private FindDialog.Callback findInviteCallback = new FindDialog.Callback() {
        @Override
        public void onAction(String link) {
            // The link argument is ignored; invites request their own link.
            inviteFriends();
        }
    };

    private FindDialog.LinkOpener findLinkCallback = new FindDialog.LinkOpener() {
        @Override
        public boolean openLink(String link) {
            boolean linkIsValid = true;
            if (link.length() <= 11) {
                linkIsValid = false;
            } else {
                String prefix = "http";
                String bikeraceProtocol = "bikerace://";
                if (!link.substring(0, prefix.length()).equalsIgnoreCase(prefix) &&
                        !link.substring(0, bikeraceProtocol.length()).equalsIgnoreCase(bikeraceProtocol)) {
                    link = String.format("http://%1$s", link);
                }
                link = link.replace(" ", "");
                linkIsValid = (link.length() > 0);
            }
            if (linkIsValid) {
                openUrl(link);
            }
            return linkIsValid;
        }
    };

    // Methods
    protected void openUrl(String link) { }

    /**
     * Reward action for the test drive video; subclasses can add to it.
     */
    protected void resetTestDrive() {
        TestDriveManager.getInstance().reset();
    }

    /**
     * Chooses a dialog by comparing the id with DialogId ordinals in turn and returns null when
     * none matches.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        if (dialogId == DialogId.NO_VIDEO_AD_AVAILABLE.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.No_Video_Ad_Available), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.TEST_DRIVE.ordinal()) {
            // The manager loads its state before the dialog reads it.
            TestDriveManager.getInstance().load();
            dialog = new TestDriveDialog(this, retryClickListener, testDriveClickListener, trialToggleListener);
        } else if (dialogId == DialogId.BIKE_LOCKED_FEST.ordinal()) {
            dialog = new GenericDialog(this, getResources().getString(R.string.Multiplayer_BikeLocked_Fest), "Later", getString(R.string.General_Play), null, bikeLockedFestCallback);
        } else if (dialogId == DialogId.BIKE_LOCKED_WORLD.ordinal()) {
            dialog = new GenericDialog(this, getResources().getString(R.string.Multiplayer_BikeLocked_World), "Later", getString(R.string.General_Play), null, bikeLockedWorldCallback);
        } else if (dialogId == DialogId.BIKE_LOCKED_LIMITED_TIME.ordinal()) {
            dialog = new GenericDialog(this, getResources().getString(R.string.Multiplayer_BikeLocked_LimitedTime), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.FEST_UPDATE.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.Fest_Update), getString(R.string.General_OK), new GenericDialog.ActionListener() {
                @Override
                public void onAction() {
                    openStore();
                }
            });
        } else if (dialogId == DialogId.FEST_LOCKED.ordinal()) {
            // Requirements are compared with the player's totals. For example, with required score
            // 100 and level 5, a player at 80 stars and 7 on the second counter gets the
            // stars-only message, while 80 and 3 gets the combined message.
            int teamScore = FestManager.getRequiredTeamScore();
            int teamLevel = FestManager.getRequiredTeamLevel();
            int playerScore = GameProgress.getInstance().getTotalStars();
            int playerLevel = GameProgress.getInstance().getTotalDeaths();
            String message = "";
            if (playerScore < teamScore && playerLevel < teamLevel) {
                message = getString(R.string.Fest_Locked_Stars_and_Wins, teamScore, teamLevel);
            } else if (playerScore < teamScore) {
                message = getString(R.string.Fest_Locked_Stars, teamScore);
            } else if (playerLevel < teamLevel) {
                message = getString(R.string.Fest_Locked_Wins, teamLevel);
            }
            dialog = new GenericDialog(this, message, getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.BILLING_UNAVAILABLE.ordinal()) {
            dialog = new GenericDialog(this, getResources().getString(R.string.Shop_BillingUnavailable), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.RESTORE_OFFLINE.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.Shop_RestoreUnavailable), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.GIFT_OFFLINE.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.Gift_Offline), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.FIND.ordinal()) {
            String shareLink = MultiplayerManager.getInstance().getShareLink();
            dialog = new FindDialog(this, shareLink, findCopyCallback, findInviteCallback, findLinkCallback);
        } else if (dialogId == DialogId.LINK_UNAVAILABLE.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.MultiplayerMain_LinkUnavailable), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.SMS_UNAVAILABLE.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.MultiplayerMain_SmsUnavailable), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.SHARE_UNAVAILABLE.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.MultiplayerMain_ShareUnavailable), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.NO_EMAIL_CLIENT.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.Find_SendEmail_NoClientApp), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.NO_SMS_CLIENT.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.Find_SendSms_NoClientApp), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.INVITE_FRIENDS.ordinal()) {
            dialog = ShareDialogFactory.createInviteDialog(this);
        } else if (dialogId == DialogId.DUEL_ACCOUNT_RECOVERED.ordinal()) {
            dialog = new GenericDialog(this, getString(R.string.Duel_Account_Recovered_Successfully), getString(R.string.General_OK), null);
        } else if (dialogId == DialogId.DUEL_APP_OUTDATED.ordinal()) {
            // Closing and accepting both return to the main menu; accepting also opens the store
            // page.
            GenericDialog.CloseListener closeCallback = new GenericDialog.CloseListener() {
                @Override
                public void onClose() {
                    goToMainMenu();
                }
            };
            GenericDialog.ActionListener actionCallback = new GenericDialog.ActionListener() {
                @Override
                public void onAction() {
                    goToMainMenu();
                    openStore();
                }
            };
            dialog = new GenericDialog(this, getString(R.string.Duel_App_Outdated), getString(R.string.General_OK), actionCallback, closeCallback, true);
        } else if (dialogId == DialogId.GDPR.ordinal()) {
            // Any earlier consent dialog is closed first, so only one is tracked.
            if (gdprDialog != null) {
                gdprDialog.dismiss();
                gdprDialog = null;
            }
            View.OnClickListener seePrivacyPolicy = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    GdprManager.getInstance().openPrivacyPolicy();
                }
            };
            View.OnClickListener grantConsent = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Granting consent forgets the dialog and clears the flag, so later resumes
                    // and restores do not show it again.
                    GdprManager.getInstance().grantConsent();
                    gdprDialog = null;
                    gdprRequired = false;
                }
            };
            // Marked as required while the dialog exists, so it is saved and shown again after
            // recreation or stop.
            gdprRequired = true;
            gdprDialog = new GdprDialog(this, getString(R.string.GDPR_Text_Description), getString(R.string.GDPR_Text_Policy_Link), getString(R.string.GDPR_Text_Accept_Button), seePrivacyPolicy, grantConsent);
            dialog = gdprDialog;
        }

        return dialog;
    }

    @Override
    protected Dialog onCreateDialog(final int dialogId, Bundle args) {
        Dialog dialog = null;
        try {
            if (dialogId == DialogId.BIKE_LOCKED_SHOP.ordinal()) {
                // Reads back the BikeType ordinal stored by showBikeLocked; a missing bundle or a
                // bad index throws and is logged, returning null.
                final BikeType bikeType = BikeType.fromIndex(args.getInt(bikeSelectedExtra));
                final String itemId = bikeType.getFirstId(this);
                dialog= UpdatePrompt.createDialog(
                        BaseActivity.this,
                        getString(R.string.Multiplayer_BikeLocked_Shop, bikeType.getName(this)),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Without a first shop item id for the bike, the button does
                                // nothing; otherwise it opens the shop focused on that offer and
                                // this bike, with no world selected.
                                if (itemId != null) {
                                    Bundle extras = new ActivityIntents.ExtrasBuilder()
                                            .withReturnToActivity(MainActivity.class)
                                            .withWorldSelected(-1)
                                            .withShopOfferId(itemId)
                                            .withShopCenter(bikeType.ordinal())
                                            .getBundle();

                                    Intent intent = new Intent();
                                    intent.setClass(BaseActivity.this, ShopActivity.class);
                                    intent.putExtras(extras);
                                    startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);

                                }
                            }
                        },
                        null);
            }
            else if (dialogId == DialogId.GDPR.ordinal()) {
                if (gdprDialog != null) {
                    gdprDialog.dismiss();
                    gdprDialog = null;
                }
                View.OnClickListener seePrivacyPolicy = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GdprManager.getInstance().openPrivacyPolicy();
                    }
                };
                View.OnClickListener grantConsent = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GdprManager.getInstance().grantConsent();
                        gdprDialog = null;
                        gdprRequired = false;
                    }
                };
                gdprRequired = true;
                gdprDialog = new GdprDialog(this, getString(R.string.GDPR_Text_Description), getString(R.string.GDPR_Text_Policy_Link), getString(R.string.GDPR_Text_Accept_Button), seePrivacyPolicy, grantConsent);
                dialog = gdprDialog;
            }

            // Dismissal calls removeDialog for this id, so the next request builds a new dialog
            // with fresh arguments.
            if (dialog != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        removeDialog(dialogId);
                    }
                });
            }
        }
        catch (Exception e){
            AnalyticsTracker.getInstance().logError(e);
        }
        return dialog;
    }

    /**
     * Also clears gdprRequired, so unlike onStop the dialog does not return on the next resume.
     */
    public void dismissGdpr() {
        if (gdprDialog != null) {
            gdprDialog.dismiss();
        }
        gdprDialog = null;
        gdprRequired = false;
    }

    /**
     * Opens the main screen with the same return extras as the other navigations and finishes this
     * one.
     */
    private void goToMainMenu() {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, MainActivity.class);
        Bundle extras = new ActivityIntents.ExtrasBuilder()
                .withReturnToActivity(MainActivity.class)
                .getBundle();
        intent.putExtras(extras);
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
    }

    /**
     * Opens the app's page in the store chosen by the build flags; with no flag set nothing
     * happens. A failed launch, such as no app handling the URI, is logged.
     */
    protected void openStore() {
        if (BuildFlags.isGooglePlay()) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(marketIntent);
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(e);
            }
        }
        else if (BuildFlags.isAmazon()) {
            Uri uri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName());
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(marketIntent);
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logError(e);
            }
        }
        else if (BuildFlags.isSamsung()) {
             Uri uri = Uri.parse("samsungapps://ProductDetail/" + getPackageName());
             Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
             try {
                 startActivity(marketIntent);
             } catch (Exception e) {
                 AnalyticsTracker.getInstance().logError(e);
             }
        }
    }

    protected void showBikeLocked(BikeType bikeType) {
        // Checked in order: fest bikes, world cup bikes, then holiday bikes whose event is not
        // active; any other bike gets the shop dialog with its ordinal.
        if (bikeType.isFest()) {
            showDialogById(DialogId.BIKE_LOCKED_FEST.ordinal());
        } else if (bikeType.isWorldCup()) {
            showDialogById(DialogId.BIKE_LOCKED_WORLD.ordinal());
        } else if (bikeType.isHoliday() && !HolidayEvents.isHolidayActive(BaseActivity.this, bikeType)) {
            showDialogById(DialogId.BIKE_LOCKED_LIMITED_TIME.ordinal());
        } else {
            Bundle extras = new Bundle();
            extras.putInt(bikeSelectedExtra, bikeType.ordinal());
            showDialogWithArgs(DialogId.BIKE_LOCKED_SHOP.ordinal(), extras);
        }
    }

    protected void showVipDialog() {
        showDialogById(DialogId.VIP.ordinal());
    }

    /**
     * Passing a bundle routes the VIP request to the two-argument onCreateDialog.
     */
    protected void showVipForWorld(int world) {
        Bundle extras = new Bundle();
        extras.putInt(worldSelectedExtra, world);
        showDialogWithArgs(DialogId.VIP.ordinal(), extras);
    }

    /**
     * The link service may answer off the UI thread, so the result is handled on it. A null or
     * empty link shows LINK_UNAVAILABLE; otherwise the link is stored before the invite dialog
     * opens, so the dialog can read it.
     */
    protected MultiplayerLinkService.LinkCallback inviteCallback = new MultiplayerLinkService.LinkCallback() {
        @Override
        public void onLinkReady(final String link) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (link == null || link.equals("")) {
                        showDialogById(DialogId.LINK_UNAVAILABLE.ordinal());
                    } else {
                        MultiplayerManager.getInstance().setInviteLink(link);
                        showDialogById(DialogId.INVITE_FRIENDS.ordinal());
                    }
                }
            });
        }
    };

    protected void inviteFriends() {
        MultiplayerManager manager = MultiplayerManager.getInstance();
        // Offline, no new link is requested and the invite dialog opens with whatever link the
        // manager already holds.
        if (ConnectivityChecker.isConnected(this)) {
            MultiplayerLinkService.requestLink(getApplicationContext(), manager.getPlayerId(), manager.getPlayerName(), inviteCallback);
        } else {
            showDialogById(DialogId.INVITE_FRIENDS.ordinal());
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Dialogs and other windows can bring the system bars back, so they are hidden again
        // whenever this window regains focus.
        if (hasFocus) {
            hideSystemUi();
        }
    }

    public void hideSystemUi() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and above, immersive sticky mode hides the status and navigation bars
            // while the layout keeps its full-screen size; older versions keep the bars.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN |  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }
    }

    private void handleIntentExtras(Intent intent) {
        // Missing extras default to -1 and an empty placement. The start is tracked when either
        // one is present: type 3 with no placement is tracked with an empty placement, and neither
        // present means nothing is tracked.
        int type = intent.getIntExtra("com.dorrevo.bikerace.gameplay.progress", -1);
        String placement = intent.getStringExtra("com.dorrevo.bikerace.gameplay.placement");
        if (placement == null) {
            placement = "";
        }

        if (type != -1 || placement.length() > 0) {
            AnalyticsTracker.getInstance().trackStartFromInstant(type, placement);
        }
    }
}
