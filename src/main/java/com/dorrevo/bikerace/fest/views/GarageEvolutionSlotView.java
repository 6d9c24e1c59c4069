/*
 * Shows one evolution slot: an icon picked from a bike type, an optional status message and a
 * pulsing animation on that message. The caller fills it with setSlot, which stores the type,
 * rank, issue, status flag and click listener and then redraws through refresh. Hiding the view
 * also clears the type and rank and redraws it as an empty add slot. The layout size is chosen
 * once, at construction, from either a styled XML attribute or a SlotSize value. The message pulse
 * only runs once startMessageAnimation is called after a refresh that produced a message.
 */
package com.dorrevo.bikerace.fest.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestResources;
import com.xinggang.motofree.R;

public class GarageEvolutionSlotView extends RelativeLayout{

    public static enum SlotIssue
    {
        NO_ISSUE,
        BIKE_IN_USE,
        NOT_LEVEL_MAX,
        MISSING_BIKE
    };

    /**
     * Maps each size to the integer that is read from the XML attribute and compared in
     * inflateSize: SMALL 1, MEDIUM 2, BIG 3.
     */
    public static enum SlotSize
    {
        SMALL(1),
        MEDIUM(2),
        BIG(3);

        private int value;

        private SlotSize(int value)
        {
            this.value = value;
        }

        public int getSize()
        {
            return value;
        }
    };

    private OnClickListener clickListener;
    private BikeType  type;
    private boolean inflated = false;
    private String messageText;
    private FestRank  bike;
    private SlotIssue issue;
    private ImageView backgroundView;
    private ImageView imageView;
    private TextView  messageView;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;
    /**
     * When false, refresh leaves the alpha, click listener and animations untouched and clears the
     * message text.
     */
    private boolean   showStatus = true;

    public GarageEvolutionSlotView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a =  getContext().obtainStyledAttributes(attrs, R.styleable.EvolutionSlotView);
        // Index 0 is the first attribute of the EvolutionSlotView styleable; when it is absent the
        // slot falls back to 1, the small layout.
        int size = a.getInteger(0, SlotSize.SMALL.getSize());
        inflateSize(size);
        a.recycle();


    }
    public GarageEvolutionSlotView(Context context, SlotSize size)
    {
        super(context);
        inflateSize(size.getSize());
    }

    /**
     * The inflated flag makes this run at most once per view, so the child views are looked up
     * from the first layout only. Any value other than 2 or 3, including 0 or a negative, inflates
     * the small layout.
     */
    private void inflateSize(int size) {
        if(!inflated) {
            inflated = true;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (size == SlotSize.MEDIUM.getSize())
                inflater.inflate(R.layout.fest_evolution_slot_medium, this);
            else if (size == SlotSize.BIG.getSize())
                inflater.inflate(R.layout.fest_evolution_slot_big, this);
            else inflater.inflate(R.layout.fest_evolution_slot_small, this);


            // All three layouts must provide these ids, since refresh uses the views without null
            // checks.
            backgroundView = (ImageView) findViewById(R.id.Fest_Moto_Evolution_Slot_Background);
            imageView = (ImageView) findViewById(R.id.Fest_Moto_Evolution_Slot_Image);
            messageView = (TextView) findViewById(R.id.Fest_Moto_Evolution_Slot_Message);


        }
    }


    public FestRank getBike()
    {
        return bike;
    }

    /**
     * Replaces every piece of slot state at once and redraws; a null type shows the add icon
     * instead of a bike.
     */
    public void setSlot(BikeType type, FestRank bike, SlotIssue issue ,boolean showStatusText, OnClickListener listener)
    {
        this.type = type;
        this.bike  = bike;
        this.issue = issue;
        this.showStatus = showStatusText;
        this.clickListener = listener;

        refresh();
    }

    public BikeType getType()
    {
        return type;
    }

    private void refresh() {
        // An empty slot only swaps the icon: alpha, message text, click listener and messageText
        // keep whatever an earlier refresh set.
        if(type==null)
        {
            imageView.setImageResource(R.drawable.fest_btn_add);

        }
        else
        {
            imageView.setImageResource(FestResources.getFestItemIcon(type));
            // Slots with a blocking issue are drawn half transparent
            int alpha = 127;
            messageText = "";

            // Traced by issue: MISSING_BIKE and NOT_LEVEL_MAX keep alpha 127 and show their
            // message; BIKE_IN_USE shows its message at full alpha 255; NO_ISSUE or a null issue
            // gives full alpha and no message.
            if(showStatus) {
                if (issue == SlotIssue.MISSING_BIKE)
                    messageText = getContext().getString(R.string.Fest_Garage_Evolution_Missing);
                else if (issue == SlotIssue.NOT_LEVEL_MAX)
                    messageText = getContext().getString(R.string.Fest_Garage_Evolution_NeedLevelUp);
                else {
                    if(issue == SlotIssue.BIKE_IN_USE) {
                        messageText = getContext().getString(R.string.Fest_Garage_Evolution_BikeInUse);
                    }
                    alpha = 255;
                }

                imageView.setAlpha(alpha);
                backgroundView.setAlpha(alpha);
                // The listener is attached whatever the issue, so a dimmed slot still receives
                // clicks.
                setOnClickListener(clickListener);

                if(messageText!=null && !messageText.equals(""))
                {
                    // Each animation's end listener starts the other, so once started the message
                    // pulses between full and 30% opacity indefinitely, 800 ms per half cycle.
                    // Every such refresh creates a new pair, replacing the pair
                    // startMessageAnimation would use.
                    fadeOutAnimation = new AlphaAnimation(1, .3f);
                    fadeInAnimation = new AlphaAnimation(.3f, 1);
                    fadeOutAnimation.setDuration(800);
                    fadeInAnimation.setDuration(fadeOutAnimation.getDuration());


                    fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            messageView.startAnimation(fadeInAnimation);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            messageView.startAnimation(fadeOutAnimation);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                }
            }
            messageView.setText(messageText);




        }


    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding drops the type and rank so the redraw shows the add icon; VISIBLE keeps them and
        // just redraws.
        if(visibility==GONE || visibility==INVISIBLE)
        {
            type = null;
            bike = null;
        }

        refresh();

    }

    /**
     * Starts the pulse with the fade in. It does nothing when messageText is empty, and that is
     * the only case in which the animations may not exist yet.
     */
    public void startMessageAnimation() {
        if(messageText!=null && !messageText.equals("")) {
            messageView.startAnimation(fadeInAnimation);

        }
    }
}
