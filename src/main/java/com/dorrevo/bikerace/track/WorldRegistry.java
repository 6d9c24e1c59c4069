/*
 * Maps integer world ids to their content: fixed id lists that group worlds, the level limit per
 * world, and switch tables that build a world's Level with its two texture resources, pick its
 * thumbnail drawable and look up its display name. Ids 1 to 26 are the built-in worlds and 999 is
 * the user world. Every method is static and keeps no state, so each call rebuilds or re-reads its
 * result.
 */
package com.dorrevo.bikerace.track;

import android.content.Context;

import com.dorrevo.bikerace.track.user.UserLevel;
import com.dorrevo.bikerace.track.user.UserLevelLoader;
import com.dorrevo.bikerace.track.user.UserLevelManager;
import com.xinggang.motofree.R;

public class WorldRegistry 
{		
    /**
     * Holds the same 26 ids as allLevelIds but in a different order: 1 to 12, then 24 and 25, 13
     * to 17, 26, and 18 to 23, so code walking this array meets worlds in that sequence rather
     * than by number.
     */
    public static final int [] classicLevelIds = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12,
            24, 25,
            13, 14, 15, 16, 17,
            26,
            18, 19, 20, 21, 22, 23};

    /**
     * Every built-in id from 1 to 26 in ascending order, without the user world 999.
     */
    public static final int [] allLevelIds = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
        14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26
    };
    
    /**
     * Subset of 16 ids: 1 to 14 plus 24 and 25.
     */
    public static final int [] easyLevelIds = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
        24, 25
    };
    
    /**
     * Subset of 8 ids: 7 to 12 plus 24 and 25; each of these worlds reuses the texture pair of one
     * of worlds 1 to 6 in createLevel.
     */
    public static final int [] bonusLevelIds = {
        7, 8, 9, 10, 11, 12,
        24, 25
    };
    
    /**
     * The first six ids, 1 to 6, whose texture pairs the bonus ids reuse.
     */
    public static final int [] starterLevelIds = {
        1, 2, 3, 4, 5, 6
    };
                 
    /**
     * Ten ids, 15 to 23 plus 26; together with 13 and 14 these are the worlds that createLevel
     * gives texture resources outside the numbered set used by worlds 1 to 6.
     */
    public static final int[] seasonalLevelIds = {
        15, 16, 17, 18, 19, 20, 21, 22, 23,
        26
    };
    
    /**
     * Four ids, 13, 14, 18 and 20, each also present in easyLevelIds or seasonalLevelIds.
     */
    public static final int[] specialLevelIds = {
        13, 14, 18, 20
    };
    
    
    /**
     * Same contents and order as allLevelIds, but a separate array, so a change to one does not
     * change the other.
     */
    public static final int [] standardLevelIds = {
            1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
            14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26
    };
    
    /**
     * All 26 built-in ids plus 999; isUserWorld searches exactly this array.
     */
    public static final int [] userLevelIds = {
        1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
        14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
        999
    };    

    /**
     * Only world 999 asks UserLevelManager, so its limit follows how many user levels exist; every
     * other id, valid or not, such as 3 or 0, gets a fixed limit of 8.
     */
    public static int getUserLevelLimit(int world)
    {
        if (world == 999)
        {
            return UserLevelManager.getInstance().getLevelCount();
        }
        else
        {
            return 8;
        }
    }
    
    public static boolean isUserWorld(int world)
    {
        // Linear search over userLevelIds: true for 1 to 26 and 999, false for anything else such
        // as 0 or 27; the break stops at the first match.
        boolean isUserWorld = false;
        for (int worldId : userLevelIds)
        {
            if (world == worldId)
            {
                isUserWorld = true;
                break;
            }
        }
        return isUserWorld;
    }    
    
    /**
     * Returns null for any id without a case, for example 0, -1 or 27. The last two constructor
     * arguments become the Level's textureRes and secondTextureRes, which pickTexture hands back.
     */
    public static Level createLevel(int worldId, Context context)
    {
        Level level = null;
        // Worlds 7 to 12 reuse the texture pairs of worlds 1 to 6 in order, 24 and 25 reuse those
        // of worlds 1 and 2, and 999 uses world 1's pair; each call constructs a fresh Level.
        switch(worldId)
        {
        
            case 999:
                // The user world is built as a UserLevel from whatever UserLevelLoader reads
                // through the context; this is the only case that uses the Context parameter.
                level = new UserLevel(UserLevelLoader.load(context), R.drawable.bikerace_textura1, R.drawable.bikerace_textura1b);
                break;
                
            case 1:
                // Each built-in case passes its own id as the Level's world id, matching the case
                // label.
                level = new Level(1, World1Levels.getLevels(), R.drawable.bikerace_textura1, R.drawable.bikerace_textura1b);
                break;
            case 5:
                level = new Level(5, World5Levels.getLevels(), R.drawable.bikerace_textura5, R.drawable.bikerace_textura5b);
                break;
            case 2:
                level = new Level(2, World2Levels.getLevels(), R.drawable.bikerace_textura2, R.drawable.bikerace_textura2b);
                break;
            case 3:
                level = new Level(3, World3Levels.getLevels(), R.drawable.bikerace_textura3, R.drawable.bikerace_textura3b);
                break;
            case 4:
                level = new Level(4, World4Levels.getLevels(), R.drawable.bikerace_textura4, R.drawable.bikerace_textura4b);
                break;
            case 6:
                level = new Level(6, World6Levels.getLevels(), R.drawable.bikerace_textura6, R.drawable.bikerace_textura6b);
                break;
            case 7:
                level = new Level(7, World7Levels.getLevels(), R.drawable.bikerace_textura1, R.drawable.bikerace_textura1b);
                break;
            case 8:
                level = new Level(8, World8Levels.getLevels(), R.drawable.bikerace_textura2, R.drawable.bikerace_textura2b);
                break;
            case 9:
                level = new Level(9, World9Levels.getLevels(), R.drawable.bikerace_textura3, R.drawable.bikerace_textura3b);
                break;
            case 10:
                level = new Level(10, World10Levels.getLevels(), R.drawable.bikerace_textura4, R.drawable.bikerace_textura4b);
                break;
            case 11:
                level = new Level(11, World11Levels.getLevels(), R.drawable.bikerace_textura5, R.drawable.bikerace_textura5b);
                break;
            case 12:
                level = new Level(12, World12Levels.getLevels(), R.drawable.bikerace_textura6, R.drawable.bikerace_textura6b);
                break;
            case 13:
                level = new Level(13, World13Levels.getLevels(), R.drawable.bikerace_textura_christmas, R.drawable.bikerace_textura_holiday1b);
                break;
            case 14:
                level = new Level(14, World14Levels.getLevels(), R.drawable.bikerace_textura_christmas, R.drawable.bikerace_textura_holiday1b);
                break;
            case 15:
                level = new Level(15, World15Levels.getLevels(), R.drawable.bikerace_textura_christmas, R.drawable.bikerace_textura_holiday1b);
                break;
            case 16:
                level = new Level(16, World16Levels.getLevels(), R.drawable.bikerace_textura_easter, R.drawable.bikerace_textura_hallowenb);
                break;
            case 17:
                level = new Level(17, World17Levels.getLevels(), R.drawable.bikerace_textura_easter , R.drawable.bikerace_textura_thanksgivingb);
                break;
            case 18:
                level = new Level(18, World18Levels.getLevels(), R.drawable.bikerace_textura_easter , R.drawable.bikerace_textura_holiday1b);
                break;
            case 19:
                level = new Level(19, World19Levels.getLevels(), R.drawable.bikerace_textura_holiday1, R.drawable.bikerace_textura_easterb);
                break;
            case 20:
                level = new Level(20 , World20Levels.getLevels(), R.drawable.bikerace_textura_holiday1, R.drawable.bikerace_textura_holiday1b);
                break;        
            case 21:
                level = new Level(21 , World21Levels.getLevels(), R.drawable.bikerace_textura_holiday1, R.drawable.bikerace_textura_superbowl_b);
                break;                        
            case 22:
                level = new Level(22 , World22Levels.getLevels(), R.drawable.bikerace_textura_4thjuly , R.drawable.bikerace_textura_4thjulyb);
                break;  
            case 23:
                level = new Level(23 , World23Levels.getLevels(), R.drawable.bikerace_textura_4thjuly , R.drawable.bikerace_textura_christmasb);
                break;
            case 24:
                level = new Level( 24, World24Levels.getLevels(), R.drawable.bikerace_textura1, R.drawable.bikerace_textura1b);
                break;
            case 25:
                level = new Level( 25, World25Levels.getLevels(), R.drawable.bikerace_textura2, R.drawable.bikerace_textura2b);
                break;
            case 26:
                level = new Level( 26, World26Levels.getLevels(), R.drawable.bikerace_textura_4thjuly , R.drawable.bikerace_textura_thanksgivingb);
                break;
        }
        
        return level;
    }

    public static int getWorldThumbnail(Context context, int world)
    {
        // World 1's thumbnail is the default, so any id without a case, such as 1, 7, 13 to 24, 26
        // or 999, returns it.
        int resource = R.drawable.wld_world1_thumbnail;
        
        // Worlds share thumbnails in pairs that follow createLevel's texture reuse: 2 and 8, 3 and
        // 9, 4 and 10, 5 and 11, 6 and 12, and 25 takes world 2's.
        switch(world)
        {
            case 2:
                resource = R.drawable.wld_world2_thumbnail;
                break;
            case 8:
                resource = R.drawable.wld_world2_thumbnail;
                break;
            case 3:
                resource = R.drawable.wld_world3_thumbnail;
                break;
            case 9:
                resource = R.drawable.wld_world3_thumbnail;
                break;
            case 4:
                resource = R.drawable.wld_world4_thumbnail;
                break;
            case 10:
                resource = R.drawable.wld_world4_thumbnail;
                break;
            case 5:
                resource = R.drawable.wld_world5_thumbnail;
                break;
            case 11:
                resource = R.drawable.wld_world5_thumbnail;
                break;
            case 6:
                resource = R.drawable.wld_world6_thumbnail;
                break;
            case 12:
                resource = R.drawable.wld_world6_thumbnail;
                break;
            case 25:
                resource = R.drawable.wld_world2_thumbnail;
                break;
        }
        return resource;
    }
    
    public static String getWorldName(Context context, int world)
    {
        // Ids without a case, such as 0 or 27, keep the unlocalized text "Undefined".
        String name = "Undefined";
        switch(world)
        {
        // -1 is the only case answered with a fixed English string instead of a string resource,
        // so it never touches the context.
        case -1:
            name = "Special Pack";
            break;
        case 999:
            // Every other named case reads a localized string resource through context.getString,
            // so the context must be non-null for these ids.
            name = context.getString(R.string.Shop_Item_WorldUser_Name);
            break;
        case 1:
            name = context.getString(R.string.Shop_Item_World1_Name);
            break;
        case 2:
            name = context.getString(R.string.Shop_Item_World2_Name);
            break;
        case 3:
            name = context.getString(R.string.Shop_Item_World3_Name);
            break;
        case 4:
            name = context.getString(R.string.Shop_Item_World4_Name);
            break;
        case 5:
            name = context.getString(R.string.Shop_Item_World5_Name);
            break;
        case 6:
            name = context.getString(R.string.Shop_Item_World6_Name);
            break;
        case 7:
            name = context.getString(R.string.Shop_Item_World7_Name);
            break;
        case 8:
            name = context.getString(R.string.Shop_Item_World8_Name);
            break;
        case 9:
            name = context.getString(R.string.Shop_Item_World9_Name);
            break;
        case 10:
            name = context.getString(R.string.Shop_Item_World10_Name);
            break;
        case 11:
            name = context.getString(R.string.Shop_Item_World11_Name);
            break;
        case 12:
            name = context.getString(R.string.Shop_Item_World12_Name);
            break;
        case 13:
            name = context.getString(R.string.Shop_Item_World13_Name);
            break;
        case 14:
            name = context.getString(R.string.Shop_Item_World14_Name);
            break;
        case 15:
            name = context.getString(R.string.Shop_Item_World15_Name);
            break;
        case 16:
            name = context.getString(R.string.Shop_Item_World16_Name);
            break;
        case 17:
            name = context.getString(R.string.Shop_Item_World17_Name);
            break;
        case 18:
            name = context.getString(R.string.Shop_Item_World18_Name);
            break;
        case 19:
            name = context.getString(R.string.Shop_Item_World19_Name);
            break;
        case 20:
            name = context.getString(R.string.Shop_Item_World20_Name);
            break;
        case 21:
            name = context.getString(R.string.Shop_Item_World21_Name);
            break;
        case 22:
            name = context.getString(R.string.Shop_Item_World22_Name);
            break;
        case 23:
            name = context.getString(R.string.Shop_Item_World23_Name);
            break;
        case 24:
            name = context.getString(R.string.Shop_Item_World24_Name);
            break;
        case 25:
            name = context.getString(R.string.Shop_Item_World25_Name);
            break;
        case 26:
            name = context.getString(R.string.Shop_Item_World26_Name);
            break;
            
        }
        
        return name;
        
    }
}
