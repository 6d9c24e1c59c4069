/*
 * Holds the display state of one shop card for a view holder to draw. A card is either a BIKE card
 * built by the long constructor, which fills every field at once, or a card made from only its
 * type, which leaves all other fields at their defaults of null, zero and false. After
 * construction only the labels, the favorite flag and the highlight can change, through setLabels
 * and setHighlighted; everything else is read through getters. The card carries the click and
 * select callbacks the view should attach but never calls them itself.
 */
package com.dorrevo.bikerace.views;

import android.view.View;

import com.dorrevo.bikerace.achievements.AchievementList;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.fest.BikePower;

/**
 * Data representation for the shop card used to store the state of each card.
 */
public class ShopCardData
{
    /**
     * EMPTY is the type of a card built with the no-argument constructor.
     */
    public enum CardType
    {
        EMPTY, BIKE, PLAYER_CARD, RESTORE_CARD
    }

    /**
     * Called with the chosen bike power; this class only stores the listener.
     */
    public interface CardSelectListener
    {
        void onSelect(BikePower selectedPower);
    };

    private CardType          type              = CardType.EMPTY;
    private BikeType          bike              = null;
    private String            name              = null;
    private String            subtitle          = null;
    private int               level             = 0;
    private boolean           selected          = false;
    private boolean           isNew             = false;
    /**
     * Has no initializer, so it starts false like the other flags.
     */
    private boolean           highlighted;
    private boolean           available         = false;
    private boolean           favorite          = false;
    private boolean           locked            = false;
    private boolean           premium           = false;
    private String            title             = null;
    private String            subtitleText      = null;
    private String            rarity            = null;
    /**
     * ShopCardViewHolder shows this many of its five stars, so values above five look the same as
     * five.
     */
    private int               starCount         = 0;
    private int               price             = 0;
    private AchievementList   bikeSpec          = null;
    /**
     * Main card click, which ShopCardViewHolder attaches to the whole card.
     */
    private View.OnClickListener onClick           = null;
    private CardSelectListener  selectListener    = null;
    private View.OnClickListener secondaryClick    = null;
    private View.OnClickListener tertiaryClick     = null;

    
    public ShopCardData()
    {
    }

    /**
     * For cards without a bike: the bike stays null, so ShopCardViewHolder hides such a card.
     */
    public ShopCardData(CardType type)
    {
        this();
        this.type = type;
    }

    /**
     * Always makes a BIKE card whatever the arguments. A null bike still gets type BIKE, but
     * ShopCardViewHolder hides it.
     */
    public ShopCardData(BikeType bike, String name, String subtitle, int level, boolean selected, boolean isNew,
            boolean highlighted, boolean available, boolean favorite, boolean locked, boolean premium, String title, String subtitleText,
            String rarity, int starCount, int price, AchievementList bikeSpec, View.OnClickListener onClick, CardSelectListener selectListener, 
            View.OnClickListener secondaryClick, View.OnClickListener tertiaryClick)
    {
        this.type = CardType.BIKE;
        this.bike = bike;
        this.name = name;
        this.subtitle = subtitle;
        this.level = level;
        this.selected = selected;
        this.isNew = isNew;
        this.highlighted = highlighted;
        this.available = available;
        this.favorite = favorite;
        this.locked = locked;
        this.premium = premium;
        this.title = title;
        this.subtitleText = subtitleText;
        this.rarity = rarity;
        this.starCount = starCount;
        this.price = price;
        this.bikeSpec = bikeSpec;
        this.onClick = onClick;
        this.selectListener = selectListener;
        this.secondaryClick = secondaryClick;
        this.tertiaryClick = tertiaryClick;
    }

    /**
     * showStar is stored in favorite, so the favorite flag and the shown star are the same field.
     */
    public void setLabels(String title, String subtitleText, boolean showStar)
    {
        this.title = title;
        this.subtitleText = subtitleText;
        this.favorite = showStar;
    }

    public void setHighlighted(boolean highlighted)
    {
        this.highlighted = highlighted;
    }

    public CardType getType()
    {
        return type;
    }

    public BikeType getBike()
    {
        return bike;
    }

    public String getName()
    {
        return name;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public boolean isHighlighted()
    {
        return highlighted;
    }

    public boolean isAvailable()
    {
        return available;
    }

    public boolean isFavorite()
    {
        return favorite;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isPremium()
    {
        return premium;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitleText()
    {
        return subtitleText;
    }

    public String getRarity()
    {
        return rarity;
    }

    public int getStarCount()
    {
        return starCount;
    }

    public int getPrice()
    {
        return price;
    }

    public AchievementList getBikeSpec()
    {
        return bikeSpec;
    }

    public View.OnClickListener getOnClick()
    {
        return onClick;
    }
    
    public CardSelectListener getSelectListener()
    {
        return selectListener;
    }

    public View.OnClickListener getSecondaryClick()
    {
        return secondaryClick;
    }
    
    public View.OnClickListener getTertiaryClick()
    {
        return tertiaryClick;
    }
    

}
