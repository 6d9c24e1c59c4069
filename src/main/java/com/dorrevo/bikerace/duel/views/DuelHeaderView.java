/*
 * Drives the header bar of the duel screen: it inflates its own layout, shows the player's name,
 * coins, rubies, trophies and league, and forwards button taps to a DuelScreenListener. The coin
 * and trophy counters can count up or down, and a flag for each stops setPlayer from overwriting
 * the number while it is moving. Two extra views are attached to the window's root view: a league
 * animation overlay, removed when it reports back through onComplete, and a rename popup, removed
 * by hidePopup. Every path that posts to the UI thread or builds those views dereferences the
 * activity reference, so setActivity must be called before them.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easing.interpolators.EaseInterpolator;
import com.easing.interpolators.EaseType;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.duel.DuelCompletionListener;
import com.dorrevo.bikerace.duel.DuelEventListener;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelScreenListener;
import com.dorrevo.bikerace.duel.model.DuelPlayer;
import com.dorrevo.bikerace.fest.FestCallback;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.xinggang.motofree.R;

import java.lang.ref.WeakReference;

public class DuelHeaderView extends LinearLayout implements DuelCompletionListener {
    /**
     * Read with get() in every UI-thread post and when building the overlay and popup; nothing
     * here checks it for null.
     */
    private WeakReference<BaseActivity> activityRef;
    private Context context;

    private DuelScreenListener interactor;

    private TextView playerNameText;
    private TextView coinsText;
    private TextView rubiesText;
    private TextView trophiesText;
    private TextView leagueNameText;
    private TextView leagueText;
    private TextView profileText;


    private ImageView coinIcon;
    private ImageView trophyIcon;
    private ImageView profilePic;
    private ImageView leaguePic;

    private DuelLeagueAnimationView overlay;
    private DuelPopupView popup;

    private View backButton;
    private View moreCoinsButton;
    private View moreRubiesButton;
    private View profileView;

    private View leagueContainer;

    /**
     * Set true in showOverlay and cleared in onComplete; isOverlayShowing exposes it.
     */
    private boolean overlayShown = false;

    /**
     * While either flag is true, setPlayer leaves that counter's text alone so a running animation
     * is not jumped to its end value.
     */
    private boolean coinsAnimating = false;
    private boolean trophiesAnimating = false;

    private boolean popupShown = false;
    private PlayerProfile profile;

    /**
     * Passed to renamePlayer from the popup. Both outcomes remove the popup by posting to the UI
     * thread, whichever thread runs the callback; on success the lobby player is also reloaded and
     * flagged for update so the new name appears.
     */
    FestCallback festCallback = new FestCallback() {
        @Override
        public void onSuccess() {
            activityRef.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    hidePopup();

                    DuelManager.getLobby().reloadPlayer();
                    DuelManager.getLobby().setNeedsUpdate(true);
                }
            });
        }

        @Override
        public void onError() {
            activityRef.get().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    hidePopup();
                }
            });
        }
    };

    public DuelHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Skipped in the layout editor preview because initView reads FestManager and inflates
        // real resources.
        if(!isInEditMode())
            initView(context);
    }

    public DuelHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if(!isInEditMode())
            initView(context);
    }

    /**
     * Inflates duel_header_view straight into this LinearLayout, binds its children and routes
     * each tap to a handler that forwards to the interactor.
     */
    public void initView(Context context) {
        this.context = context;

        // The profile is read once here; showPopup later relies on this same object.
        profile = FestManager.getInstance().getPlayerProfile();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.duel_header_view, this);
        playerNameText  = (TextView) findViewById(R.id.Duel_Header_PlayerName);
        coinsText       = (TextView) findViewById(R.id.Duel_Header_Coins);
        rubiesText      = (TextView) findViewById(R.id.Duel_Header_Rubies);
        trophiesText    = (TextView) findViewById(R.id.Duel_Header_Trophies);
        leagueNameText  = (TextView) findViewById(R.id.Duel_Header_LeagueName);
        leagueText      = (TextView) findViewById(R.id.Duel_Header_LeagueText);
        profileText     = (TextView) findViewById(R.id.Duel_Header_ProfileText);

        coinIcon        = (ImageView) findViewById(R.id.Duel_Header_Coin_Icon);
        trophyIcon      = (ImageView) findViewById(R.id.Duel_Header_Trophy_Icon);
        profilePic      = (ImageView) findViewById(R.id.Duel_Header_ProfilePic);
        leaguePic       = (ImageView) findViewById(R.id.Duel_Header_LeaguePic);
        profileView     = findViewById(R.id.Duel_Header_Profile_View);

        moreRubiesButton = findViewById(R.id.Duel_Header_MoreRubies);
        moreCoinsButton  = findViewById(R.id.Duel_Header_MoreCoins);
        backButton       = findViewById(R.id.Duel_Header_BackButton);

        moreCoinsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreCoinsClick();
            }
        });
        moreRubiesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMoreRubiesClick();
            }
        });
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });

        // Tapping the profile opens the rename popup, but only when the profile allows a name
        // update.
        profileView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup();
            }
        });

        leagueContainer = findViewById(R.id.Duel_Header_LeagueContainer);
        leagueContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeagueClick();
            }
        });
    }

    /**
     * Adds the overlay to the root view and waits for its first global layout, so it is measured
     * before the league icon's window position is handed to it as the start point and the
     * animation begins.
     */
    public void showOverlay() {
        final ViewGroup rootView = (ViewGroup) getRootView();
        // With no root view the method returns before overlayShown is set or any overlay is
        // created.
        if(rootView == null) return;

        overlayShown = true;
        overlay = new DuelLeagueAnimationView(context, activityRef.get(), this);
        rootView.addView(overlay);
        overlay.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activityRef.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // getLocationInWindow fills [x, y]; for example, an icon drawn at (40,
                        // 120) in the window makes the overlay start from 40, 120.
                        int[] location = new int[2];
                        leaguePic.getLocationInWindow(location);
                        overlay.setStartPosition(location[0], location[1]);

                        overlay.prepare();
                        overlay.startAnimation();
                    }
                });

                // The listener removes itself so later layout passes, such as those caused by the
                // animation, do not prepare and start it again.
                overlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    public boolean isOverlayShowing() {
        return overlayShown;
    }

    public void setActivity(WeakReference<BaseActivity> activityRef) {
        this.activityRef = activityRef;
    }

    /**
     * Coin and trophy values are padded with a space on each side, so 250 becomes " 250 ", the
     * same format the animations write.
     */
    public void setPlayer(DuelPlayer player) {
        playerNameText.setText(player.getName());
        if(!coinsAnimating) {
            coinsText.setText(" " + String.valueOf(player.getCoinsCount()) + " ");
        }
        if(!trophiesAnimating) {
            trophiesText.setText(" " + String.valueOf(player.getTrophies()) + " ");
        }
        rubiesText.setText(String.valueOf(player.getGemsCount()));
        leagueNameText.setText(player.getCurrentLeague().getName());
        leaguePic.setImageDrawable(player.getCurrentLeague().getIcon(context));
        // The return value is unused; the static pendingResult is read directly below, and the
        // picture is only replaced when one exists.
        DuelManager.getInstance();
        if(DuelManager.pendingResult != null) {
            profilePic.setImageBitmap(DuelManager.pendingResult.getPicture());
        }

        // Color.parseColor throws IllegalArgumentException if the league's color string cannot be
        // parsed; the same color is applied to both league labels.
        int color = Color.parseColor(player.getCurrentLeague().getColor());
        leagueNameText.setTextColor(color);
        leagueText.setTextColor(color);
    }

    /**
     * Counts the coin text linearly from `from` to `to` after the given delay. At fraction 0.5
     * with from=100 and to=150, diff is 50 and the text shows 125.
     */
    public void animateCoins(final int from, final int to, long startDelay, long duration) {
        coinsAnimating = true;
        final int diff = to - from;
        coinsText.setText(" " + from + " ");

        ValueAnimator animator = ValueAnimator.ofFloat(0,1);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float f = animator.getAnimatedFraction();
                // The cast truncates toward zero, so when counting down from 150 to 100 at
                // fraction 0.51, diff * f is -25.5, which becomes -25, giving 125.
                int val = (int) (f * diff) + from;
                coinsText.setText(" " + val + " ");
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                coinsAnimating = false;
                // Writes the exact target, since truncation in the update step may never reach it.
                coinsText.setText(" " + to + " ");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Cancel goes through the end path, so the animating flag is cleared and the final
                // value shown either way.
                onAnimationEnd(animation);
            }
        });
        animator.start();
    }

    /**
     * Same mechanism as animateCoins, applied to the trophy text and its own flag.
     */
    public void animateTrophies(final int from, final int to, long startDelay, long duration) {
        trophiesAnimating = true;

        final int diff = to - from;
        trophiesText.setText(" " + from + " ");

        ValueAnimator animator = ValueAnimator.ofFloat(0,1);
        animator.setDuration(duration);
        animator.setStartDelay(startDelay);
        animator.setInterpolator(new EaseInterpolator(EaseType.LINEAR));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float f = animator.getAnimatedFraction();
                int val = (int) (f * diff) + from;
                trophiesText.setText(" " + val + " ");
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationEnd(Animator animation) {
                trophiesAnimating = false;
                trophiesText.setText(" " + to + " ");
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }
        });
        animator.start();
    }

    // Action Handlers

    public void onMoreRubiesClick() {
        // Each handler does nothing until setDuelHeaderInteractor has supplied a listener.
        if(interactor != null) {
            interactor.onMoreRubiesClick();
        }
    }

    public void onMoreCoinsClick() {
        if(interactor != null) {
            interactor.onMoreCoinsClick();
        }
    }

    public void onLeagueClick() {
        if(interactor != null) {
            interactor.onLeagueClick();
        }
    }

    public void onBackClick() {
        if(interactor != null){
            interactor.onBackClick();
        }
    }

    // Getters

    public int[] getTrophyIconPosition() {
        // Returns screen coordinates, whereas showOverlay uses window coordinates for the league
        // icon.
        int[] location = new int[2];
        trophyIcon.getLocationOnScreen(location);
        return location;
    }

    public int[] getCoinIconPosition() {
        int[] location = new int[2];
        coinIcon.getLocationOnScreen(location);
        return location;
    }

    public void setDuelHeaderInteractor(DuelScreenListener interactor) {
        this.interactor = interactor;
    }

    /**
     * Builds a rename popup only when the profile allows a name change. Its listener's onFailure
     * receives the entered username and starts the rename with festCallback, and onDismiss posts
     * hidePopup to the UI thread.
     */
    public void showPopup() {
        if(profile.canUpdateName()) {
            popupShown = true;

            DuelEventListener l = new DuelEventListener() {

                @Override
                public void onFailure(String username) {
                    profile.renamePlayer(username, festCallback);
                }

                @Override
                public void onDismiss() {
                    activityRef.get().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hidePopup();
                        }
                    });
                }
            };

            // The popup gets the application context plus the activity itself.
            popup = new DuelPopupView(activityRef.get().getApplicationContext(), activityRef.get(), l);

            ViewGroup rootView = (ViewGroup) getRootView();
            if(rootView == null) return;
            rootView.addView(popup);
        }
    }

    public boolean isPopupShown() {
        return popupShown;
    }

    /**
     * Reached from both festCallback outcomes and from the popup's dismiss; it clears the flag,
     * detaches the popup from the root view and drops the reference.
     */
    public void hidePopup() {
        popupShown = false;
        ViewGroup rootView = (ViewGroup) getRootView();
        if(rootView != null) {
            rootView.removeView(popup);
        }
        popup = null;
    }

    /**
     * The back button is not included, so it stays tappable while the others are disabled.
     */
    public void setButtonsEnabled(boolean enabled){
        profileView.setEnabled(enabled);
        moreCoinsButton.setEnabled(enabled);
        moreRubiesButton.setEnabled(enabled);
        leagueContainer.setEnabled(enabled);
    }

    /**
     * Called by the league overlay, which receives this view in showOverlay, when its animation
     * finishes. The flag clears at once, and removal happens on the UI thread.
     */
    @Override
    public void onComplete() {
        overlayShown = false;
        activityRef.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup rootView = (ViewGroup) getRootView();
                if(rootView != null) {
                    // Clearing the root's layout transition means the overlay's removal is not
                    // animated by a LayoutTransition on that container.
                    rootView.setLayoutTransition(null);
                    rootView.removeView(overlay);
                    rootView.invalidate();
                }
                overlay = null;
            }
        });
    }
}
