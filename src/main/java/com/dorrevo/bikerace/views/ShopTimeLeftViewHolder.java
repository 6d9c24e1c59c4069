/*
 * Shows a holiday-event bike card with a time-left area that switches between a countdown, a
 * locked banner, or nothing. updateCard fills the shared card parts and then calls updateTimeLeft,
 * which records the locked flag and the bike type that checkTimeLeft later reads. checkTimeLeft
 * can therefore only follow updateCard, and a caller may call it repeatedly to refresh the
 * countdown until it returns true. For the Easter bike, the egg-achievement row forwards its click
 * to the listener given to setClickListener.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.HolidayEvents;
import com.dorrevo.bikerace.achievements.Achievement;
import com.dorrevo.bikerace.achievements.AchievementList;
import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

import java.util.List;

public class ShopTimeLeftViewHolder extends BaseShopCardViewHolder
{
    protected View timeLeftContainer = null;
    protected TextView timeLeftContent = null;
    protected TextView timeLeftTitle = null;
    /**
     * Copied from data.isNew() on each update; while true, checkTimeLeft changes nothing.
     */
    private boolean locked = false;
    /**
     * Remembered from the last update so checkTimeLeft can query the event without the card data.
     */
    private BikeType bikeType = null;
    /**
     * Called with a null view when the Easter egg achievement row's button is tapped.
     */
    private View.OnClickListener clickListener = null;

    public ShopTimeLeftViewHolder(View v)
    {
        super(v);

        timeLeftContainer = v.findViewById(R.id.ShopCard_TimeLeftContainer);
        timeLeftContent = (TextView) v.findViewById(R.id.ShopCard_TimeLeftContent);
        timeLeftTitle = (TextView) v.findViewById(R.id.ShopCard_TimeLeftTitle);
    }

    public void setClickListener(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public void updateCard(Context ctx, TextureCache imageCache, ShopCardData data)
    {
        if ( (data == null) || (data.getBike() == null) )
        {
            cardContainer.setVisibility(View.INVISIBLE);
            setCardClickListener(null);
            return;
        }
        cardContainer.setVisibility(View.VISIBLE);
        bikeType = data.getBike();
        setTitle(data);

        updateImage(ctx, data, imageCache);
        updateBackground(ctx, data, imageCache);
        updatePurchaseButton(data);
        updateSelectButtons(data);
        updateOwnedButtons(data);
        updateSpeedBar(ctx, data);
        updateDescription(data);
        updateAchievements(ctx, data);
        updatePowers(data);
        setCardClickListener(data.getOnClick());

        // Runs last because it may hide the whole card made visible above and overrides the
        // achievements visibility that updateAchievements set.
        updateTimeLeft(ctx, data);
    }

    @Override
    protected void updateImage(Context ctx, ShopCardData data, TextureCache imageCache)
    {
        try
        {
            int drawableRes = data.getBike().getDrawableRes();
            Drawable imgDrawable = imageCache.getResourceDrawable(ctx, drawableRes);
            cardImage.setImageDrawable(imgDrawable);
        }
        catch (Exception none){
            none.printStackTrace();
        }
    }

    @Override
    protected void updateAchievements(Context ctx, ShopCardData data)
    {
        // Rows from a previous update are removed and the section hidden first, so a card without
        // achievement data shows no stale rows.
        final AchievementList bikeAchievements = data.getBikeSpec();

        if (achievements != null)
            achievements.removeAllViews();
        if (achievementsContainer != null)
            achievementsContainer.setVisibility(View.GONE);

        if (bikeAchievements != null)
        {
            achievementsContainer.setVisibility(View.VISIBLE);
            List<Achievement> achievementsList = bikeAchievements.getAchievements();
            for (final Achievement a : achievementsList)
            {
                View.OnClickListener click = null;
                // Only the Easter bike's "AchievEasterEggs" row gets a listener and thus a visible
                // status button; every other row passes null and has none.
                if ( (data.getBike() == BikeType.EASTER) && a.getId().equals("AchievEasterEggs") )
                {
                    click = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (clickListener != null)
                                clickListener.onClick(null);
                        }
                    };
                }
                // Rows are never hidden, and progress is shown for locked achievements the base
                // class treats as special.
                AchievementItemView item = new AchievementItemView(ctx, a, false, BaseShopCardViewHolder.isSpecialAchievement(a), click);
                achievements.addView(item);
            }
        }
    }

    /**
     * Not available hides the whole card; available and new hides only the time-left area;
     * available, not new and not selected shows the locked banner; available, not new and selected
     * shows the countdown or, once expired, the banner.
     */
    protected void updateTimeLeft(Context ctx, ShopCardData data)
    {
        locked = data.isNew();
        if (data.isAvailable())
        {
            if (!data.isNew())
            {
                if (!data.isSelected())
                {
                    showLockedText(data.getBike());
                }
                else
                    checkTimeLeft(ctx);
            }
            else
            {
                timeLeftContainer.setVisibility(View.GONE);
            }
        }
        else
            cardContainer.setVisibility(View.GONE);
    }

    // Returns true once the event time has run out.
    public boolean checkTimeLeft(Context ctx)
    {
        boolean stopRecheck = false;
        if (!locked)
        {
            // A negative remaining time switches to the banner and returns true; zero or more
            // shows the countdown and returns false, as does a locked card, which skips the check.
            long left = HolidayEvents.getHolidayTimeLeft(ctx, bikeType);
            if (left < 0)
            {
                showLockedText(bikeType);
                stopRecheck = true;
            }
            else
                showTimeLeftText(ctx, bikeType);
        }
        return stopRecheck;
    }

    @Override
    public void refresh()
    {
        super.refresh();
    }

    /**
     * The title is not set here, so it keeps whatever text it had; the achievements list is shown
     * again.
     */
    private void showTimeLeftText(Context ctx, BikeType bikeType)
    {
        timeLeftContainer.setVisibility(View.VISIBLE);
        timeLeftContent.setText(HolidayEvents.getHolidayTimeLeftText(ctx, bikeType));
        timeLeftContent.setVisibility(View.VISIBLE);
        achievements.setVisibility(View.VISIBLE);
    }

    /**
     * The event banner replaces the title, while the countdown and the achievements list are
     * removed.
     */
    private void showLockedText(BikeType bikeType)
    {
        timeLeftContainer.setVisibility(View.VISIBLE);

        timeLeftTitle.setText(HolidayEvents.getHolidayBanner(bikeType));

        timeLeftContent.setVisibility(View.GONE);
        achievements.setVisibility(View.GONE);
    }
}
