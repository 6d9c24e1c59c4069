/*
 * Binds a WorldCard to one world tile in a RecyclerView. The tile has an icon that swaps to its
 * locked art when pressed or selected, a star count, a lock icon, a number badge, an optional new
 * ribbon, and an endless pulse for highlighted cards. bind copies the card's fields, then applies
 * visibility, icons, lock, badge, star text, ribbon and pulse in that order. reset hides the
 * overlays and stops the pulse so a recycled holder starts clean. Subclasses extend both bind and
 * reset.
 */
package com.dorrevo.bikerace.views;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class WorldItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    protected View container = null;
    protected ImageView image = null;
    protected TextView starCountText = null;
    /**
     * Star text size in pixels as set by the layout. It is captured at construction so
     * updateStarText can restore it after shrinking.
     */
    private float defaultStarTextSize = 0f;

    protected ImageView lockIcon = null;
    protected ImageView numberBadge = null;
    protected ImageView newRibbon = null;

    protected boolean highlighted = false;

    protected boolean locked = false;
    protected boolean hideStars = false;
    protected int starCount = 0;
    protected int maxStars = 0;

    protected int levelId = -1;
    protected boolean showNumberTwo = false;
    protected boolean showNumberThree = false;
    protected boolean showNumberFour = false;
    protected boolean newRibbonShown = false;
    protected boolean hidden = false;
    protected boolean animated = false;

    protected int unlockedIconRes = 0;
    protected int lockedIconRes = 0;

    protected View.OnClickListener clickListener = null;

    // animation related consts
    private final float pulseScaleUp = 1.15f;
    private final float pulseScaleNormal = 1.0f;
    private final int pulseDuration = 1000;
    /**
     * Each view is looked up once. newRibbon may be absent from the layout and is null-checked
     * where it is used; starCountText is used at once, so it must exist.
     */
    public WorldItemHolder(View itemView) {
        super(itemView);
        container = itemView.findViewById(R.id.WorldItem_Container);
        image = (ImageView) itemView.findViewById(R.id.WorldItem_Image);
        starCountText = (TextView) itemView.findViewById(R.id.WorldItem_StarCountText);
        defaultStarTextSize = starCountText.getTextSize();

        lockIcon = (ImageView) itemView.findViewById(R.id.WorldItem_Lock);
        numberBadge = (ImageView) itemView.findViewById(R.id.WorldItem_NumberTwo);
        newRibbon = (ImageView) itemView.findViewById(R.id.WorldItem_RibbonNew);
    }

    public void bind(Context context, WorldCard card) {

        levelId = card.worldId;

        unlockedIconRes = card.unlockedIconRes;
        lockedIconRes = card.lockedIconRes;
        starCount = card.starCount;
        maxStars = card.maxStars;
        locked = card.locked;
        hideStars = card.hideStars;

        newRibbonShown = card.newRibbonShown;

        showNumberTwo = card.showNumberTwo;
        showNumberThree = card.showNumberThree;
        showNumberFour = card.showNumberFour;

        hidden = card.hidden;

        animated = card.highlighted;

        // Rewired on every bind, so a recycled holder drops the listener of its previous card.
        setClickListener(card.clickListener);

        // A hidden card sets the container to GONE. Later calls still change the children's
        // visibility, but a GONE container keeps them off screen.
        applyVisibility(hidden ? View.GONE : View.VISIBLE);

        loadIcons(context.getResources(), unlockedIconRes, lockedIconRes);

        setLocked(locked);
        // These run after applyVisibility because they can only turn the badge on; applyVisibility
        // is what turns it off. If several flags are set, the last call wins, so four beats three
        // and three beats two.
        showNumberTwo(showNumberTwo);
        showNumberThree(showNumberThree);
        showNumberFour(showNumberFour);
        updateStarText();
        if(newRibbon != null) {
            newRibbon.setVisibility(newRibbonShown ? View.VISIBLE : View.GONE);
        }


        animatePulse(animated);
    }

    protected void loadIcons(Resources res, int iconId, int iconLockedId) {
        Drawable drawable = ResourcesCompat.getDrawable(res, iconId, null);
        Drawable lockedDrawable = ResourcesCompat.getDrawable(res, iconLockedId, null);

        // StateListDrawable picks the first matching entry. A pressed or selected tile shows the
        // locked art, and the wildcard entry, added last, covers every other state.
        StateListDrawable stateList = new StateListDrawable();
        stateList.addState(new int[]{android.R.attr.state_pressed}, lockedDrawable);
        stateList.addState(new int[]{android.R.attr.state_selected}, lockedDrawable);
        stateList.addState(StateSet.WILD_CARD, drawable);

        image.setImageDrawable(stateList);
    }

    protected void applyVisibility(int visibility) {
        container.setVisibility(visibility);
        image.setVisibility(visibility);
        starCountText.setVisibility(hideStars ? View.GONE : visibility);
        // Only the two and three flags count here; showNumberFour later makes the badge visible
        // for the four flag.
        numberBadge.setVisibility((showNumberTwo | showNumberThree) ? View.VISIBLE : View.GONE);
    }

    protected void setLocked(boolean locked) {
        this.locked = locked;
        if (locked) {
            lockIcon.setVisibility(View.VISIBLE);
        } else {
            lockIcon.setVisibility(View.GONE);
        }
    }

    protected void showNumberTwo(boolean show) {
        if (show) {
            numberBadge.setVisibility(View.VISIBLE);
            numberBadge.setImageResource(R.drawable.number2);
        }
    }

    protected void showNumberThree(boolean show) {
        if (show) {
            numberBadge.setVisibility(View.VISIBLE);
            numberBadge.setImageResource(R.drawable.number3);
        }
    }

    protected void showNumberFour(boolean show) {
        if (show) {
            numberBadge.setVisibility(View.VISIBLE);
            numberBadge.setImageResource(R.drawable.number_4);
        }
    }

    protected void updateStarText() {
        // With no maximum, or with stars hidden, the text is removed entirely.
        if (maxStars <= 0 || hideStars) {
            starCountText.setVisibility(View.GONE);
        } else {
            starCountText.setText(starCount + "/" + maxStars);
            starCountText.setVisibility(View.VISIBLE);
            // Counts above 99 drop to 12sp: 120/150 shrinks, while 45/60 keeps the default size.
            // The default is restored in pixel units because getTextSize returned pixels.
            if ( starCount > 99 ) {
                starCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            } else {
                starCountText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultStarTextSize);
            }
        }
    }
    
    /**
     * One cycle scales the container up to 1.15 over 1000 ms, then back to 1.0 over 1000 ms. The
     * second step's end callback starts the next cycle, so the pulse repeats every 2 seconds until
     * cancelled.
     */
    protected void animatePulse(boolean animated) {
        if (animated) {            
            container.animate()
                     .scaleX(pulseScaleUp)
                     .scaleY(pulseScaleUp)
                     .setDuration(pulseDuration)
                     .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            container.animate()
                                     .scaleX(pulseScaleNormal)
                                     .scaleY(pulseScaleNormal)
                                     .setDuration(pulseDuration)
                                     .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            animatePulse(true);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                            animatePulse(false);
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    })
                                     .start();
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            // A cancelled step goes through animatePulse(false), which puts the
                            // scale back to 1.0.
                            animatePulse(false);
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    })
                    .start(); 
        } else {
            // The listener is removed before cancel so the cancel callback does not re-enter
            // animatePulse. The view reuses one animator, so an old listener would otherwise stay
            // attached.
            container.animate().setListener(null).cancel();
            container.setScaleX(pulseScaleNormal);
            container.setScaleY(pulseScaleNormal);
        }
    }

    /**
     * Hides every overlay and stops the pulse, returning the tile to its unbound look. Container
     * and image visibility are left for the next bind.
     */
    protected void resetState() {
        lockIcon.setVisibility(View.GONE);
        numberBadge.setVisibility(View.GONE);
        starCountText.setVisibility(View.GONE);
        if (newRibbon != null) {
            newRibbon.setVisibility(View.GONE);
        }
        container.animate().setListener(null).cancel();
        container.setScaleX(pulseScaleNormal);
        container.setScaleY(pulseScaleNormal);
    }

    /**
     * The listener goes straight onto the container, image, star text and badge, so a tap on any
     * of them reaches the card's listener.
     */
    protected void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
        container.setOnClickListener(listener);
        image.setOnClickListener(listener);
        starCountText.setOnClickListener(listener);
        numberBadge.setOnClickListener(listener);
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    public void reset() {
        resetState();
    }
}
