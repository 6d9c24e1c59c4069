/*
 * Turns game enums and plain numbers into Android resource ids and localized strings for the fest
 * screens: tab icons and titles, bike item and rider-part art, ability, star and rarity visuals,
 * and level thumbnails. It also has two formatting helpers, one that parses a timestamp and one
 * that adds an ordinal suffix to a number. Every method is static and most are a single switch
 * that falls back to a fixed value when nothing matches. getRiderPartIcon sends work on to four
 * private per-part tables, and getLevelThumb sends work on to one private table per world, which
 * is keyed by level. The only state shared between calls is the suffix array, which is only read,
 * so calls can come in any order.
 */
package com.dorrevo.bikerace.fest;

import android.content.Context;
import android.content.res.Resources;

import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.fest.mode.FestModeManager;
import com.xinggang.motofree.R;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Holds no instance state and is used through its static methods only. Lookups that take a Context
 * need it just to reach its Resources or string table, while the int-returning lookups return raw
 * resource ids for the caller to load. Each enum switch in this class throws NullPointerException
 * on a null argument, because Java's switch does that for a null enum.
 */
public class FestResources {

    /**
     * Indexed by the last decimal digit of a positive position, so the array must keep exactly ten
     * entries. Indices 1, 2 and 3 give "st", "nd" and "rd", and every other index gives "th".
     * getOrdinalSuffixed corrects the teens afterwards, because a last digit alone would give 11
     * the suffix "st".
     */
    private static final String[] ordinalSuffixes = new String[]{ "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th" };

    /**
     * Returns the tab-strip drawable for one fest mode. The four listed modes each have their own
     * icon. Any other mode gets the platform's transparent color id, so the caller receives a
     * valid id that draws nothing instead of 0.
     */
    public static int getTabIcon(FestModeManager.Mode mode) {
        // Starts at the transparent fallback, so a mode the switch does not list still returns a
        // usable resource id.
        int resId = android.R.color.transparent;
        switch (mode) {
            case SHOP:
                resId = R.drawable.fest_icon_gem_shop;
                break;
            case GARAGE:
                resId = R.drawable.fest_icon_garage;
                break;
            case TOURNAMENTS:
                resId = R.drawable.fest_icon_tournament;
                break;
            case MACHINE:
                resId = R.drawable.fest_icon_gem_machine;
                break;

            // Leaves the transparent id in place. A mode added to FestModeManager.Mode later shows
            // an empty tab icon until a case is added here and in getTabTitle.
            default:
                break;
        }

        return resId;
    }

    /**
     * Gives the localized label for the same four modes that getTabIcon covers, read through the
     * Context's Resources. An unlisted mode gets an empty string, so its tab shows no text rather
     * than failing.
     */
    public static String getTabTitle(Context context, FestModeManager.Mode mode) {
        Resources res = context.getResources();
        // The empty-string default is what the caller receives for any mode without a case below.
        String title = "";
        switch (mode) {

            case SHOP:
                title = res.getString(R.string.Fest_TabShop);
                break;
            case GARAGE:
                title = res.getString(R.string.Fest_TabGarage);
                break;
            case TOURNAMENTS:
                title = res.getString(R.string.Fest_TabTournaments);
                break;
            case MACHINE:
                title = res.getString(R.string.Fest_TabMachine);
                break;

            default:
                break;
        }
        return title;
    }

    /**
     * Returns the item-card drawable for a fest bike type. The types listed here appear in the
     * same order in the four rider-part tables below, so adding a type means adding it to all five
     * switches. Any type not listed, including one that is missing from only some tables, falls
     * back to the bike_acrobatic drawable.
     */
    public static int getFestItemIcon(Bike.BikeType bt) {
        // The bike_acrobatic fallback covers every Bike.BikeType constant that has no case below,
        // so an unknown type still gets a picture instead of an invalid id.
        int resId = R.drawable.bike_acrobatic;
        switch (bt) {
            // The drawable chosen for a type in this switch and in the four part tables differs
            // only in its prefix. For FEST_HOG, for example, these are loja_uncommon_hog here,
            // then motot_uncommon_hog, motof_uncommon_hog, helm_uncommon_hog and
            // body_uncommon_hog.
            case FEST_ACROBATIC_HOG:
                resId = R.drawable.loja_rare_acro_hog;
                break;
            case FEST_ACROBATIC_TURBO:
                resId = R.drawable.loja_rare_acro_super;
                break;
            case FEST_ACROBATIC:
                resId = R.drawable.loja_uncommon_acro;
                break;
            case FEST_ALLWHEEL:
                resId = R.drawable.loja_uncommon_mista;
                break;
            case FEST_ALLWHEEL_TURBO:
                resId = R.drawable.loja_rare_super_mista;
                break;
            // The four COMMON types are not paired with the ingrediantes drawables in letter
            // order. COMMON1 gets d, COMMON2 gets c, COMMON3 gets a and COMMON4 gets b, and the
            // four part tables repeat this same pairing.
            case FEST_COMMON1:
                resId = R.drawable.loja_ingrediantes_d;
                break;
            case FEST_COMMON2:
                resId = R.drawable.loja_ingrediantes_c;
                break;
            case FEST_COMMON3:
                resId = R.drawable.loja_ingrediantes_a;
                break;
            case FEST_COMMON4:
                resId = R.drawable.loja_ingrediantes_b;
                break;
            case FEST_EXTRACHANCE:
                resId = R.drawable.loja_uncommon_extra;
                break;
            case FEST_GHOST:
                resId = R.drawable.loja_uncommon_ghost;
                break;
            case FEST_HOG:
                resId = R.drawable.loja_uncommon_hog;
                break;
            case FEST_HOG_ALLWHEEL:
                resId = R.drawable.loja_rare_hog_mista;
                break;
            case FEST_HOG_ALLWHEEL_EXTRA_CHANCE:
                resId = R.drawable.loja_srare_extra_mista_hog;
                break;
            // Types that combine four abilities use drawables with legendary in the name. Those
            // that combine three use srare, and those that combine two use rare, as
            // FEST_HOG_ALLWHEEL_TURBO, mapped to srare, shows.
            case FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO:
                resId = R.drawable.loja_legendary_extra_super_mista_hog;
                break;
            case FEST_HOG_ALLWHEEL_TURBO:
                resId = R.drawable.loja_srare_super_mista_hog;
                break;
            case FEST_HOG_EXTRACHANCE:
                resId = R.drawable.loja_rare_extra_hog;
                break;
            // Every FEST_PRE_ type maps to a drawable with common in the name. The matching type
            // without the prefix maps to uncommon: FEST_PRE_GHOST gets common_ghost and FEST_GHOST
            // gets uncommon_ghost.
            case FEST_PRE_ACROBATIC:
                resId = R.drawable.loja_common_acro;
                break;
            case FEST_PRE_ALLWHEEL:
                resId = R.drawable.loja_common_mista;
                break;
            case FEST_PRE_EXTRACHANCE:
                resId = R.drawable.loja_common_extra;
                break;
            case FEST_PRE_GHOST:
                resId = R.drawable.loja_common_ghost;
                break;
            case FEST_PRE_HOG:
                resId = R.drawable.loja_common_hog;
                break;
            case FEST_PRE_REVERSE:
                resId = R.drawable.loja_common_re;
                break;
            case FEST_PRE_TURBO:
                resId = R.drawable.loja_common_super;
                break;
            case FEST_PRE_UNBREAKABLE:
                resId = R.drawable.loja_common_unbrk;
                break;
            case FEST_REVERSE:
                resId = R.drawable.loja_uncommon_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST_TURBO:
                resId = R.drawable.loja_legendary_acro_ghost_super_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST:
                resId = R.drawable.loja_srare_acro_ghost_re;
                break;
            case FEST_REVERSE_GHOST_TURBO:
                resId = R.drawable.loja_srare_super_ghost_re;
                break;
            case FEST_REVERSE_GHOST:
                resId = R.drawable.loja_rare_ghost_re;
                break;
            case FEST_REVERSE_UNBREAKABLE:
                resId = R.drawable.loja_rare_unbrk_re;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.loja_legendary_acro_unbrk_re_hog;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.loja_srare_acro_unbrk_re;
                break;
            case FEST_TURBO:
                resId = R.drawable.loja_uncommon_super;
                break;
            case FEST_UNBREAKABLE:
                resId = R.drawable.loja_uncommon_unbrk;
                break;
            case FEST_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.loja_rare_unbrk_acro;
                break;
            case FEST_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.loja_srare_acro_unbrk_hog;
                break;

            // An unmatched type keeps the bike_acrobatic fallback set before the switch.
            default:
                break;
        }
        return resId;
    }

    /**
     * Returns the ability badge drawable for one BikePower. Its cases are the same eight powers
     * that getAbilityName handles, so a new power needs a case in both methods to show a matching
     * picture and label.
     */
    public static int getAbilityIcon(Context context, BikePower power) {
        // The fallback is the traction icon, which is also what the ALLWHEEL case returns. An
        // unlisted power therefore looks the same as ALLWHEEL on screen, even though
        // getAbilityName gives it an empty name.
        int resId = R.drawable.fest_ability_traction;

        switch (power) {
            case ACROBATIC:
                resId = R.drawable.fest_ability_acrobatic;
                break;
            case ALLWHEEL:
                resId = R.drawable.fest_ability_traction;
                break;
            case EXTRACHANCE:
                resId = R.drawable.fest_ability_chance;
                break;
            case GHOST:
                resId = R.drawable.fest_ability_ghost;
                break;
            case HOG:
                resId = R.drawable.fest_ability_hog;
                break;
            case REVERSE:
                resId = R.drawable.fest_ability_backward;
                break;
            case TURBO:
                resId = R.drawable.fest_ability_superspeed;
                break;
            case UNBREAKABLE:
                resId = R.drawable.fest_ability_helmet;
                break;

            // Any power not listed above returns the traction icon from the initial value.
            default:
                break;
        }
        return resId;
    }

    /**
     * Picks a big star drawable by set number. Sets 1 to 4 each have their own drawable. Every
     * other value, including 0 and negative numbers, gets star_preto_big2, so there are five
     * possible results.
     */
    public static int getStarIcon(int set) {
        int starId = R.drawable.star_preto_big2;
        switch (set) {
            case 1:
                starId = R.drawable.star_bronze_big2;
                break;
            case 2:
                starId = R.drawable.star_roxo_big2;
                break;
            case 3:
                starId = R.drawable.star_ouro_big2;
                break;
            case 4:
                starId = R.drawable.star_ruby_big2;
                break;
            // The default repeats the initial value, so any set number outside 1 to 4 resolves to
            // star_preto_big2.
            default:
                starId = R.drawable.star_preto_big2;
                break;
        }
        return starId;
    }

    /**
     * Resolves a rarity index from 0 to 4 to a packed ARGB color int, not a resource id, so the
     * result can go straight to a paint or text color setter. An index outside that range is shown
     * in the rarity-0 color. getRarityName behaves differently for such an index, so a bad index
     * gives a common-colored label with no text.
     */
    public static int getRarityColor(Context context, int rarity) {
        // Every branch assigns this, including the default, so the compiler accepts it without an
        // initial value.
        int color;

        switch (rarity) {
            case 0:
                color = context.getResources().getColor(R.color.fest_rarity_0);
                break;
            case 1:
                color = context.getResources().getColor(R.color.fest_rarity_1);
                break;
            case 2:
                color = context.getResources().getColor(R.color.fest_rarity_2);
                break;
            case 3:
                color = context.getResources().getColor(R.color.fest_rarity_3);
                break;
            case 4:
                color = context.getResources().getColor(R.color.fest_rarity_4);
                break;

            // Out-of-range rarity, for example 5 or -1, reuses the rarity-0 color so the caller
            // always gets a real color.
            default:
                color = context.getResources().getColor(R.color.fest_rarity_0);
                break;
        }
        return color;
    }

    /**
     * Maps rarity indices 0 to 4 to the localized Common, Uncommon, Rare, SuperRare and Legendary
     * strings, in that order, through Context.getString. Any other index returns an empty string.
     * This is the same index range that getRarityColor colors.
     */
    public static String getRarityName(Context context, int rarity) {
        String name = "";
        switch (rarity) {
            case 0:
                name = context.getString(R.string.Fest_Rarity_Common);
                break;
            case 1:
                name = context.getString(R.string.Fest_Rarity_Uncommon);
                break;
            case 2:
                name = context.getString(R.string.Fest_Rarity_Rare);
                break;
            case 3:
                name = context.getString(R.string.Fest_Rarity_SuperRare);
                break;
            case 4:
                name = context.getString(R.string.Fest_Rarity_Legendary);
                break;

            // An unknown rarity leaves the empty string, unlike getRarityColor, which falls back
            // to the rarity-0 color.
            default:
                break;
        }
        return name;
    }

    /**
     * Gives the localized label for each BikePower, with one case for each power that
     * getAbilityIcon draws. The string keys do not always echo the enum name: ALLWHEEL reads
     * Fest_Power_Traction, EXTRACHANCE reads Fest_Power_Chance, TURBO reads Fest_Power_Super and
     * UNBREAKABLE reads Fest_Power_Helmet. An unlisted power returns an empty string.
     */
    public static String getAbilityName(Context context, BikePower power) {
        String name = "";
        switch (power) {
            case ACROBATIC:
                name = context.getString(R.string.Fest_Power_Acrobatic);
                break;
            case ALLWHEEL:
                name = context.getString(R.string.Fest_Power_Traction);
                break;
            case EXTRACHANCE:
                name = context.getString(R.string.Fest_Power_Chance);
                break;
            case GHOST:
                name = context.getString(R.string.Fest_Power_Ghost);
                break;
            case HOG:
                name = context.getString(R.string.Fest_Power_Hog);
                break;
            case REVERSE:
                name = context.getString(R.string.Fest_Power_Reverse);
                break;
            case TURBO:
                name = context.getString(R.string.Fest_Power_Super);
                break;
            case UNBREAKABLE:
                name = context.getString(R.string.Fest_Power_Helmet);
                break;

            default:
                break;
        }
        return name;
    }

    /**
     * Selects one of four private per-part tables by part type and passes the bike type on to it,
     * so the result depends on both arguments. A part type with no case returns the transparent
     * color id. A listed part with an unlisted bike type returns the table's bike_acrobatic
     * fallback instead.
     */
    public static int getRiderPartIcon(Bike.BikeType type, FestBikePart.PartType part) {
        // The transparent fallback applies only when the part type itself is unknown, and in that
        // case the bike type is never looked at.
        int resId = android.R.color.transparent;
        switch (part) {
            case FRONT:
                resId = FestResources.getFrontPartIcon(type);
                break;
            case BACK:
                resId = FestResources.getBackPartIcon(type);
                break;
            case HELMET:
                resId = FestResources.getHelmetIcon(type);
                break;
            case SUIT:
                resId = FestResources.getSuitIcon(type);
                break;

            default:
                break;
        }
        return resId;
    }

    /**
     * Returns the BACK-part drawable, with names starting motot_, for each fest bike type. It
     * mirrors getFestItemIcon case for case with a different drawable prefix. getRiderPartIcon is
     * its only caller in this class.
     */
    private static int getBackPartIcon(Bike.BikeType type) {
        // Any bike type not listed falls back to bike_acrobatic, the same fallback as
        // getFestItemIcon.
        int resId = R.drawable.bike_acrobatic;
        switch (type) {
            case FEST_ACROBATIC_HOG:
                resId = R.drawable.motot_rare_acro_hog;
                break;
            case FEST_ACROBATIC_TURBO:
                resId = R.drawable.motot_rare_acro_super;
                break;
            case FEST_ACROBATIC:
                resId = R.drawable.motot_uncommon_acro;
                break;
            case FEST_ALLWHEEL:
                resId = R.drawable.motot_uncommon_mista;
                break;
            case FEST_ALLWHEEL_TURBO:
                resId = R.drawable.motot_rare_super_mista;
                break;
            case FEST_COMMON1:
                resId = R.drawable.motot_ingrediantes_d;
                break;
            case FEST_COMMON2:
                resId = R.drawable.motot_ingrediantes_c;
                break;
            case FEST_COMMON3:
                resId = R.drawable.motot_ingrediantes_a;
                break;
            case FEST_COMMON4:
                resId = R.drawable.motot_ingrediantes_b;
                break;
            case FEST_EXTRACHANCE:
                resId = R.drawable.motot_uncommon_extra;
                break;
            case FEST_GHOST:
                resId = R.drawable.motot_uncommon_ghost;
                break;
            case FEST_HOG:
                resId = R.drawable.motot_uncommon_hog;
                break;
            case FEST_HOG_ALLWHEEL:
                resId = R.drawable.motot_rare_hog_mista;
                break;
            case FEST_HOG_ALLWHEEL_EXTRA_CHANCE:
                resId = R.drawable.motot_srare_extra_mista_hog;
                break;
            case FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO:
                resId = R.drawable.motot_legendary_extra_super_mista_hog;
                break;
            case FEST_HOG_ALLWHEEL_TURBO:
                resId = R.drawable.motot_srare_super_mista_hog;
                break;
            case FEST_HOG_EXTRACHANCE:
                resId = R.drawable.motot_rare_extra_hog;
                break;
            case FEST_PRE_ACROBATIC:
                resId = R.drawable.motot_common_acro;
                break;
            case FEST_PRE_ALLWHEEL:
                resId = R.drawable.motot_common_mista;
                break;
            case FEST_PRE_EXTRACHANCE:
                resId = R.drawable.motot_common_extra;
                break;
            case FEST_PRE_GHOST:
                resId = R.drawable.motot_common_ghost;
                break;
            case FEST_PRE_HOG:
                resId = R.drawable.motot_common_hog;
                break;
            case FEST_PRE_REVERSE:
                resId = R.drawable.motot_common_re;
                break;
            case FEST_PRE_TURBO:
                resId = R.drawable.motot_common_super;
                break;
            case FEST_PRE_UNBREAKABLE:
                resId = R.drawable.motot_common_unbrk;
                break;
            case FEST_REVERSE:
                resId = R.drawable.motot_uncommon_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST_TURBO:
                resId = R.drawable.motot_legendary_acro_ghost_super_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST:
                resId = R.drawable.motot_srare_acro_ghost_re;
                break;
            case FEST_REVERSE_GHOST_TURBO:
                resId = R.drawable.motot_srare_super_ghost_re;
                break;
            case FEST_REVERSE_GHOST:
                resId = R.drawable.motot_rare_ghost_re;
                break;
            case FEST_REVERSE_UNBREAKABLE:
                resId = R.drawable.motot_rare_unbrk_re;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.motot_legendary_acro_unbrk_re_hog;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.motot_srare_acro_unbrk_re;
                break;
            case FEST_TURBO:
                resId = R.drawable.motot_uncommon_super;
                break;
            case FEST_UNBREAKABLE:
                resId = R.drawable.motot_uncommon_unbrk;
                break;
            case FEST_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.motot_rare_unbrk_acro;
                break;
            case FEST_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.motot_srare_acro_unbrk_hog;
                break;

            default:
                break;
        }
        return resId;
    }

    /**
     * Returns the FRONT-part drawable, with names starting motof_, for each fest bike type, using
     * the same cases and order as getBackPartIcon. getRiderPartIcon reaches it for PartType.FRONT.
     */
    private static int getFrontPartIcon(Bike.BikeType type) {
        // Unlisted types get bike_acrobatic, like the other per-type tables.
        int resId = R.drawable.bike_acrobatic;
        switch (type) {
            case FEST_ACROBATIC_HOG:
                resId = R.drawable.motof_rare_acro_hog;
                break;
            case FEST_ACROBATIC_TURBO:
                resId = R.drawable.motof_rare_acro_super;
                break;
            case FEST_ACROBATIC:
                resId = R.drawable.motof_uncommon_acro;
                break;
            case FEST_ALLWHEEL:
                resId = R.drawable.motof_uncommon_mista;
                break;
            case FEST_ALLWHEEL_TURBO:
                resId = R.drawable.motof_rare_super_mista;
                break;
            case FEST_COMMON1:
                resId = R.drawable.motof_ingrediantes_d;
                break;
            case FEST_COMMON2:
                resId = R.drawable.motof_ingrediantes_c;
                break;
            case FEST_COMMON3:
                resId = R.drawable.motof_ingrediantes_a;
                break;
            case FEST_COMMON4:
                resId = R.drawable.motof_ingrediantes_b;
                break;
            case FEST_EXTRACHANCE:
                resId = R.drawable.motof_uncommon_extra;
                break;
            case FEST_GHOST:
                resId = R.drawable.motof_uncommon_ghost;
                break;
            case FEST_HOG:
                resId = R.drawable.motof_uncommon_hog;
                break;
            case FEST_HOG_ALLWHEEL:
                resId = R.drawable.motof_rare_hog_mista;
                break;
            case FEST_HOG_ALLWHEEL_EXTRA_CHANCE:
                resId = R.drawable.motof_srare_extra_mista_hog;
                break;
            case FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO:
                resId = R.drawable.motof_legendary_extra_super_mista_hog;
                break;
            case FEST_HOG_ALLWHEEL_TURBO:
                resId = R.drawable.motof_srare_super_mista_hog;
                break;
            case FEST_HOG_EXTRACHANCE:
                resId = R.drawable.motof_rare_extra_hog;
                break;
            case FEST_PRE_ACROBATIC:
                resId = R.drawable.motof_common_acro;
                break;
            case FEST_PRE_ALLWHEEL:
                resId = R.drawable.motof_common_mista;
                break;
            case FEST_PRE_EXTRACHANCE:
                resId = R.drawable.motof_common_extra;
                break;
            case FEST_PRE_GHOST:
                resId = R.drawable.motof_common_ghost;
                break;
            case FEST_PRE_HOG:
                resId = R.drawable.motof_common_hog;
                break;
            case FEST_PRE_REVERSE:
                resId = R.drawable.motof_common_re;
                break;
            case FEST_PRE_TURBO:
                resId = R.drawable.motof_common_super;
                break;
            case FEST_PRE_UNBREAKABLE:
                resId = R.drawable.motof_common_unbrk;
                break;
            case FEST_REVERSE:
                resId = R.drawable.motof_uncommon_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST_TURBO:
                resId = R.drawable.motof_legendary_acro_ghost_super_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST:
                resId = R.drawable.motof_srare_acro_ghost_re;
                break;
            case FEST_REVERSE_GHOST_TURBO:
                resId = R.drawable.motof_srare_super_ghost_re;
                break;
            case FEST_REVERSE_GHOST:
                resId = R.drawable.motof_rare_ghost_re;
                break;
            case FEST_REVERSE_UNBREAKABLE:
                resId = R.drawable.motof_rare_unbrk_re;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.motof_legendary_acro_unbrk_re_hog;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.motof_srare_acro_unbrk_re;
                break;
            case FEST_TURBO:
                resId = R.drawable.motof_uncommon_super;
                break;
            case FEST_UNBREAKABLE:
                resId = R.drawable.motof_uncommon_unbrk;
                break;
            case FEST_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.motof_rare_unbrk_acro;
                break;
            case FEST_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.motof_srare_acro_unbrk_hog;
                break;

            default:
                break;
        }
        return resId;
    }

    /**
     * Returns the HELMET drawable, with names starting helm_, for each fest bike type, with the
     * same cases as the other part tables. getRiderPartIcon reaches it for PartType.HELMET.
     */
    private static int getHelmetIcon(Bike.BikeType type) {
        // Unlisted types fall back to bike_acrobatic, which is a whole-bike image rather than a
        // helmet.
        int resId = R.drawable.bike_acrobatic;
        switch (type) {
            case FEST_ACROBATIC_HOG:
                resId = R.drawable.helm_rare_acro_hog;
                break;
            case FEST_ACROBATIC_TURBO:
                resId = R.drawable.helm_rare_acro_super;
                break;
            case FEST_ACROBATIC:
                resId = R.drawable.helm_uncommon_acro;
                break;
            case FEST_ALLWHEEL:
                resId = R.drawable.helm_uncommon_mista;
                break;
            case FEST_ALLWHEEL_TURBO:
                resId = R.drawable.helm_rare_super_mista;
                break;
            case FEST_COMMON1:
                resId = R.drawable.helm_ingrediantes_d;
                break;
            case FEST_COMMON2:
                resId = R.drawable.helm_ingrediantes_c;
                break;
            case FEST_COMMON3:
                resId = R.drawable.helm_ingrediantes_a;
                break;
            case FEST_COMMON4:
                resId = R.drawable.helm_ingrediantes_b;
                break;
            case FEST_EXTRACHANCE:
                resId = R.drawable.helm_uncommon_extra;
                break;
            case FEST_GHOST:
                resId = R.drawable.helm_uncommon_ghost;
                break;
            case FEST_HOG:
                resId = R.drawable.helm_uncommon_hog;
                break;
            case FEST_HOG_ALLWHEEL:
                resId = R.drawable.helm_rare_hog_mista;
                break;
            case FEST_HOG_ALLWHEEL_EXTRA_CHANCE:
                resId = R.drawable.helm_srare_extra_mista_hog;
                break;
            case FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO:
                resId = R.drawable.helm_legendary_extra_super_mista_hog;
                break;
            case FEST_HOG_ALLWHEEL_TURBO:
                resId = R.drawable.helm_srare_super_mista_hog;
                break;
            case FEST_HOG_EXTRACHANCE:
                resId = R.drawable.helm_rare_extra_hog;
                break;
            case FEST_PRE_ACROBATIC:
                resId = R.drawable.helm_common_acro;
                break;
            case FEST_PRE_ALLWHEEL:
                resId = R.drawable.helm_common_mista;
                break;
            case FEST_PRE_EXTRACHANCE:
                resId = R.drawable.helm_common_extra;
                break;
            case FEST_PRE_GHOST:
                resId = R.drawable.helm_common_ghost;
                break;
            case FEST_PRE_HOG:
                resId = R.drawable.helm_common_hog;
                break;
            case FEST_PRE_REVERSE:
                resId = R.drawable.helm_common_re;
                break;
            case FEST_PRE_TURBO:
                resId = R.drawable.helm_common_super;
                break;
            case FEST_PRE_UNBREAKABLE:
                resId = R.drawable.helm_common_unbrk;
                break;
            case FEST_REVERSE:
                resId = R.drawable.helm_uncommon_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST_TURBO:
                resId = R.drawable.helm_legendary_acro_ghost_super_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST:
                resId = R.drawable.helm_srare_acro_ghost_re;
                break;
            case FEST_REVERSE_GHOST_TURBO:
                resId = R.drawable.helm_srare_super_ghost_re;
                break;
            case FEST_REVERSE_GHOST:
                resId = R.drawable.helm_rare_ghost_re;
                break;
            case FEST_REVERSE_UNBREAKABLE:
                resId = R.drawable.helm_rare_unbrk_re;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.helm_legendary_acro_unbrk_re_hog;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.helm_srare_acro_unbrk_re;
                break;
            case FEST_TURBO:
                resId = R.drawable.helm_uncommon_super;
                break;
            case FEST_UNBREAKABLE:
                resId = R.drawable.helm_uncommon_unbrk;
                break;
            case FEST_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.helm_rare_unbrk_acro;
                break;
            case FEST_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.helm_srare_acro_unbrk_hog;
                break;

            default:
                break;
        }
        return resId;
    }

    /**
     * Returns the SUIT drawable, with names starting body_, for each fest bike type, with the same
     * cases as the other part tables. getRiderPartIcon reaches it for PartType.SUIT.
     */
    private static int getSuitIcon(Bike.BikeType type) {
        // Unlisted types fall back to bike_acrobatic, as in the other part tables.
        int resId = R.drawable.bike_acrobatic;
        switch (type) {
            case FEST_ACROBATIC_HOG:
                resId = R.drawable.body_rare_acro_hog;
                break;
            case FEST_ACROBATIC_TURBO:
                resId = R.drawable.body_rare_acro_super;
                break;
            case FEST_ACROBATIC:
                resId = R.drawable.body_uncommon_acro;
                break;
            case FEST_ALLWHEEL:
                resId = R.drawable.body_uncommon_mista;
                break;
            case FEST_ALLWHEEL_TURBO:
                resId = R.drawable.body_rare_super_mista;
                break;
            case FEST_COMMON1:
                resId = R.drawable.body_ingrediantes_d;
                break;
            case FEST_COMMON2:
                resId = R.drawable.body_ingrediantes_c;
                break;
            case FEST_COMMON3:
                resId = R.drawable.body_ingrediantes_a;
                break;
            case FEST_COMMON4:
                resId = R.drawable.body_ingrediantes_b;
                break;
            case FEST_EXTRACHANCE:
                resId = R.drawable.body_uncommon_extra;
                break;
            case FEST_GHOST:
                resId = R.drawable.body_uncommon_ghost;
                break;
            case FEST_HOG:
                resId = R.drawable.body_uncommon_hog;
                break;
            case FEST_HOG_ALLWHEEL:
                resId = R.drawable.body_rare_hog_mista;
                break;
            case FEST_HOG_ALLWHEEL_EXTRA_CHANCE:
                resId = R.drawable.body_srare_extra_mista_hog;
                break;
            case FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO:
                resId = R.drawable.body_legendary_extra_super_mista_hog;
                break;
            case FEST_HOG_ALLWHEEL_TURBO:
                resId = R.drawable.body_srare_super_mista_hog;
                break;
            case FEST_HOG_EXTRACHANCE:
                resId = R.drawable.body_rare_extra_hog;
                break;
            case FEST_PRE_ACROBATIC:
                resId = R.drawable.body_common_acro;
                break;
            case FEST_PRE_ALLWHEEL:
                resId = R.drawable.body_common_mista;
                break;
            case FEST_PRE_EXTRACHANCE:
                resId = R.drawable.body_common_extra;
                break;
            case FEST_PRE_GHOST:
                resId = R.drawable.body_common_ghost;
                break;
            case FEST_PRE_HOG:
                resId = R.drawable.body_common_hog;
                break;
            case FEST_PRE_REVERSE:
                resId = R.drawable.body_common_re;
                break;
            case FEST_PRE_TURBO:
                resId = R.drawable.body_common_super;
                break;
            case FEST_PRE_UNBREAKABLE:
                resId = R.drawable.body_common_unbrk;
                break;
            case FEST_REVERSE:
                resId = R.drawable.body_uncommon_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST_TURBO:
                resId = R.drawable.body_legendary_acro_ghost_super_re;
                break;
            case FEST_REVERSE_ACROBATIC_GHOST:
                resId = R.drawable.body_srare_acro_ghost_re;
                break;
            case FEST_REVERSE_GHOST_TURBO:
                resId = R.drawable.body_srare_super_ghost_re;
                break;
            case FEST_REVERSE_GHOST:
                resId = R.drawable.body_rare_ghost_re;
                break;
            case FEST_REVERSE_UNBREAKABLE:
                resId = R.drawable.body_rare_unbrk_re;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.body_legendary_acro_unbrk_re_hog;
                break;
            case FEST_REVERSE_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.body_srare_acro_unbrk_re;
                break;
            case FEST_TURBO:
                resId = R.drawable.body_uncommon_super;
                break;
            case FEST_UNBREAKABLE:
                resId = R.drawable.body_uncommon_unbrk;
                break;
            case FEST_UNBREAKABLE_ACROBATIC:
                resId = R.drawable.body_rare_unbrk_acro;
                break;
            case FEST_UNBREAKABLE_ACROBATIC_HOG:
                resId = R.drawable.body_srare_acro_unbrk_hog;
                break;

            default:
                break;
        }
        return resId;
    }

    /**
     * Finds a level thumbnail in two steps. The world number picks a per-world table, and that
     * table maps a level from 1 to 8 to a drawable. A world outside 1 to 23 or a level outside 1
     * to 8 gives the transparent color id. For example, world 3 level 5 gives
     * fest_level_thumb_3_5, world 10 level 2 gives fest_level_thumb_hills_2_2, and world 24 level
     * 1 or world 1 level 9 both give transparent.
     */
    public final static int getLevelThumb(int worldNumber, int levelNumber) {
    	// The default branch below assigns this value again, so a missing world always ends up
    	// transparent.
    	int resourceId = android.R.color.transparent;
    	switch (worldNumber) {
    	// Worlds 1 to 9 use the numbered tables, whose drawables are named
    	// fest_level_thumb_<world>_<level>.
    	case 1:
    		resourceId = getThumbSet1(levelNumber);
    		break;
    	case 2:
    		resourceId = getThumbSet2(levelNumber);
    		break;
    	case 3:
    		resourceId = getThumbSet3(levelNumber);
    		break;
    	case 4:
    		resourceId = getThumbSet4(levelNumber);
    		break;
    	case 5:
    		resourceId = getThumbSet5(levelNumber);
    		break;
    	case 6:
    		resourceId = getThumbSet6(levelNumber);
    		break;
    	case 7:
    		resourceId = getThumbSet7(levelNumber);
    		break;
    	case 8:
    		resourceId = getThumbSet8(levelNumber);
    		break;
    	case 9:
    		resourceId = getThumbSet9(levelNumber);
    		break;
    	// From world 10 on, each world has its own named table. The drawable names for these
    	// worlds no longer contain the world number, so worlds 10 to 23 can't follow the numbered
    	// naming used for 1 to 9.
    	case 10:
    		resourceId = getHillsThumb(levelNumber);
    		break;
    	case 11:
    		resourceId = getBeachThumb(levelNumber);
    		break;
    	case 12:
    		resourceId = getSavannaThumb(levelNumber);
    		break;
    	// World 13 uses holiday drawables named with only the level. Worlds 14, 18 and 20 use
    	// holiday_2_, holiday_3_ and holiday_4_ respectively, so a new holiday world needs its own
    	// table and case.
    	case 13:
    		resourceId = getHolidayThumb(levelNumber);
    		break;
    	case 14:
    		resourceId = getHolidayTwoThumb(levelNumber);
    		break;
    	case 15:
    		resourceId = getSpecialTracksThumb(levelNumber);
    		break;
    	case 16:
    		resourceId = getHalloweenThumb(levelNumber);
    		break;
    	case 17:
    		resourceId = getThanksgivingThumb(levelNumber);
    		break;
    	case 18:
    		resourceId = getHolidayThreeThumb(levelNumber);
    		break;
    	case 19:
    		resourceId = getEasterThumb(levelNumber);
    		break;
    	case 20:
    		resourceId = getHolidayFourThumb(levelNumber);
    		break;
    	case 21:
    		resourceId = getSuperBowlThumb(levelNumber);
    		break;
    	case 22:
    		resourceId = getJulyFourthThumb(levelNumber);
    		break;
    	case 23:
    		resourceId = getChristmasThumb(levelNumber);
    		break;
    	// Any world without a case, including 0 and negative numbers, returns transparent.
    	default:
    		resourceId = android.R.color.transparent;
    	}
    	return resourceId;
    }

    /**
     * World 1 table: level n from 1 to 8 maps to fest_level_thumb_1_n. Any other level returns the
     * transparent id it starts with.
     */
    private final static int getThumbSet1(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_1_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_1_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_1_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_1_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_1_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_1_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_1_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_1_8; break;
    		// The empty default keeps the transparent starting value for an unknown level.
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 2 table: level n from 1 to 8 gives fest_level_thumb_2_n, and other levels stay
     * transparent. For example, level 4 gives fest_level_thumb_2_4.
     */
    private final static int getThumbSet2(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_2_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_2_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_2_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_2_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_2_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_2_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_2_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_2_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 3 table: level n from 1 to 8 gives fest_level_thumb_3_n, and other levels stay
     * transparent.
     */
    private final static int getThumbSet3(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_3_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_3_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_3_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_3_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_3_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_3_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_3_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_3_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 4 table: level n from 1 to 8 gives fest_level_thumb_4_n. Level 0 or 9 returns
     * transparent.
     */
    private final static int getThumbSet4(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_4_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_4_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_4_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_4_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_4_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_4_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_4_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_4_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 5 table: level n from 1 to 8 gives fest_level_thumb_5_n, and other levels stay
     * transparent.
     */
    private final static int getThumbSet5(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_5_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_5_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_5_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_5_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_5_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_5_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_5_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_5_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 6 table: level n from 1 to 8 gives fest_level_thumb_6_n, and other levels stay
     * transparent.
     */
    private final static int getThumbSet6(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_6_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_6_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_6_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_6_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_6_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_6_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_6_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_6_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 7 table: level n from 1 to 8 gives fest_level_thumb_7_n, and other levels stay
     * transparent.
     */
    private final static int getThumbSet7(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_7_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_7_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_7_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_7_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_7_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_7_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_7_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_7_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 8 table: level n from 1 to 8 gives fest_level_thumb_8_n, and other levels stay
     * transparent.
     */
    private final static int getThumbSet8(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_8_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_8_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_8_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_8_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_8_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_8_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_8_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_8_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 9 table, the last numbered world: level n from 1 to 8 gives fest_level_thumb_9_n, and
     * other levels stay transparent.
     */
    private final static int getThumbSet9(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_9_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_9_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_9_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_9_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_9_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_9_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_9_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_9_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 10 table: level n from 1 to 8 gives fest_level_thumb_hills_2_n. The fixed _2_ is part
     * of every drawable name here and does not depend on the level.
     */
    private final static int getHillsThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_hills_2_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_hills_2_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_hills_2_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_hills_2_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_hills_2_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_hills_2_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_hills_2_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_hills_2_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 11 table: level n from 1 to 8 gives fest_level_thumb_beach_2_n, and other levels stay
     * transparent.
     */
    private final static int getBeachThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_beach_2_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_beach_2_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_beach_2_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_beach_2_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_beach_2_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_beach_2_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_beach_2_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_beach_2_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 12 table: level n from 1 to 8 gives fest_level_thumb_savanna_2_n, and other levels
     * stay transparent.
     */
    private final static int getSavannaThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_savanna_2_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_savanna_2_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_savanna_2_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_savanna_2_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_savanna_2_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_savanna_2_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_savanna_2_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_savanna_2_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 13 table: level n from 1 to 8 gives fest_level_thumb_holiday_n, with no set number in
     * the name. For example, level 2 gives fest_level_thumb_holiday_2, which is a different
     * drawable from world 14's holiday_2_ series.
     */
    private final static int getHolidayThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_holiday_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_holiday_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_holiday_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_holiday_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_holiday_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_holiday_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_holiday_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_holiday_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 14 table: level n from 1 to 8 gives fest_level_thumb_holiday_2_n, and other levels
     * stay transparent.
     */
    private final static int getHolidayTwoThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_holiday_2_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_holiday_2_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_holiday_2_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_holiday_2_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_holiday_2_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_holiday_2_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_holiday_2_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_holiday_2_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 15 table: level n from 1 to 8 gives fest_level_thumb_specialtracks_n, and other levels
     * stay transparent.
     */
    private final static int getSpecialTracksThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_specialtracks_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_specialtracks_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_specialtracks_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_specialtracks_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_specialtracks_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_specialtracks_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_specialtracks_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_specialtracks_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 16 table: level n from 1 to 8 gives fest_level_thumb_halloween_n, and other levels
     * stay transparent.
     */
    private final static int getHalloweenThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_halloween_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_halloween_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_halloween_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_halloween_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_halloween_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_halloween_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_halloween_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_halloween_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 17 table: level n from 1 to 8 gives fest_level_thumb_thanksgiving_n, and other levels
     * stay transparent.
     */
    private final static int getThanksgivingThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_thanksgiving_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_thanksgiving_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_thanksgiving_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_thanksgiving_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_thanksgiving_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_thanksgiving_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_thanksgiving_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_thanksgiving_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 18 table: level n from 1 to 8 gives fest_level_thumb_holiday_3_n, and other levels
     * stay transparent.
     */
    private final static int getHolidayThreeThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_holiday_3_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_holiday_3_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_holiday_3_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_holiday_3_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_holiday_3_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_holiday_3_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_holiday_3_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_holiday_3_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 19 table: level n from 1 to 8 gives fest_level_thumb_easter_n, and other levels stay
     * transparent.
     */
    private final static int getEasterThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_easter_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_easter_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_easter_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_easter_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_easter_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_easter_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_easter_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_easter_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 20 table: level n from 1 to 8 gives fest_level_thumb_holiday_4_n, and other levels
     * stay transparent.
     */
    private final static int getHolidayFourThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_holiday_4_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_holiday_4_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_holiday_4_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_holiday_4_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_holiday_4_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_holiday_4_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_holiday_4_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_holiday_4_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 21 table: level n from 1 to 8 gives fest_level_thumb_super_bowl_n, and other levels
     * stay transparent.
     */
    private final static int getSuperBowlThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_super_bowl_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_super_bowl_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_super_bowl_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_super_bowl_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_super_bowl_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_super_bowl_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_super_bowl_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_super_bowl_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 22 table: level n from 1 to 8 gives fest_level_thumb_july_fourth_n, and other levels
     * stay transparent.
     */
    private final static int getJulyFourthThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_july_fourth_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_july_fourth_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_july_fourth_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_july_fourth_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_july_fourth_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_july_fourth_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_july_fourth_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_july_fourth_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * World 23 table, the highest world getLevelThumb accepts: level n from 1 to 8 gives
     * fest_level_thumb_christmas_n, and other levels stay transparent.
     */
    private final static int getChristmasThumb(int levelNumber) {
    	int resourceId = android.R.color.transparent;
    	switch(levelNumber) {
    		case 1: resourceId = R.drawable.fest_level_thumb_christmas_1; break;
    		case 2: resourceId = R.drawable.fest_level_thumb_christmas_2; break;
    		case 3: resourceId = R.drawable.fest_level_thumb_christmas_3; break;
    		case 4: resourceId = R.drawable.fest_level_thumb_christmas_4; break;
    		case 5: resourceId = R.drawable.fest_level_thumb_christmas_5; break;
    		case 6: resourceId = R.drawable.fest_level_thumb_christmas_6; break;
    		case 7: resourceId = R.drawable.fest_level_thumb_christmas_7; break;
    		case 8: resourceId = R.drawable.fest_level_thumb_christmas_8; break;
    		default: {
    		}
    	}
    	return resourceId;
    }

    /**
     * Turns text of the form yyyy-MM-dd'T'HH:mm:ss.SSS'Z' into epoch milliseconds and reads the
     * text as GMT. Any exception raised while parsing returns -1, so callers test for -1 instead
     * of catching errors. Text without the three-digit fraction or the trailing Z does not match
     * the pattern's literals and also returns -1.
     */
    public static long parseIsoTimestamp(String isoTimestamp) {
        // -1 is the result for every failure path, because the catch block below leaves it
        // unchanged.
        long time = -1L;

        try {
            // A new formatter is built on each call, because SimpleDateFormat keeps mutable parse
            // state and would be unsafe to share between threads as a static field. Locale.US
            // keeps digit and field parsing independent of the device locale.
            SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            // The quoted Z in the pattern is only a literal character and does not set a zone.
            // Without this line the text would be read in the device's default time zone and
            // shifted by its offset.
            isoFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            // getTime gives milliseconds since the epoch, with the .SSS field included. A fraction
            // of .250 adds 250 ms to the whole-second value.
            time = isoFormat.parse(isoTimestamp).getTime();
        } catch (Exception e) {
            // unparsable or missing input leaves -1
        }

        // The result is the parsed epoch milliseconds, or -1 if parsing threw.
        return time;
    }

    /**
     * Formats a positive position as an English ordinal, such as 1st, 22nd, 13th or 101st. The
     * suffix comes from the last digit, and the teen cases are corrected afterwards. Zero and
     * negative positions return an empty string, so callers can show the result directly without
     * checking for a missing rank.
     */
    public static String getOrdinalSuffixed(int position) {
        // This guard keeps position % 10 from going negative for negative input, which would
        // otherwise cause an ArrayIndexOutOfBoundsException on the array lookup below.
        if (position <= 0) return "";

        // The last digit picks the suffix. 22 % 10 is 2, so it gets "nd", and 40 % 10 is 0, so it
        // gets "th".
        String suffix = ordinalSuffixes[position % 10];
        // Endings of 11, 12 and 13 take "th" whatever their last digit is. 112 % 100 is 12, so it
        // gives 112th, while 101 % 100 is 1, so 101 keeps "st". This case is the last in the
        // switch, so it needs no break.
        switch (position % 100) {
            case 11:
            case 12:
            case 13:
                suffix = "th";
        }

        // The leading empty string makes + build a string, which turns the int into its decimal
        // digits before the suffix is appended.
        return "" + position + suffix;
    }
}
