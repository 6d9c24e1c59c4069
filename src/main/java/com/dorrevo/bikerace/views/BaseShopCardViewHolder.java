/*
 * Binds one bike card in a shop RecyclerView: the constructor looks up the child views once and
 * may force the item width, and each bind through updateCard either hides the card when it has no
 * bike or runs the fill steps in a fixed order, from image and background through buttons, speed
 * bar, description, achievements and likes to power icons, then sets the card's click listener.
 * Because holders are recycled, most steps first reset what they own, hiding buttons, clearing
 * rows or hiding icons, before showing this bike's state. The premium and powerListener fields
 * persist from one bind to the next. The title, image, background and speed-bar steps catch their
 * own exceptions, so a failure there leaves that view as it was and the later steps still run.
 */
package com.dorrevo.bikerace.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.achievements.Achievement;
import com.dorrevo.bikerace.achievements.AchievementList;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.activities.ShopItemResources;
import com.dorrevo.bikerace.schedule.EventSchedule;
import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.giftcards.ShopButtonView;
import com.dorrevo.engine.graphics.TextureCache;
import com.xinggang.motofree.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base holder for bike shop cards. updateCard() fills the views from ShopCardData in fixed steps
 * that subclasses override or reorder.
 */
public class BaseShopCardViewHolder extends RecyclerView.ViewHolder
{
    protected static int defaultWidth = 0;
    protected static int defaultHeight = 0;
    protected static int defaultPadding = 0;
    protected static int defaultMargin = 0;


    /**
     * Looked up once per holder and reused on every bind; findViewById gives null for an id this
     * layout does not contain.
     */
    protected View cardContainer = null;
    protected TextView cardName = null;
    protected ImageView cardImage = null;
    protected ImageView speedBar = null;
    protected TextView speedBarText = null;
    protected TextView description = null;
    protected ViewGroup selectBikeButton = null;
    protected ViewGroup currentBikeButton = null;
    protected ShopButtonView purchaseButton = null;
    protected ViewGroup achievementsContainer = null;
    protected ViewGroup achievements = null;
    protected ViewGroup likes = null;
    protected TextView lockedDescription = null;

    protected ImageView animatedBadge = null;
    protected ImageView vipBadge = null;
    /**
     * Icon view per power, so updatePowers can hide all of them and then show only the powers of
     * the bound bike.
     */
    protected Map<BikePower, ImageView> powerIcons = null;
    /**
     * True when the last bound bike was ULTRA, SUPER or KIDS. It carries over between binds of a
     * recycled holder.
     */
    protected boolean premium = false;

    /**
     * A forcedWidth above 0 overrides the item width. The cast needs the view to already carry
     * RecyclerView.LayoutParams.
     */
    public BaseShopCardViewHolder(View v, int forcedWidth)
    {
        super(v);

        cardContainer = v.findViewById(R.id.ShopCard_Container);
        cardName = (TextView) v.findViewById(R.id.ShopCard_Name);
        cardImage = (ImageView) v.findViewById(R.id.ShopCard_Image);
        speedBar = (ImageView) v.findViewById(R.id.ShopCard_SpeedBar);
        speedBarText = (TextView) v.findViewById(R.id.ShopCard_SpeedBar_Text);
        description = (TextView) v.findViewById(R.id.ShopCard_Description);
        selectBikeButton = (ViewGroup) v.findViewById(R.id.ShopCard_SelectBikeButton);
        currentBikeButton = (ViewGroup) v.findViewById(R.id.ShopCard_CurrentBikeButton);
        purchaseButton = (ShopButtonView) v.findViewById(R.id.ShopCard_PurchaseButton);
        achievementsContainer = (ViewGroup) v.findViewById(R.id.ShopCard_AchievementsContainer);
        achievements = (ViewGroup) v.findViewById(R.id.ShopCard_Achievements);
        likes = (ViewGroup) v.findViewById(R.id.ShopCard_Likes);
        lockedDescription = (TextView) v.findViewById(R.id.ShopCard_LockedDescription);

        animatedBadge = (ImageView) v.findViewById(EventSchedule.getInvalidId());
        vipBadge = (ImageView) v.findViewById(R.id.ShopCard_VipBadge);
        // A power whose icon is missing from the layout maps to null; updatePowers() skips it.
        powerIcons = new HashMap<>();
        powerIcons.put(BikePower.ACROBATIC, (ImageView) v.findViewById(R.id.ShopCard_Power_Acrobatic));
        powerIcons.put(BikePower.GHOST, (ImageView) v.findViewById(R.id.ShopCard_Power_Ghost));
        powerIcons.put(BikePower.REVERSE, (ImageView) v.findViewById(R.id.ShopCard_Power_Reverse));
        powerIcons.put(BikePower.HOG, (ImageView) v.findViewById(R.id.ShopCard_Power_Hog));
        powerIcons.put(BikePower.ALLWHEEL, (ImageView) v.findViewById(R.id.ShopCard_Power_Allwheel));
        powerIcons.put(BikePower.EXTRACHANCE, (ImageView) v.findViewById(R.id.ShopCard_Power_Extrachance));
        powerIcons.put(BikePower.TURBO, (ImageView) v.findViewById(R.id.ShopCard_Power_Turbo));
        powerIcons.put(BikePower.UNBREAKABLE, (ImageView) v.findViewById(R.id.ShopCard_Power_Unbreakable));
        powerIcons.put(BikePower.LOWGRAVITY, (ImageView)v.findViewById(R.id.ShopCard_Power_Lowgravity));

        if (forcedWidth > 0)
        {
            // The width is changed on the view's existing params and applied again with
            // setLayoutParams, which makes the view request a new layout with that width.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) v.getLayoutParams();
            params.width = forcedWidth;
            v.setLayoutParams(params);
        }
    }

    /**
     * Rows with these ids get a progress suffix in AchievementItemView.
     */
    protected static boolean isSpecialAchievement(Achievement a)
    {
        // Ids match exactly and are case-sensitive; calling equals on the constant means an
        // achievement with a null id gives false instead of throwing.
        if ("AchievDieXTimes".equals(a.getId()))
            return true;
        if ("AchievMultiplayerWinsLastLife".equals(a.getId()))
            return true;
        if ("AchievEasterEggs".equals(a.getId()))
            return true;
        if ("AchievTournamentsTop1".equals(a.getId()))
            return true;
        if ("AchievBackFlipMulti".equals(a.getId()))
            return true;
        return false;
    }

    public BaseShopCardViewHolder(View v)
    {
        // A forced width of 0 leaves the width the layout gives the item.
        this(v, 0);
    }

    public void updateCard(Context ctx, TextureCache imageCache, ShopCardData data)
    {
        // INVISIBLE keeps the card's space in the list, and the click listener is cleared so a
        // recycled holder cannot fire the listener of the card it showed before.
        if ( (data == null) || (data.getBike() == null) )
        {
            cardContainer.setVisibility(View.INVISIBLE);
            setCardClickListener(null);
            return;
        }
        cardContainer.setVisibility(View.VISIBLE);

        setTitle(data);

        if (data.getBike() != null)
        {
            // Each step is a protected method, so a subclass changes one part of the card by
            // overriding it; updateSelectButtons and updateOwnedButtons set the same two buttons,
            // and the later call decides what is shown.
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
        }
    }

    protected void setTitle(ShopCardData data)
    {
        // Concatenation turns a null name into the text "null " rather than throwing; any other
        // exception keeps the old title.
        try
        {
            // On failure the trace is printed and the previous title stays.
            cardName.setText(data.getName() + ' ');
        }
        catch (Exception none){
            none.printStackTrace();
        }
    }

    protected void updateImage(Context ctx, ShopCardData data, TextureCache imageCache)
    {
        try
        {
            int drawableRes;
            // Unavailable bikes show their shadow silhouette.
            if (data.isAvailable())
                drawableRes = data.getBike().getDrawableRes();
            else
                drawableRes = ShopItemResources.getShadowImage(data.getBike());
            Drawable imgDrawable = imageCache.getResourceDrawable(ctx, drawableRes);
            cardImage.setImageDrawable(imgDrawable);

            // Together the two branches leave premium equal to whether this bike is ULTRA, SUPER
            // or KIDS; binding ULTRA and then GIRL sets it to true and then back to false.
            if ( (!premium) && ( (data.getBike() == BikeType.ULTRA) || (data.getBike() == BikeType.SUPER) || (data.getBike() == BikeType.KIDS) ) )
            {
                premium = true;
            }
            else
            if ( (premium) && (data.getBike() != BikeType.ULTRA) && (data.getBike() != BikeType.SUPER) && (data.getBike() != BikeType.KIDS) )
            {
                premium = false;
            }

            if (animatedBadge != null)
            {
                // The badge's background has to be an AnimationDrawable for start() to run its
                // frames; any other type throws a ClassCastException, which the catch below takes,
                // and the VIP badge step is then skipped for this bind.
                if (data.isLocked())
                {
                    animatedBadge.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) (animatedBadge.getBackground())).start();
                }
                else
                    animatedBadge.setVisibility(View.GONE);
            }
            if (vipBadge != null)
            {
                // Visibility follows data.isPremium(), not the premium field computed above.
                if (data.isPremium())
                    vipBadge.setVisibility(View.VISIBLE);
                else
                    vipBadge.setVisibility(View.GONE);
            }
        }
        catch (Exception none){
            none.printStackTrace();
        }
    }

    protected void updateBackground(Context ctx, ShopCardData data, TextureCache imageCache)
    {
        try
        {
            // The background is the bike's card image whether or not the bike is available, unlike
            // the foreground, which switches to a silhouette.
            int drawableRes = ShopItemResources.getCardImage(data.getBike());
            Drawable imgDrawable = imageCache.getResourceDrawable(ctx, drawableRes);
            cardContainer.setBackground(imgDrawable);
        }
        catch (Exception none){
            none.printStackTrace();
        }
    }

    protected void updatePurchaseButton(ShopCardData data)
    {
        if (purchaseButton != null)
        {
            // hasAchievements only records whether the tracker returns a list for this bike; an
            // empty list still counts as true.
            AchievementList achList = AchievementTracker.getAchievementsFor(data.getBike());
            boolean hasAchievements = (achList != null);
            boolean isFavorite = data.isFavorite();
            boolean selected = data.isSelected();
            String price = data.getTitle();
            String subtitle = data.getSubtitleText();
            // The button shows only for a selected card with a non-empty price title.
            if (!selected || price == null || price.isEmpty())
            {
                // A card that is not selected, or whose title is null or empty, hides the button
                // entirely, so no stale price from a previous bind shows.
                purchaseButton.setVisibility(View.GONE);
            }
            else
            {
                purchaseButton.setVisibility(View.VISIBLE);
                purchaseButton.setHasAchievements(hasAchievements);
                purchaseButton.setPricing(isFavorite, price, subtitle);
            }
        }
    }

    protected void updateSelectButtons(ShopCardData data)
    {
        // A card that is not new shows neither button, and updateOwnedButtons leaves that as it
        // is.
        if (data.isNew())
        {
            selectBikeButton.setVisibility(View.VISIBLE);
            currentBikeButton.setVisibility(View.GONE);
        }
        else
        {
            selectBikeButton.setVisibility(View.GONE);
            currentBikeButton.setVisibility(View.GONE);
        }
    }

    protected void updateOwnedButtons(ShopCardData data)
    {
        // Runs after updateSelectButtons() and overrides it for new cards: a highlighted one shows
        // the current-bike button, others the select button.
        if (data.isNew())
        {
            // A highlighted new card counts as the bike currently in use, so it gets the
            // current-bike button in place of the select button.
            if (data.isHighlighted())
            {
                selectBikeButton.setVisibility(View.GONE);
                currentBikeButton.setVisibility(View.VISIBLE);
            }
            else
            {
                selectBikeButton.setVisibility(View.VISIBLE);
                currentBikeButton.setVisibility(View.GONE);
            }
        }
    }

    protected void updateSpeedBar(Context ctx, ShopCardData data)
    {
        try
        {
            float regularMaxSpeed = BikeType.REGULAR.getMaxSpeed();
            float ultraMaxSpeed = BikeType.ULTRA.getMaxSpeed();
            float bikeMaxSpeed = data.getBike().getMaxSpeed();

            // Bar width is max speed relative to ULTRA, clamped to 0.38–1. At half of ULTRA's
            // speed the bar is 0.5 of full width; at 30% it is 0.38.
            float speedPercentage = Math.min(Math.max(bikeMaxSpeed / ultraMaxSpeed, 0.38f), 1.0f);
            // The label is a percentage of REGULAR's speed, so a bike 1.2 times as fast reads 120.
            int speed = Math.round(100.0f / regularMaxSpeed * bikeMaxSpeed);

            // The label is the rounded percentage followed by a space, e.g. "120 ".
            speedBarText.setText(speed + " ");

            // getDimension gives pixels as a float and is truncated, then the scaled width is
            // truncated again; a 200 px gauge at 0.5 gives a 100 px bar.
            int icWidth = (int) ctx.getResources().getDimension(R.dimen.ShopItemView_SpeedGauge_Width);
            ViewGroup.LayoutParams params = speedBar.getLayoutParams();
            params.width = (int) (icWidth * speedPercentage) ;
            speedBar.setLayoutParams(params);
        }
        catch (Exception e)
        {
            // Failures go to analytics, and the bar and label keep their previous values.
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "updateSpeedBar", e);
        }
    }

    protected void updateDescription(ShopCardData data)
    {
        // Hidden first, so a recycled holder does not keep the previous card's text when this card
        // has no subtitle.
        if (description != null)
            description.setVisibility(View.GONE);
        // A null or empty subtitle leaves the description hidden.
        if ( (data.getSubtitle() != null) && (!"".equals(data.getSubtitle())) && (description != null) )
        {
            description.setVisibility(View.VISIBLE);
            description.setText(data.getSubtitle());
        }
    }

    protected void updateAchievements(Context ctx, ShopCardData data)
    {
        // The rows come from data.getBikeSpec(), a separate lookup from the AchievementTracker
        // list that updatePurchaseButton checks.
        final AchievementList bikeAchievements = data.getBikeSpec();

        // Rows from a previous bind are cleared first.
        if (achievements != null)
            achievements.removeAllViews();
        // Rows, container and likes are all reset before the null check, so a bike without a list
        // shows no achievements section at all.
        if (achievementsContainer != null)
            achievementsContainer.setVisibility(View.GONE);
        if (likes != null)
            likes.removeAllViews();

        if (bikeAchievements != null)
        {
            // When a list exists the container shows and one row is added per achievement in list
            // order; an empty list shows the container with no rows.
            achievementsContainer.setVisibility(View.VISIBLE);
            List<Achievement> achievementsList = bikeAchievements.getAchievements();
            for (final Achievement a : achievementsList)
            {
                // The third argument is false for every row, and the fourth marks the ids that
                // isSpecialAchievement lists.
                AchievementItemView item = new AchievementItemView(ctx, a, false, isSpecialAchievement(a));
                achievements.addView(item);
            }

            // Only the GIRL bike gets the like items.
            if (data.getBike() == BikeType.GIRL)
            {
                // add likes
                updateLikes(ctx, data, bikeAchievements);
            }
        }
    }

    protected void updatePowers(ShopCardData data)
    {
        // All icons are hidden first so powers of the previous bike do not linger.
        for (BikePower p:BikePower.values())
        {
            ImageView img = powerIcons.get(p);
            if (img != null)
                img.setVisibility(View.GONE);
        }
        // traitsByType needs a list for this bike; a null list throws here.
        BikePower[] traitsList = Bike.traitsByType.get(data.getBike());
        for (final BikePower power:traitsList)
        {
            ImageView img = powerIcons.get(power);
            if (img != null)
            {
                // TURBO stays hidden even when the bike has it, and it gets no click listener.
                if (power == BikePower.TURBO)
                    img.setVisibility(View.GONE);
                else
                    img.setVisibility(View.VISIBLE);

                if ( (power != BikePower.TURBO) && (data.getSelectListener() != null) )
                {
                    // One field shared by every icon listener and read at tap time, so taps report
                    // to the most recently bound card's listener.
                    powerListener = data.getSelectListener();
                    // Each bind sets a new listener on every shown icon; power is captured per
                    // icon, so a tap reports that icon's own power, while the target listener is
                    // read from the shared field.
                    img.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            if (powerListener != null)
                                powerListener.onSelect(power);
                        }
                    });
                }
            }
        }
    }

    /**
     * Last non-null select listener seen by updatePowers; a bind whose data has no select listener
     * leaves the earlier one in place.
     */
    private ShopCardData.CardSelectListener powerListener = null;
    protected void setCardClickListener(View.OnClickListener listener)
    {
        // Passing null removes the listener; a non-null listener also makes the container
        // clickable.
        cardContainer.setOnClickListener(listener);
    }

    /**
     * Hook for subclasses that refresh() calls; here it does nothing.
     */
    protected void onRefresh()
    {

    }

    public void refresh()
    {
        onRefresh();
    }

    /**
     * Always adds exactly two items. Each is live only if the tracker already holds that
     * achievement and this bike's list contains it; otherwise a blank placeholder is added.
     */
    private void updateLikes(Context ctx, ShopCardData data, AchievementList bikeAchievements)
    {
        // The first item belongs to the first achievement id and takes the secondary click, the
        // second item to the second id and the tertiary click.
        AchievementTracker tracker = AchievementTracker.getInstance(ctx);
        Achievement pageLiked = bikeAchievements.findAchievement("AchievLikeBikeRacePage");
        Achievement tfgPageLiked = bikeAchievements.findAchievement("AchievDorreVoPage");
        // Any match in the tracker counts as earned; a live item gets an empty label and the click
        // from data, a placeholder gets a null label and no click.
        boolean bikeRacePageShared = (tracker.findAchievements("AchievLikeBikeRacePage").size() > 0);
        if (bikeRacePageShared && (pageLiked != null) )
            likes.addView(new LikeItemView(ctx, "", data.getSecondaryClick()));
        else
            likes.addView(new LikeItemView(ctx, null, null));

        boolean tfgPageShared = (tracker.findAchievements("AchievDorreVoPage").size() > 0);
        if (tfgPageShared && (tfgPageLiked != null) )
            likes.addView(new LikeItemView(ctx, "", data.getTertiaryClick()));
        else
            likes.addView(new LikeItemView(ctx, null, null));

    }
}
