/*
 * Plays the league-change sequence over the lobby's current league and the one before it, chaining
 * each stage from the previous stage's animation-end listener rather than from timers. The
 * constructor reads both leagues and inflates the layout; setStartPosition stores where the helmet
 * begins, and prepare shows the starting views, computes the helmet scale from laid-out widths and
 * colors everything with the previous league. startAnimation fades the background, moves the
 * helmet to the center and starts looping light effects; the end of that move starts the flash,
 * whose end swaps to the new league, moves the helmet to the end spot, fades in the back button
 * and reveals the texts. The completion listener is called only from the back button.
 */
package com.dorrevo.bikerace.duel.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easing.interpolators.EaseType;
import com.easing.interpolators.EaseInterpolator;
import com.dorrevo.bikerace.ScreenMetrics;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.duel.DuelCompletionListener;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.model.League;
import com.xinggang.motofree.R;

/**
 * Runs the league-change sequence: the helmet moves to the center, flashes, switches to the new
 * league and moves to the end spot while the texts appear. setStartPosition and prepare must run
 * before startAnimation.
 */
public class DuelLeagueAnimationView extends RelativeLayout {

    private Context context;
    private League league;
    private League previousLeague;
    private float startX;
    private float startY;
    private float scaleFactor;
    private ScreenMetrics screenScaler;
    private ViewGroup rootView;
    private ViewGroup helmetView;
    private View backgroundView;
    private View backgroundFlash;
    private View centerRef;
    private View titleRef;
    private View nameRef;
    private View endRef;
    private View finalRef;
    private TextView backButton;
    private View blackMask;
    private ImageView lightRay;
    private ImageView lightCloud;
    private ImageView helmetIcon;
    private ImageView helmetFlashIcon;
    private TextView titleView;
    private TextView descriptionView;
    private View nameView;
    private View rewardsView;
    private TextView bonusView;
    private TextView leagueNameView;
    private DuelCompletionListener callback;
    private BaseActivity activity;

    /**
     * The current league comes from the lobby; the one shown first is the league list entry at
     * index id − 2, e.g. a current league with id 3 reads index 1.
     */
    public DuelLeagueAnimationView(Context context, BaseActivity activity, DuelCompletionListener callback) {
        super(context);
        this.callback = callback;
        this.league = DuelManager.getInstance().getLobby().getCurrentLeague();
        this.previousLeague = DuelManager.getInstance().getLobby().getLeagues().get(league.getId() - 2);
        this.activity = activity;
        initViews(context);
        // The font is applied to the whole inflated tree once initViews has found it.
        this.activity.setDefaultLayoutFont(rootView);
    }

    /**
     * Only stored; prepare applies them with setX and setY, so this must run before prepare.
     */
    public void setStartPosition(float x, float y) {
        startX = x;
        startY = y;
    }

    /**
     * Inflating with this as parent attaches the layout directly to this view; the views named Ref
     * are read only for their positions and sizes.
     */
    private void initViews(Context context) {
        this.context = context;
        this.screenScaler = new ScreenMetrics(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.duel_league_animation_view, this);

        rootView = (ViewGroup)findViewById(R.id.Duel_League_Animation_Root);
        helmetView = (ViewGroup)rootView.findViewById(R.id.Duel_League_Animation_Helmet);
        backgroundView = rootView.findViewById(R.id.Duel_League_Animation_Background);
        backgroundFlash = rootView.findViewById(R.id.Duel_League_Animation_BackgroundFlash);
        centerRef = rootView.findViewById(R.id.Duel_League_Animation_Center_Ref);
        titleRef = rootView.findViewById(R.id.Duel_League_Animation_TitleRef);
        helmetFlashIcon = (ImageView)rootView.findViewById(R.id.Duel_League_Animation_HelmetFlash_Icon);
        helmetIcon = (ImageView)rootView.findViewById(R.id.Duel_League_Animation_Helmet_Icon);
        lightCloud = (ImageView)rootView.findViewById(R.id.Duel_League_Animation_Light_Cloud);
        lightRay = (ImageView)rootView.findViewById(R.id.Duel_League_Animation_Light_Ray);
        finalRef = rootView.findViewById(R.id.Duel_League_Animation_FinalRef);
        titleView = (TextView)rootView.findViewById(R.id.Duel_League_Animation_Title);
        descriptionView = (TextView)rootView.findViewById(R.id.Duel_League_Animation_Description);
        bonusView = (TextView)rootView.findViewById(R.id.Duel_League_Animation_Bonus_Value);
        leagueNameView = (TextView)rootView.findViewById(R.id.Duel_League_Animation_LeagueName);
        nameView = rootView.findViewById(R.id.Duel_League_Animation_Name);
        nameRef = rootView.findViewById(R.id.Duel_League_Animation_Name_Ref);
        rewardsView = rootView.findViewById(R.id.Duel_League_Animation_Rewards);
        backButton = (TextView)rootView.findViewById(R.id.Duel_League_Animation_Back_Button);
        blackMask = rootView.findViewById(R.id.Duel_League_Animation_BlackMask);
        endRef = rootView.findViewById(R.id.Duel_League_Animation_End_Ref);

    }

    /**
     * Must run after layout. The scale factor divides view widths, so a helmet width of 0 gives no usable scale.
     */
    public void prepare() {
        // Only direct children are hidden; INVISIBLE rather than GONE keeps them in layout, so the
        // reference views keep the positions and sizes read later.
        hideChildren(rootView);

        helmetView.setX(startX);
        helmetView.setY(startY);
        helmetView.setVisibility(View.VISIBLE);
        backgroundView.setVisibility(View.VISIBLE);
        helmetIcon.setVisibility(View.VISIBLE);
        lightCloud.setVisibility(View.VISIBLE);
        lightRay.setVisibility(View.VISIBLE);
        blackMask.setVisibility(View.VISIBLE);

        // Both widths are ints, so one is cast to float to keep the fraction: 250 / 100 gives 2.5.
        scaleFactor = (float) centerRef.getWidth()/ helmetView.getWidth();

        helmetIcon.setImageDrawable(previousLeague.getBigIcon(context));
        helmetFlashIcon.setImageDrawable(previousLeague.getBigIcon(context));

        // Colors are taken as "#RRGGBB": substring(1) drops the '#' and the D9 prefix sets alpha
        // 217 of 255, so "#FF8800" becomes "#D9FF8800".
        String bgColor = "#D9" + previousLeague.getColor().substring(1);
        // The title text uses the new league's color at alpha 153 of 255.
        String textColor = "#99" + league.getColor().substring(1);

        backgroundView.setBackgroundColor(Color.parseColor(bgColor));
        descriptionView.setText(league.getQuote());
        leagueNameView.setText(league.getName());
        leagueNameView.setTextColor(Color.parseColor(league.getColor()));
        // Concatenation with the empty string turns the bonus into text for setText.
        bonusView.setText("" + league.getBonus());
        lightCloud.setColorFilter(Color.parseColor(previousLeague.getColor()));
        titleView.setTextColor(Color.parseColor(textColor));

        // The back button has a handler only once prepare has run.
        this.backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Completion is signalled only here; the sequence itself never calls the listener.
                callback.onComplete();
            }
        });
    }

    private void hideChildren(ViewGroup root) {
        for(int i = 0; i < root.getChildCount(); i++) {
            root.getChildAt(i).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The three start together: a 300 ms background fade, a 1000 ms helmet move and looping light
     * effects; the rest of the sequence follows from the move's end listener.
     */
    public void startAnimation() {

        fadeInBackground();
        moveHelmetToCenter();
        startIdleAnimations();

    }

    private void startIdleAnimations() {
        lightCloud.setAlpha(0.7f);
        lightRay.setAlpha(0.3f);

        // The ray turns a full circle around its center every 1200 ms, forever; the cloud does the
        // same every 1500 ms.
        RotateAnimation rotate = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(1200);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setRepeatMode(Animation.RESTART);
        rotate.setInterpolator(new LinearInterpolator());

        // Passing true makes the children share the set's linear interpolator.
        AnimationSet set = new AnimationSet(true);
        set.setFillEnabled(true);
        set.setInterpolator(new LinearInterpolator());
        set.setDuration(1200);
        // A one-shot grow to 1.5 times around the center, held after it ends by fillAfter; the
        // cloud grows to 1.3 times the same way.
        ScaleAnimation scale = new ScaleAnimation(1f, 1.5f, 1f, 1.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(500);
        scale.setRepeatCount(0);
        scale.setFillAfter(true);

        ScaleAnimation scaleCloud = new ScaleAnimation(1f, 1.3f, 1f, 1.3f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleCloud.setDuration(500);
        scaleCloud.setRepeatCount(0);
        scaleCloud.setFillAfter(true);

        set.addAnimation(rotate);
        set.addAnimation(scale);

        RotateAnimation rotateCloud = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateCloud.setDuration(1500);
        rotateCloud.setRepeatCount(Animation.INFINITE);
        rotateCloud.setRepeatMode(Animation.RESTART);
        rotateCloud.setInterpolator(new LinearInterpolator());

        AnimationSet setCloud = new AnimationSet(true);
        setCloud.setFillEnabled(true);
        setCloud.setInterpolator(new LinearInterpolator());
        setCloud.setDuration(1500);

        setCloud.addAnimation(rotateCloud);
        setCloud.addAnimation(scaleCloud);

        // setAnimation attaches tween animations that change only how the views are drawn, not
        // their properties.
        lightRay.setAnimation(set);
        lightCloud.setAnimation(setCloud);
    }

    private void moveHelmetToCenter() {
        // Translation is measured from the helmet's layout position; e.g. centerRef at x 400 with
        // width 200 gives translationX 400 − 250 = 150, and at y 300 with height 100 gives
        // translationY 250. The scale reuses scaleFactor from prepare.
        helmetView.animate()
                .translationY(centerRef.getY() - (centerRef.getHeight()/2f))
                .translationX(centerRef.getX() - (centerRef.getWidth() * 1.25f))
                .scaleX(scaleFactor)
                .scaleY(scaleFactor)
                .setDuration(1000)
                .setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                                // The end of this move is the only trigger for the flash stage.
                                showHelmetFlash();

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        }
                )
                .setInterpolator(new EaseInterpolator(EaseType.LINEAR))
                .start();
    }

    private void fadeInBackground() {
        backgroundView.setAlpha(0);
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.animate()
                .alpha(1f)
                .setDuration(300)
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    private void showHelmetFlash() {
        helmetFlashIcon.setVisibility(View.VISIBLE);
        helmetFlashIcon.setAlpha(0f);
        // scaleXBy adds to the current scale, so a helmet flash at scale 1 ends at 2.3 after 1000
        // ms; helmetIcon below grows the same way so the two stay matched.
        helmetFlashIcon.animate()
                .scaleXBy(1.3f)
                .scaleYBy(1.3f)
                .alpha(0.95f)
                .setDuration(1000)
                .setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // All three steps start together at the flash's end.
                switchToFinalLeague();
                moveHelmetToCorner();
                fadeInBackButton();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();

        helmetIcon.animate()
                .scaleXBy(1.3f)
                .scaleYBy(1.3f)
                .setDuration(1000)
                .start();

        // The 800 ms offset plus 200 ms duration brings the flash overlay to 0.8 alpha exactly as
        // the 1000 ms flash ends; fillAfter holds it there.
        AlphaAnimation fadeIn = new AlphaAnimation(0f, 0.8f);
        fadeIn.setDuration(200);
        fadeIn.setFillAfter(true);
        fadeIn.setStartOffset(800);
        fadeIn.setInterpolator(new LinearInterpolator());
        backgroundFlash.setAnimation(fadeIn);
    }

    private void fadeInBackButton() {
        backButton.setAlpha(0f);
        backButton.setVisibility(View.VISIBLE);
        // The back button fades to 0.36 alpha over 700 ms.
        backButton.animate()
                .alpha(0.36f)
                .setDuration(700)
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    private void switchToFinalLeague() {
        helmetIcon.setImageDrawable(league.getBigIcon(context));
        helmetFlashIcon.setImageDrawable(league.getBigIcon(context));
        // Same alpha-prefix rule as in prepare, with alpha 204 of 255.
        String bgColor = "#CC" + league.getColor().substring(1);
        backgroundView.setBackgroundColor(Color.parseColor(bgColor));
        // The background, recolored to the new league, is animated to full alpha over 200 ms.
        backgroundView.animate()
                .alpha(1f)
                .setDuration(200)
                .setInterpolator(new LinearInterpolator())
                .start();
        // The cloud tint switches to the new league's color.
        lightCloud.setColorFilter(Color.parseColor(league.getColor()));
    }

    private void moveHelmetToCorner() {
        // The flash icon is hidden at once.
        helmetFlashIcon.setVisibility(View.INVISIBLE);

        // Replaces the fade-in on the flash overlay, taking it from 0.8 back to 0 in 200 ms.
        AlphaAnimation fadeOut = new AlphaAnimation(0.8f, 0f);
        fadeOut.setDuration(200);
        fadeOut.setFillAfter(true);
        fadeOut.setInterpolator(new LinearInterpolator());
        backgroundFlash.setAnimation(fadeOut);

        // Shrinks the icon to half size around its center with a bounce over 1000 ms, held after
        // it ends.
        ScaleAnimation smaller = new ScaleAnimation(1f, 0.5f, 1f, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        smaller.setDuration(1000);
        smaller.setFillAfter(true);
        smaller.setInterpolator(new BounceInterpolator());

        // Moving by endRef's x minus the current x lands the helmet's x on endRef's; e.g. x 300
        // and endRef 40 give −260. setListener(null) clears the listener from moveHelmetToCenter,
        // which a ViewPropertyAnimator keeps for later animations of the same view; without it
        // this move's end would start the flash again.
        helmetView.animate()
                .translationXBy(-helmetView.getX() + endRef.getX())
                .setDuration(600)
                .setStartDelay(400)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(null)
                .start();

        // The icon, already showing the new league, fades in from 0 over 200 ms while the tween
        // shrink runs.
        helmetIcon.setAlpha(0f);
        helmetIcon.animate()
                .alpha(1f)
                .setDuration(200)
                .start();
        helmetIcon.setAnimation(smaller);
        // The texts start in the same step but carry their own start delays.
        revealTexts();
    }

    private void revealTexts() {
        // The title starts invisible at half scale, then grows, fades in and moves to titleRef's
        // y.
        titleView.setVisibility(View.VISIBLE);
        titleView.setScaleX(0.5f);
        titleView.setScaleY(0.5f);
        titleView.setAlpha(0f);

        // No start call is needed: a ViewPropertyAnimator starts its queued changes on its own on
        // the next frame.
        titleView.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(600)
                .setStartDelay(500)
                .alpha(1f)
                .setInterpolator(new EaseInterpolator(EaseType.QUAD_OUT))
                .y(titleRef.getY())
        ;

        nameView.setAlpha(0f);
        nameView.setVisibility(View.VISIBLE);
        // Name, rewards and description all slide to nameRef's x, with start delays of 500, 600
        // and 700 ms, so they line up on the same x one after another.
        nameView.animate()
                .alpha(1f)
                .setDuration(600)
                .setStartDelay(500)
                .setInterpolator(new EaseInterpolator(EaseType.QUAD_IN))
                .x(nameRef.getX())
        ;

        rewardsView.setAlpha(0f);
        rewardsView.setVisibility(View.VISIBLE);
        rewardsView.animate()
                .alpha(1f)
                .setDuration(600)
                .setStartDelay(500 + 100)
                .setInterpolator(new EaseInterpolator(EaseType.QUAD_IN))
                .x(nameRef.getX())
        ;

        descriptionView.setAlpha(0f);
        descriptionView.setVisibility(View.VISIBLE);
        descriptionView.animate()
                .alpha(1f)
                .setDuration(600)
                .setStartDelay(500 + 200)
                .setInterpolator(new EaseInterpolator(EaseType.QUAD_IN))
                .x(nameRef.getX())
        ;

    }

}
