/*
 * Shows the duel leagues as a horizontal strip of icons with a details panel for the chosen
 * league. loadLeagues fills the strip with one icon per league and a thin gap view between
 * neighbours, so league i sits at child 2*i. A click on an icon, or on the left and right arrows
 * (which wrap around), goes through iconClickListener, which enlarges the chosen icon, squeezes
 * the gaps next to it and calls showLeague to fill the texts, colours and big image. onCreateView
 * must bind the views before loadLeagues adds icons to iconList, and it makes the first selection
 * in a one-time pre-draw callback once layout has run. Three light images spin without end in an
 * AnimatorSet that onDestroy cancels.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easing.interpolators.EaseType;
import com.easing.interpolators.EaseInterpolator;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.model.League;
import com.xinggang.motofree.R;

import java.util.ArrayList;

public class DuelLeaguesFragment extends BaseFacebookFragment implements DuelLobby.DuelEventListener {
    /**
     * Screen built from the fragment arguments in onCreateView and shown again by the back action.
     */
    private BaseFacebookFragment parentScreen;
    private DuelLobby duelLobby;
    /**
     * Leagues in strip order; the list index equals selectedIndex and half the child position of
     * the league's icon.
     */
    private ArrayList<League> leagues;

    private LinearLayout iconList;
    private ImageView background;
    private TextView descriptionTitle;
    private TextView trophyValue;
    private TextView coinValue;
    private TextView descriptionText;
    private ImageView mainImage;
    private ImageView lightBig;
    private ImageView lightMedium;
    private ImageView lightSmall;
    private ImageView navigationButtonLeft;
    private ImageView navigationButtonRight;
    /**
     * Index into leagues, not a child position of iconList; multiply by 2 to find the icon view.
     */
    private int selectedIndex;
    /**
     * Kept so onDestroy can cancel the animators, which repeat forever.
     */
    private AnimatorSet rotationAnimations;

    /**
     * Returns to the screen built from the arguments in onCreateView. The clicked view is ignored,
     * so closeScreen can pass null.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if (baseFacebookActivity != null) {
                baseFacebookActivity.showFragment(R.id.Duel_Root, parentScreen);
            }
        }
    };

    /**
     * Applies the selection look to the clicked icon, resets all other children and shows the
     * matching league; the arrow buttons and the first pre-draw call it directly with a child
     * view.
     */
    private final View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View clickedView) {
            for (int index = 0; index < iconList.getChildCount(); index++) {
                View view = iconList.getChildAt(index);
                // Every child is reset first, so only the current selection keeps its scale and
                // shift.
                view.setScaleX(1.0f);
                view.setScaleY(1.0f);
                view.setTranslationX(0);
                if (view == clickedView) {
                    view.setBackground(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_leagues_item_selected_background));
                    view.setScaleX(1.24f);
                    view.setScaleY(1.24f);

                    // League icons sit at even child positions, with gap views between them
                    selectedIndex = index / 2;
                    showLeague(leagues.get(selectedIndex));

                    // The gap before the icon was already reset earlier in this loop, so this
                    // squeeze and outward shift of 15% of its width stays in place.
                    if (index-1 >= 0) {
                        View prevParent = iconList.getChildAt(index-1);
                        prevParent.setTranslationX(-prevParent.getWidth() * 0.15f);
                        prevParent.setScaleX(0.7f);
                    }
                    if (index+1 < iconList.getChildCount()) {
                        View nextParent = iconList.getChildAt(index+1);
                        nextParent.setTranslationX(nextParent.getWidth() * 0.15f);
                        nextParent.setScaleX(0.7f);
                        // Skips the gap after the icon; otherwise the next pass would reset the
                        // squeeze just applied to it.
                        index += 1;
                    }
                } else {
                    // Only icons, at even positions, get the default background back; gaps keep
                    // their own colour background.
                    if (index % 2 == 0) {
                        view.setBackground(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_leagues_item_default_background));
                    }
                }
            }
        }
    };

    public DuelLeaguesFragment() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.duel_leagues_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            duelLobby = DuelManager.getInstance().getLobby();
            // League ids map to indices by subtracting one; for example id 3 gives index 2, whose
            // icon is child 4.
            selectedIndex = duelLobby.getCurrentLeague().getId()-1;

            final Bundle extras = this.getArguments();
            ActivityIntents.ExtrasReader extrasReader = new ActivityIntents.ExtrasReader(extras);
            parentScreen = extrasReader.getDuelFragment().createScreen();

            baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.Duel_Leagues_Root));

            rootView.findViewById(R.id.Duel_Leagues_Header_BackButton).setOnClickListener(backClickListener);

            // Binds the view fields and arrow listeners; it has to come before loadLeagues, which
            // adds children to iconList.
            performFacebookLogin();
            loadLeagues();
            startRotationAnimations();

            // The first selection waits for the pre-draw pass because the gap squeeze uses
            // getWidth, which is still 0 before layout.
            rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    iconClickListener.onClick(iconList.getChildAt(selectedIndex*2));
                    // Removes itself so the selection is made only once; returning false skips
                    // this frame so the first drawn frame already shows the selection.
                    rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return false;
                }
            });
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onCreate", ex);
            if (baseFacebookActivity != null) {
                baseFacebookActivity.onBackPressed();
            }
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onCreate", er);
            throw er;
        }
        return rootView;
    }

    @Override
    public void onStart() {
        // Lifecycle calls are wrapped the same way throughout: exceptions are logged and
        // swallowed, Errors are logged and rethrown.
        try {
            super.onStart();
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onStart", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onStart", er);
            throw er;
        }
    }

    /**
     * Notifies the lifecycle manager only when the window has focus. onWindowFocusChanged sends the
     * same notice after a successful login while the activity is resumed.
     */
    @Override
    public void onResume() {
        try {
            super.onResume();
            final BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
            if (baseFacebookActivity.hasWindowFocus()) {
                application.getMusicManager().resumeMusic();
            }
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onResume", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onResume", er);
            throw er;
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onPause", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onPause", er);
            throw er;
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onStop", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onStop", er);
            throw er;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        try {
            // The animators repeat without end, so they are stopped here and the reference
            // dropped.
            if (rotationAnimations != null) {
                rotationAnimations.cancel();
                rotationAnimations = null;
            }
            super.onDestroy();
        } catch (final Exception ex) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(this.getClass().getName(), "onDestroy", ex);
        } catch (final Error er) {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onDestroy", er);
            throw er;
        }
    }

    /**
     * Resumes music when the window gains focus while the activity is resumed, which covers the
     * case where onResume ran without focus.
     */
    @Override
    public void onWindowFocusChanged(final boolean ok) {
        if (baseFacebookActivity != null && baseFacebookActivity.isActivityResumed() && ok) {
            final BikeRaceApplication application = (BikeRaceApplication) baseFacebookActivity.getApplication();
            application.getMusicManager().resumeMusic();
        }
    }

    /**
     * Looks up all view fields from rootView and wires the two arrow buttons to move the
     * selection.
     */
    private void performFacebookLogin() {
        iconList = (LinearLayout)rootView.findViewById(R.id.Duel_Leagues_IconList);
        background = (ImageView)rootView.findViewById(R.id.Duel_Leagues_Background);
        descriptionTitle = (TextView)rootView.findViewById(R.id.Duel_Leagues_DescriptionTitle);
        trophyValue = (TextView)rootView.findViewById(R.id.Duel_Leagues_DescriptionTrophyValue);
        coinValue = (TextView)rootView.findViewById(R.id.Duel_Leagues_DescriptionCoinValue);
        descriptionText = (TextView)rootView.findViewById(R.id.Duel_Leagues_DescriptionText);
        mainImage = (ImageView)rootView.findViewById(R.id.Duel_Leagues_MainImage);
        lightBig = (ImageView)rootView.findViewById(R.id.Duel_Leagues_LightBig);
        lightMedium = (ImageView)rootView.findViewById(R.id.Duel_Leagues_LightMedium);
        lightSmall = (ImageView)rootView.findViewById(R.id.Duel_Leagues_LightSmall);
        navigationButtonLeft = (ImageView)rootView.findViewById(R.id.Duel_Leagues_NavigationButtonLeft);
        navigationButtonRight = (ImageView)rootView.findViewById(R.id.Duel_Leagues_NavigationButtonRight);

        navigationButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving left from the first league wraps to the last; for example with 5 leagues
                // index 0 becomes 4 and child 8 is selected.
                selectedIndex--;
                if (selectedIndex < 0) {
                    selectedIndex = leagues.size()-1;
                }
                iconClickListener.onClick(iconList.getChildAt(selectedIndex*2));
            }
        });
        navigationButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moving right wraps with the modulo; with 5 leagues index 4 becomes 0.
                selectedIndex = (selectedIndex+1) % leagues.size();
                iconClickListener.onClick(iconList.getChildAt(selectedIndex*2));
            }
        });
    }

    /**
     * Builds the strip in league order, placing a gap only between icons, so n leagues give 2n-1
     * children; for example 3 leagues give icon, gap, icon, gap, icon.
     */
    private void loadLeagues() {
        leagues = DuelManager.getInstance().getLobby().getLeagues();
        for (int index = 0; index < leagues.size(); index++) {
            ImageView iconItem = createIconView(leagues.get(index).getIcon(baseFacebookActivity));
            iconList.addView(iconItem);
            if (index+1 < leagues.size()) {
                ImageView gap = createGapView();
                iconList.addView(gap);
            }
        }
    }

    /**
     * Icon views are sized from dimension resources, start with the default background and share
     * iconClickListener.
     */
    private ImageView createIconView(Drawable icon) {
        int sizeX = (int)baseFacebookActivity.getResources().getDimension(R.dimen.Duel_Leagues_IconItem_Width);
        int sizeY = (int)baseFacebookActivity.getResources().getDimension(R.dimen.Duel_Leagues_IconItem_Height);
        ImageView imageView = new ImageView(baseFacebookActivity);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(sizeX, sizeY));
        imageView.setImageDrawable(icon);
        imageView.setBackground(ContextCompat.getDrawable(baseFacebookActivity, R.drawable.duel_leagues_item_default_background));
        imageView.setOnClickListener(iconClickListener);
        return imageView;
    }

    /**
     * Gap views are separators with no listener; their height is toDp(2) and their width comes
     * from a dimension resource.
     */
    private ImageView createGapView() {
        int sizeX = (int)baseFacebookActivity.getResources().getDimension(R.dimen.Duel_Leagues_IconItem_Gap);
        int sizeY = toDp(2);
        ImageView imageView = new ImageView(baseFacebookActivity);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(sizeX, sizeY));
        imageView.setBackgroundColor(Color.parseColor("#26FFFFFF"));
        return imageView;
    }

    private void startRotationAnimations() {
        // Runs at once when called on the UI thread, so rotationAnimations is set before
        // onCreateView returns.
        baseFacebookActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The three lights turn a full circle in 8, 10 and 16 seconds, so they drift
                // against each other.
                ObjectAnimator aniBig = ObjectAnimator.ofFloat(lightBig, "rotation", 0f, 360f);
                aniBig.setDuration(8000);
                aniBig.setRepeatMode(ValueAnimator.RESTART);
                aniBig.setRepeatCount(ValueAnimator.INFINITE);
                aniBig.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

                ObjectAnimator aniMedium = ObjectAnimator.ofFloat(lightMedium, "rotation", 0f, 360f);
                aniMedium.setDuration(10000);
                aniMedium.setRepeatMode(ValueAnimator.RESTART);
                aniMedium.setRepeatCount(ValueAnimator.INFINITE);
                aniMedium.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

                ObjectAnimator aniSmall = ObjectAnimator.ofFloat(lightSmall, "rotation", 0f, 360f);
                aniSmall.setDuration(16000);
                aniSmall.setRepeatMode(ValueAnimator.RESTART);
                aniSmall.setRepeatCount(ValueAnimator.INFINITE);
                aniSmall.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

                // With a single value the animator starts from the current scale and, with
                // REVERSE, pulses the small light to 0.8 and back every 2 seconds.
                ObjectAnimator aniScaleX = ObjectAnimator.ofFloat(lightSmall, "scaleX", 0.8f);
                aniScaleX.setDuration(2000);
                aniScaleX.setRepeatMode(ValueAnimator.REVERSE);
                aniScaleX.setRepeatCount(ValueAnimator.INFINITE);
                aniScaleX.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

                ObjectAnimator aniScaleY = ObjectAnimator.ofFloat(lightSmall, "scaleY", 0.8f);
                aniScaleY.setDuration(2000);
                aniScaleY.setRepeatMode(ValueAnimator.REVERSE);
                aniScaleY.setRepeatCount(ValueAnimator.INFINITE);
                aniScaleY.setInterpolator(new EaseInterpolator(EaseType.LINEAR));

                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(aniBig, aniMedium, aniSmall, aniScaleX, aniScaleY);
                rotationAnimations = animSet;
                animSet.start();
            }
        });
    }

    /**
     * A null league leaves the panel as it is.
     */
    private void showLeague(League league) {
        if (league != null) {
            String color = league.getColor();

            descriptionTitle.setText(league.getName() + " ");
            descriptionTitle.setTextColor(Color.parseColor(color));
            trophyValue.setText( league.getMinTrophies() + "+ ");
            coinValue.setText( league.getBonus() + " ");
            descriptionText.setText(league.getQuote() + " ");

            // Expects a colour of the form #RRGGBB and puts the alpha D9 in front of it; for
            // example #3366CC becomes #D93366CC, a mostly opaque background.
            String semiTransparent = "#D9" + color.substring(1);
            background.setBackgroundColor(Color.parseColor(semiTransparent));
            lightMedium.setColorFilter(Color.parseColor(color));
            lightSmall.setColorFilter(Color.parseColor(color));

            // The big image is loaded from the league with the hosting activity as context.
            mainImage.setImageDrawable(league.getBigIcon(baseFacebookActivity));
        }
    }

    /**
     * Multiplies the value by the system display density and truncates; for example 2 at density
     * 2.0 gives 4.
     */
    public static int toDp(int px) {
        return (int) (px * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        return false;
    }

    @Override
    public View getRootView() {
        // Returns the inner root container, not the inflated rootView itself.
        return rootView.findViewById(R.id.Duel_Leagues_Root);
    }

    @Override
    public boolean handlesOpenApp() {
        return false;
    }

    @Override
    public boolean handlesCloseApp() {
        return false;
    }

    @Override
    public void onOpenApp() {
    }

    @Override
    public void onCloseApp() {
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public BitmapCache.BackgroundId getBackgroundType() {
        return BitmapCache.BackgroundId.DUEL;
    }

    @Override
    public void closeScreen() {
        backClickListener.onClick(null);
    }

    @Override
    public void onConnectionProblem() {
    }

    @Override
    public void onConnectionStabilized() {
    }

    @Override
    public void onAppOutdated() {
        ((DuelActivity)baseFacebookActivity).notifyAppOutdated();
    }

    @Override
    public void onMaintenance() {
    }
}
