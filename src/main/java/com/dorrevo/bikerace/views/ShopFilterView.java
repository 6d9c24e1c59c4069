/*
 * Defines a filter panel with an off option and three mode buttons inside a container that slides
 * up and down. Tapping the container toggles between expanded and collapsed by shifting it
 * vertically by 78% of its height over 250 ms. Picking a new mode does four things: it marks that
 * button selected, switches the label and background between the on and off styles, toggles the
 * slide, and notifies the FilterListener. The animator listener owns the open and animating flags,
 * and the toggle reads those flags before it starts a new slide.
 */
package com.dorrevo.bikerace.views;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xinggang.motofree.R;

public class ShopFilterView extends LinearLayout {

    /**
     * Exactly one mode is current at any time. NONE is the unfiltered state.
     */
    private enum FilterMode {
        NONE,
        TOURNAMENTS,
        WORLDTOUR,
        REGULAR
    }

    public interface FilterListener {
        void onNoFilterSelected();
        void onTournamentsSelected();
        void onWorldTourSelected();
        void onRegularSelected();
    }

    /**
     * This is the fraction of the container's height moved per slide. For example, a 200 px
     * container moves 156 px.
     */
    private static float slideFraction = 0.78f;
    private static int slideDuration = 250;

    private View container;
    private TextView label, offButton, tournamentsButton, worldTourButton, regularButton;

    private Drawable offBackground, onBackground;

    private FilterListener listener;
    private FilterMode filter;
    private Animator.AnimatorListener animatorListener;
    /**
     * Each of the four mode listeners ignores a tap on the mode that is already current. Otherwise
     * it applies the new mode and then calls the toggle directly, passing null as the view.
     */
    private View.OnClickListener offClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (filter != FilterMode.NONE) {
                filter = FilterMode.NONE;
                setButtonPressedBackground(filter);
                setFilterActive(false);
                // If a slide is still animating, this toggle is skipped and the panel stays where
                // it is, but the mode change and the callback still happen.
                containerClickListener.onClick(null);
                if (listener != null) {
                    listener.onNoFilterSelected();
                }
            }
        }
    };
    private View.OnClickListener tournamentsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (filter != FilterMode.TOURNAMENTS) {
                filter = FilterMode.TOURNAMENTS;
                setButtonPressedBackground(filter);
                setFilterActive(true);
                containerClickListener.onClick(null);
                if (listener != null) {
                    listener.onTournamentsSelected();
                }
            }
        }
    };
    private View.OnClickListener worldTourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (filter != FilterMode.WORLDTOUR) {
                filter = FilterMode.WORLDTOUR;
                setButtonPressedBackground(filter);
                setFilterActive(true);
                containerClickListener.onClick(null);
                if (listener != null) {
                    listener.onWorldTourSelected();
                }
            }
        }
    };
    private View.OnClickListener regularClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (filter != FilterMode.REGULAR) {
                filter = FilterMode.REGULAR;
                setButtonPressedBackground(filter);
                setFilterActive(true);
                containerClickListener.onClick(null);
                if (listener != null) {
                    listener.onRegularSelected();
                }
            }
        }
    };
    /**
     * Taps are ignored while animating is true, which stops a second yBy from stacking on an
     * unfinished one. open flips only when a slide finishes, so the direction chosen here reflects
     * the last completed slide.
     */
    private View.OnClickListener containerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            synchronized (open) {
                if (!animating) {
                    if (open) {
                        collapse();
                    } else {
                        expand();
                    }
                }
            }
        }
    };

    private boolean animating = false;
    private Boolean open = false;

    /**
     * The defStyleAttr argument is dropped.
     */
    public ShopFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs);
    }

    public ShopFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.shop_filter, this);

        // A cancelled slide clears animating without flipping open. After a cancel, the next
        // toggle therefore moves in the same direction as the cancelled one.
        animatorListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                open = !open;
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };

        // All of these ids must exist in the shop_filter layout. findViewById returns null for a
        // missing id, and the listener calls below would then throw.
        container = findViewById(R.id.ShopFilter_Container);
        label = (TextView)findViewById(R.id.ShopFilter_Button_Label);
        offButton = (TextView)findViewById(R.id.ShopFilter_Button_Off);
        tournamentsButton = (TextView)findViewById(R.id.ShopFilter_Button_Tournaments);
        worldTourButton = (TextView)findViewById(R.id.ShopFilter_Button_WorldTour);
        regularButton = (TextView)findViewById(R.id.ShopFilter_Button_Regular);

        offButton.setOnClickListener(offClickListener);
        tournamentsButton.setOnClickListener(tournamentsClickListener);
        worldTourButton.setOnClickListener(worldTourClickListener);
        regularButton.setOnClickListener(regularClickListener);
        container.setOnClickListener(containerClickListener);

        offBackground = getResources().getDrawable(R.drawable.filter_background);
        onBackground = getResources().getDrawable(R.drawable.filter_background_green);

        // The view starts in NONE with the off button selected and no listener attached.
        filter = FilterMode.NONE;
        listener = null;
        setButtonPressedBackground(filter);
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    /**
     * This only moves the selection back to the off button. The label, the background, the slide
     * position and the listener are left as they are.
     */
    public void resetFilter() {
        filter = FilterMode.NONE;
        setButtonPressedBackground(filter);
    }

    private void setFilterActive(boolean active) {
        if (active) {
            container.setBackgroundDrawable(onBackground);
            label.setText(" FILTER ON ");
            label.setTextColor(Color.WHITE);
        } else {
            container.setBackgroundDrawable(offBackground);
            label.setText(" FILTER OFF ");
            label.setTextColor(getResources().getColor(R.color.custom_black));
        }
    }

    /**
     * For any single mode, exactly one of the four buttons ends up selected.
     */
    private void setButtonPressedBackground(FilterMode filter) {
        offButton.setSelected(filter == FilterMode.NONE);
        tournamentsButton.setSelected(filter == FilterMode.TOURNAMENTS);
        worldTourButton.setSelected(filter == FilterMode.WORLDTOUR);
        regularButton.setSelected(filter == FilterMode.REGULAR);
    }

    private void collapse() {
        // A positive yBy moves the container down, and expand mirrors it with a negative shift.
        // Because the shift is relative to the current position, each slide builds on wherever the
        // last one stopped.
        container.animate().yBy(container.getHeight() * slideFraction).setDuration(slideDuration).setListener(animatorListener).start();
    }

    private void expand() {
        container.animate().yBy(container.getHeight() * slideFraction * -1f).setDuration(slideDuration).setListener(animatorListener).start();
    }

    public void expandIfCollapsed() {
        synchronized (open) {
            // This only calls the toggle when the panel is not open. The toggle itself still
            // refuses to act while a slide is running.
            if (!open) containerClickListener.onClick(null);
        }
    }

}
