/*
 * Plays a staged level-up celebration. setLevel loads the level digits and gem text and hides
 * every part. show then starts a chain in which each animation's end listener reveals the next
 * view and starts that view's animation. The order is strip and level-up image, image slide, badge
 * fade and spin, level number, earned row, gas text, continue text, and finally an endless pulse.
 * A tap dismisses the view only after the continue text has faded in; hide then stops the looping
 * animations, clears the active flag and calls the HideListener given to show.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.activities.FontHelper;
import com.xinggang.motofree.R;

public class PlayerLevelUpAnimationView extends RelativeLayout {

    private TextView continueText;
    private TextView earnedText;
    private TextView gasRefilledText;
    private View strip;
    private View levelUpImage;
    private View levelNumber;
    private ImageView levelBadge;
    private View earnedContainer;
    private ImageView tenthsDigit;
    private ImageView unitDigit;

    private Animation stripScaleIn;
    private Animation imageScaleIn;
    private Animation imageSlideIn;
    private AnimationSet badgeAnimation;
    private AnimationSet earnedAnimation;
    private Animation gasRefilledFadeIn;
    private Animation continueFadeIn;
    private Animation continueShowFade;
    private AnimationSet continuePulse;
    /**
     * True from show until hide. loopEndListener checks it so that the continue pulse stops
     * restarting once the view is dismissed.
     */
    private boolean active;
    /**
     * Callback passed to show and invoked from hide; it may be null.
     */
    private HideListener hideListener;

    // Listeners

    private final Animation.AnimationListener scaleInEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // This runs when the strip's 250 ms vertical grow ends, so the level-up image only
            // starts sliding once the strip is fully open.
            levelUpImage.startAnimation(imageSlideIn);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Second link of the chain: after the image slide, the badge becomes visible and starts its
     * fade plus endless spin.
     */
    private final Animation.AnimationListener badgeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            levelBadge.setVisibility(View.VISIBLE);
            levelBadge.startAnimation(badgeAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };


    /**
     * Attached to the badge's fade child, not to the badge set. The set also holds a rotation that
     * repeats without end, so the 350 ms fade is the part with a fixed end that can trigger the
     * level number.
     */
    private final Animation.AnimationListener levelNumberListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            levelNumber.setVisibility(View.VISIBLE);
            levelNumber.startAnimation(earnedAnimation);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Fires when the level number's 500 ms fade and shrink finishes, and reveals the earned row
     * using gasRefilledFadeIn.
     */
    private final Animation.AnimationListener earnedListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            earnedContainer.setVisibility(View.VISIBLE);
            earnedContainer.startAnimation(gasRefilledFadeIn);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Once the earned row has faded in, this reveals the gas text using continueFadeIn.
     */
    private final Animation.AnimationListener gasRefilledListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            gasRefilledText.setVisibility(View.VISIBLE);
            gasRefilledText.startAnimation(continueFadeIn);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * After the gas text's fade, this reveals the continue text with continueShowFade.
     */
    private final Animation.AnimationListener continueTextListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            continueText.setVisibility(View.VISIBLE);
            continueText.startAnimation(continueShowFade);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Final one-shot stage: it starts the pulse loop and only now attaches the tap handler. Taps
     * during the intro of about 2100 ms (250+250+350+500+250+250+250) therefore do not dismiss the
     * view.
     */
    private final Animation.AnimationListener continueFadeListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            continueText.startAnimation(continuePulse);
            setOnClickListener(dismissListener);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Restarts the 600 ms pulse each time it ends, forming a loop without a repeat count; the
     * active check ends the loop after hide.
     */
    private final Animation.AnimationListener loopEndListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (active) {
                continueText.startAnimation(continuePulse);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * continueFadeListener sets this as the view's click listener, so any tap on the view then
     * hides it.
     */
    private View.OnClickListener dismissListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hide();
        }
    };

    public PlayerLevelUpAnimationView( Context context, AttributeSet attrs ) {
        super( context, attrs );

        // Inflating with this view as root attaches the layout's children directly to this
        // RelativeLayout, which is why the findViewById calls below find them.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.fest_player_level_up, this );
        strip = findViewById(R.id.Fest_PlayerLevelUp_Strip);
        levelUpImage = findViewById(R.id.Fest_PlayerLevelUp_LevelUpImage);
        tenthsDigit = (ImageView) findViewById(R.id.Fest_PlayerLevelUp_LevelTenthTxt);
        unitDigit = (ImageView) findViewById(R.id.Fest_PlayerLevelUp_LevelUnitTxt);

        levelBadge = (ImageView) findViewById(R.id.Fest_PlayerLevelUp_LevelBadge);
        levelNumber = findViewById(R.id.Fest_PlayerLevelUp_LevelNumber);

        earnedText = (TextView) findViewById(R.id.Fest_PlayerLevelUp_EarnedText);
        earnedContainer = findViewById(R.id.Fest_PlayerLevelUp_EarnedContainer);

        gasRefilledText = (TextView) findViewById(R.id.Fest_PlayerLevelUp_GasRefilledText);
        continueText = (TextView) findViewById(R.id.Fest_PlayerLevelUp_ContinueText);

        FontHelper.applyFontsPadded(getContext(), this);

        // Set up animations
        stripScaleIn = new ScaleAnimation( 1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        // Grows the strip from zero to full height around its vertical centre while its width
        // stays fixed.
        stripScaleIn.setDuration( 250 );
        stripScaleIn.setAnimationListener( scaleInEndListener );

        // Same vertical grow for the level-up image. It needs no listener because the strip's
        // animation, started alongside it with the same 250 ms, drives the next stage.
        imageScaleIn = new ScaleAnimation( 1, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        imageScaleIn.setDuration( 250 );

        // Moves the image left by 15% of its own width with no vertical movement. fillAfter keeps
        // it at the shifted position after the 250 ms end instead of snapping back.
        imageSlideIn = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.00f,
                Animation.RELATIVE_TO_SELF, -0.15f,
                Animation.ABSOLUTE, 0.00f,
                Animation.ABSOLUTE, 0.00f);
        imageSlideIn.setDuration(250);
        imageSlideIn.setAnimationListener(badgeListener);
        imageSlideIn.setFillAfter(true);


        // Passing false lets each child keep its own interpolator, so the rotation's linear
        // interpolator is not replaced by a shared one.
        badgeAnimation = new AnimationSet(false);
        AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration( 350 );
        alpha.setAnimationListener(levelNumberListener);

        Animation rotationAnim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // The identity interpolator gives a constant angular speed of one full turn every 6000 ms,
        // so successive repeats join without easing pauses.
        rotationAnim.setInterpolator( new Interpolator() {
            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
        rotationAnim.setRepeatCount( Animation.INFINITE );
        rotationAnim.setDuration(6000);
        rotationAnim.setStartOffset(0);

        badgeAnimation.addAnimation( alpha );
        badgeAnimation.addAnimation( rotationAnim );

        // Passing true makes the fade and the scale share one interpolator. The number fades in
        // while shrinking about its centre from 2.2 times its size to normal over 500 ms.
        earnedAnimation = new AnimationSet(true);
        AlphaAnimation letterAlphaAnim = new AlphaAnimation( 0.0f, 1.0f );
        letterAlphaAnim.setDuration( 500 );
        ScaleAnimation scaleAnim = new ScaleAnimation( 2.2f, 1.0f, 2.2f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
        scaleAnim.setDuration( 500 );
        earnedAnimation.addAnimation( letterAlphaAnim );
        earnedAnimation.addAnimation( scaleAnim );
        earnedAnimation.setAnimationListener( earnedListener );

        gasRefilledFadeIn = new AlphaAnimation(0.0f, 1.0f);
        gasRefilledFadeIn.setDuration( 250 );
        gasRefilledFadeIn.setAnimationListener( gasRefilledListener );

        continueFadeIn = new AlphaAnimation( 0.0f, 1.0f );
        continueFadeIn.setDuration( 250 );
        continueFadeIn.setAnimationListener( continueTextListener );


        continueShowFade = new AlphaAnimation( 0.0f, 1.0f );
        continueShowFade.setDuration( 250 );
        continueShowFade.setAnimationListener( continueFadeListener );

        // One pulse cycle moves opacity between full and 0.7 in two 300 ms halves, with the second
        // half delayed by 300 ms. That gives a 600 ms cycle, which loopEndListener restarts.
        continuePulse = new AnimationSet( true );
        AlphaAnimation alphaPulseIn = new AlphaAnimation( 1.0f, 0.7f );
        alphaPulseIn.setDuration( 300 );
        AlphaAnimation alphaPulseOut = new AlphaAnimation( 0.7f, 1.0f );
        alphaPulseOut.setStartOffset( 300 );
        alphaPulseOut.setDuration( 300 );

        continuePulse.addAnimation( alphaPulseIn );
        continuePulse.addAnimation( alphaPulseOut );
        continuePulse.setAnimationListener( loopEndListener );
    }

    /**
     * Prepares the content and resets every staged part to INVISIBLE, so that after show each part
     * appears only when its own animation starts. Call it before show for each level-up.
     */
    public void setLevel( int level, int gems ) {
        // set images
        int unit = level % 10;
        // The level is drawn with two digit images. For example, level 27 gives unit 7 and tenths
        // 2, while level 5 gives unit 5 and sets the tenths image to GONE.
        unitDigit.setImageResource( digitDrawable( unit ) );

        int tenths = level / 10;
        if ( tenths > 0 ) {
            tenthsDigit.setVisibility( View.VISIBLE );
            tenthsDigit.setImageResource( digitDrawable( tenths ) );
        }
        else {
            tenthsDigit.setVisibility( View.GONE );
        }

        // set text
        Context context = getContext();
        // The gem count fills the placeholder in the string resource.
        earnedText.setText( context.getString( R.string.Fest_PlayerLevelUp_GemsEarned, gems ) );

        // hide everything
        strip.setVisibility( View.INVISIBLE );
        levelUpImage.setVisibility( View.INVISIBLE );
        levelBadge.setVisibility( View.INVISIBLE );
        levelNumber.setVisibility( View.INVISIBLE );
        earnedContainer.setVisibility( View.INVISIBLE );
        gasRefilledText.setVisibility( View.INVISIBLE );
        continueText.setVisibility( View.INVISIBLE );
    }

    public void show( HideListener hideListener ) {
        active = true;
        // begin stage 1 animation
        setVisibility(View.VISIBLE);
        // Both animations start in the same call, so the strip and the image grow together; the
        // rest of the sequence follows from stripScaleIn's end listener.
        strip.startAnimation( stripScaleIn );
        strip.setVisibility( View.VISIBLE );
        levelUpImage.startAnimation(imageScaleIn);
        levelUpImage.setVisibility( View.VISIBLE );

        this.hideListener = hideListener;
    }

    /**
     * Maps 0–9 to digit images. Any other value, such as a tenths of 12 from level 123 or a
     * negative remainder, returns the transparent color resource.
     */
    private static int digitDrawable( int digit ) {
        switch ( digit ) {
            case 1: return R.drawable.txt_1;
            case 2: return R.drawable.txt_2;
            case 3: return R.drawable.txt_3;
            case 4: return R.drawable.txt_4;
            case 5: return R.drawable.txt_5;
            case 6: return R.drawable.txt_6;
            case 7: return R.drawable.txt_7;
            case 8: return R.drawable.txt_8;
            case 9: return R.drawable.txt_9;
            case 0: return R.drawable.txt_0;
        }
        return android.R.color.transparent;
    }

    /**
     * Stops the badge's endless spin and the continue pulse, then clears active so that
     * loopEndListener stops restarting the pulse. Finally it notifies the listener, if there is
     * one.
     */
    private void hide() {
        setVisibility( View.GONE );
        levelBadge.clearAnimation();
        continueText.clearAnimation();
        active = false;

        if ( hideListener != null ) {
            hideListener.onHidden();
        }
    }

    /**
     * Callback that is notified after a tap has hidden the view.
     */
    public static interface HideListener {
        void onHidden();
    }
}
