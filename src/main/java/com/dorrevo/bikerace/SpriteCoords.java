/*
 * Holds fixed sprite texture coordinates as android.graphics.RectF values in the 0..1 range, each
 * written as a pixel count divided by the texture size. FontCoords and the icon and banner fields
 * of BikeSprites are regions of 2048-square atlases, while BikeSprites.coordsByBike gives, per
 * BikeType, the top-left part of a bike texture holding the image. All values are built once in
 * static initializers; in debug builds BikeSprites throws on load unless every BikeType has an
 * entry. RectF fields are public and writable, so a write to any shared instance is seen by every
 * reader.
 */
package com.dorrevo.bikerace;

import android.graphics.RectF;

import com.dorrevo.bikerace.Bike.BikeType;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

final class SpriteCoords {
    
    /**
     * Arguments are RectF(left, top, right, bottom); for example middleBanner covers pixels x
     * 4..1839 and y 644..1284, about 0.00195..0.898 and 0.314..0.627, a 1835 by 640 region.
     */
    public final static class FontCoords {
        // rows are x0, y0, x1, y1, in steps of 1/2048
        
        // banners
        public static final RectF middleBanner = new RectF(4f/2048f, 644f/2048f, 1839f/2048f, 1284f/2048f);
        /**
         * bottomBanner shares middleBanner's columns and 640-row height; it ends at row 642 and
         * middleBanner starts at 644.
         */
        public static final RectF bottomBanner = new RectF(4f/2048f, 2f/2048f, 1839f/2048f, 642f/2048f);
        public static final RectF topLeftBanner = new RectF(3f/2048f, 1286f/2048f, 963f/2048f, 1926f/2048f);

        // small icons
        public static final RectF smallIconA = new RectF(1953f/2048f, 175f/2048f, 2047f/2048f, 235f/2048f);
        /**
         * With smallIconA above, these share columns 1953..2047 and are 60 rows tall, each
         * starting 62 rows below the previous: 175, 237, 299 and so on to 609.
         */
        public static final RectF smallIconB = new RectF(1953f/2048f, 237f/2048f, 2047f/2048f, 297f/2048f);
        public static final RectF smallIconC = new RectF(1953f/2048f, 299f/2048f, 2047f/2048f, 359f/2048f);
        public static final RectF smallIconD = new RectF(1953f/2048f, 361f/2048f, 2047f/2048f, 421f/2048f);
        public static final RectF smallIconE = new RectF(1953f/2048f, 423f/2048f, 2047f/2048f, 483f/2048f);
        public static final RectF smallIconF = new RectF(1953f/2048f, 485f/2048f, 2047f/2048f, 545f/2048f);
        public static final RectF smallIconG = new RectF(1953f/2048f, 547f/2048f, 2047f/2048f, 607f/2048f);
        /**
         * The tallIcon after this group has top 871 and bottom 671, so its RectF.height() is
         * -200/2048.
         */
        public static final RectF smallIconH = new RectF(1953f/2048f, 609f/2048f, 2047f/2048f, 669f/2048f);

        // y0 is below y1 here
        public static final RectF tallIcon = new RectF(2021f/2048f, 871f/2048f, 2045f/2048f, 671f/2048f);

        // icons
        public static final RectF icon1 = new RectF(1844f/2048f, 405f/2048f, 1948f/2048f, 518f/2048f);
        /**
         * With icon1 above, these nine share columns 1844..1948 and are 113 rows tall on a 115-row
         * pitch from row 175, but top to bottom the numbers run 2, 5, 1, 4, 3, 6, 9, 8, 7.
         */
        public static final RectF icon2 = new RectF(1844f/2048f, 175f/2048f, 1948f/2048f, 288f/2048f);
        public static final RectF icon3 = new RectF(1844f/2048f, 635f/2048f, 1948f/2048f, 748f/2048f);
        public static final RectF icon4 = new RectF(1844f/2048f, 520f/2048f, 1948f/2048f, 633f/2048f);
        public static final RectF icon5 = new RectF(1844f/2048f, 290f/2048f, 1948f/2048f, 403f/2048f);
        public static final RectF icon6 = new RectF(1844f/2048f, 750f/2048f, 1948f/2048f, 863f/2048f);
        public static final RectF icon7 = new RectF(1844f/2048f, 1095f/2048f, 1948f/2048f, 1208f/2048f);
        public static final RectF icon8 = new RectF(1844f/2048f, 980f/2048f, 1948f/2048f, 1093f/2048f);
        public static final RectF icon9 = new RectF(1844f/2048f, 865f/2048f, 1948f/2048f, 978f/2048f);

        // tiny icons
        public static final RectF tinyIconA = new RectF(1959f/2048f, 671f/2048f, 2019f/2048f, 731f/2048f);
        /**
         * tinyIconA and tinyIconB are 60-pixel squares at rows 671 and 733; tinyIconC is 58
         * square, one column in from each of their side edges, at rows 802..860.
         */
        public static final RectF tinyIconB = new RectF(1959f/2048f, 733f/2048f, 2019f/2048f, 793f/2048f);
        public static final RectF tinyIconC = new RectF(1960f/2048f, 802f/2048f, 2018f/2048f, 860f/2048f);

        // large icons
        public static final RectF largeIcon1 = new RectF(1844f/2048f, 2f/2048f, 2046f/2048f, 173f/2048f);
        /**
         * Unlike the groups above, these vary in size and position: largeIcon1 is 202 by 171
         * pixels at rows 2..173, largeIcon2 is 192 by 178.
         */
        public static final RectF largeIcon2 = new RectF(1854f/2048f, 1294f/2048f, 2046f/2048f, 1472f/2048f);
        public static final RectF largeIcon3 = new RectF(1816f/2048f, 1477f/2048f, 2046f/2048f, 1647f/2048f);
        public static final RectF largeIcon4 = new RectF(1844f/2048f, 1652f/2048f, 2046f/2048f, 1825f/2048f);
        public static final RectF largeIcon5 = new RectF(1844f/2048f, 1825f/2048f, 2046f/2048f, 1992f/2048f);
        public static final RectF largeIcon6 = new RectF(1634f/2048f, 1825f/2048f, 1836f/2048f, 1992f/2048f);
        public static final RectF largeIcon7 = new RectF(1206f/2048f, 1825f/2048f, 1426f/2048f, 2000f/2048f);
        public static final RectF largeIcon8 = new RectF(1427f/2048f, 1829f/2048f, 1631f/2048f, 2004f/2048f);
        public static final RectF largeIcon9 = new RectF(1427f/2048f, 1652f/2048f, 1629f/2048f, 1825f/2048f);
        /**
         * largeIcon10 to largeIcon12 are 194 by 172 tiles at rows 1299..1471 with left edges 1266,
         * 1462 and 1660; largeIcon12's right edge, column 1854, is largeIcon2's left edge.
         */
        public static final RectF largeIcon10 = new RectF(1266f/2048f, 1299f/2048f, 1460f/2048f, 1471f/2048f);
        public static final RectF largeIcon11 = new RectF(1462f/2048f, 1299f/2048f, 1656f/2048f, 1471f/2048f);
        public static final RectF largeIcon12 = new RectF(1660f/2048f, 1299f/2048f, 1854f/2048f, 1471f/2048f);
        public static final RectF largeIcon13 = new RectF(1038f/2048f, 1298f/2048f, 1258f/2048f, 1486f/2048f);
        public static final RectF largeIcon14 = new RectF(1141f/2048f, 1667f/2048f, 1416f/2048f, 1824f/2048f);
        public static final RectF largeIcon15 = new RectF(1631f/2048f, 1652f/2048f, 1833f/2048f, 1825f/2048f);
        public static final RectF largeIcon16 = new RectF(1424f/2048f, 1484f/2048f, 1623f/2048f, 1647f/2048f);
        public static final RectF largeIcon17 = new RectF(1623f/2048f, 1480f/2048f, 1815f/2048f, 1646f/2048f);
        /**
         * After this list, cornerTiny is a 13 by 106 pixel strip at columns 4..17, rows
         * 1933..2039.
         */
        public static final RectF largeIcon18 = new RectF(1148f/2048f, 1483f/2048f, 1419f/2048f, 1666f/2048f);

        // narrow strip
        public static final RectF cornerTiny = new RectF(4f/2048f, 1933f/2048f, 17f/2048f, 2039f/2048f);
    }
    
    /**
     * Mixes two scales: coordsByBike values are fractions of one bike's texture, in 256ths or
     * 128ths, while the fields after it are regions of a 2048-square atlas.
     */
    public static class BikeSprites {

        // whole texture
        public static final RectF fullRect = new RectF(0.0f, 0f, 1f, 1f);

        // slightly smaller than the whole texture
        private static final RectF insetRect = new RectF(0f, 0f, 254f/256f, 254f/256f);


        // texture coordinates of each bike image
        public static final Map<BikeType, RectF> coordsByBike;
        static {
            // Each put replaces any earlier value for the same key, so a repeated BikeType keeps
            // only its last rectangle.
            Map<BikeType, RectF> map = new HashMap<BikeType, RectF>();
            // Every entry starts at 0,0, so right and bottom are the used width and height:
            // REGULAR's 248/256 and 170/256 are 0.96875 and about 0.664.
            map.put(BikeType.REGULAR, new RectF(0f, 0f, 248f/256f, 170f/256f));
            map.put(BikeType.KIDS, new RectF(0f, 0f, 252f/256f, 180f/256f));
            // 85/128 equals 170/256, so SUPER's height matches REGULAR's despite the other
            // denominator.
            map.put(BikeType.SUPER, new RectF(0f, 0f, 223f/256f, 85f/128f));
            map.put(BikeType.GHOST, new RectF(0f, 0f, 248f/256f, 170f/256f));
            map.put(BikeType.COP, new RectF(0f, 0f, 238f/256f, 175f/256f));
            map.put(BikeType.NINJA, new RectF(0f, 0f, 248f/256f, 165f/256f));
            map.put(BikeType.RETRO, new RectF(0f, 0f, 248f/256f, 173f/256f));

            // BRONZE, SILVER and GOLD share height 84/128, which is 168/256, and differ only in
            // width: 223, 237 and 252 of 256.
            map.put(BikeType.BRONZE, new RectF(0f, 0f, 223f/256f, 84f/128f));
            map.put(BikeType.SILVER, new RectF(0f, 0f, 237f/256f, 84f/128f));
            map.put(BikeType.GOLD, new RectF(0f, 0f, 252f/256f, 84f/128f));

            map.put(BikeType.SPAM, new RectF(0f, 0f, 235f/256f, 91f/128f));
            map.put(BikeType.BEAT, new RectF(0f, 0f, 252f/256f, 157f/256f));
            map.put(BikeType.GIRL, new RectF(0f, 0f, 248f/256f, 171f/256f));
            map.put(BikeType.ACROBATIC, new RectF(0f, 0f, 252f/256f, 163f/256f));
            map.put(BikeType.ZOMBIE, new RectF(0f, 0f, 240f/256f, 170f/256f));
            map.put(BikeType.ULTRA, new RectF(0f, 0f, 250f/256f, 173f/256f));

            map.put(BikeType.ARMY, new RectF(0f, 0f, 243f/256f, 157f/256f));
            map.put(BikeType.HALLOWEEN, new RectF(0f, 0f, 209f/256f, 181f/256f));
            map.put(BikeType.THANKSGIVING, new RectF(0f, 0f, 212f/256f, 198f/256f));
            map.put(BikeType.SANTA, new RectF(0f, 0f, 177f/256f, 168f/256f));
            map.put(BikeType.EASTER, new RectF(0f, 0f, 229f/256f, 180f/256f));

            // These, RAINBOW, MOON and every festival type below share the one insetRect object,
            // 254/256 = 0.9921875 on each axis, so a change to it reaches all of them.
            map.put(BikeType.SUPER_BOWL, insetRect);
            map.put(BikeType.JULY_FOURTH, insetRect);
            // A right edge of 1f makes SANTA_HOG the only entry using the full texture width.
            map.put(BikeType.SANTA_HOG, new RectF(0f, 0f, 1f, 157f/256f));
            map.put(BikeType.VALENTINES, new RectF(0f, 0f, 214f/256f, 180f/256f));
            
            map.put(BikeType.DUEL_BLUE, new RectF(0f, 0f, 202f/256f, 180f/256f));
            map.put(BikeType.DUEL_RED, new RectF(0f, 0f, 202f/256f, 180f/256f));
            
            map.put(BikeType.RAINBOW, insetRect);
            map.put(BikeType.MOON, insetRect);

            // world cup bikes
            map.put(BikeType.WORLDCUP_AUSTRALIA, new RectF(0f, 0f, 208f/256f, 185f/256f));
            // With WORLDCUP_AUSTRALIA above, these range from 195 to 216 in width and 185 to 212
            // in height, in 256ths; NETHERLANDS' 212/256 is about 0.828.
            map.put(BikeType.WORLDCUP_BRAZIL, new RectF(0f, 0f, 205f/256f, 186f/256f));
            map.put(BikeType.WORLDCUP_USA, new RectF(0f, 0f, 214f/256f, 191f/256f));
            map.put(BikeType.WORLDCUP_FRANCE, new RectF(0f, 0f, 202f/256f, 185f/256f));
            map.put(BikeType.WORLDCUP_GERMANY, new RectF(0f, 0f, 216f/256f, 192f/256f));
            map.put(BikeType.WORLDCUP_JAPAN, new RectF(0f, 0f, 215f/256f, 193f/256f));
            map.put(BikeType.WORLDCUP_NETHERLANDS, new RectF(0f, 0f, 213f/256f, 212f/256f));
            map.put(BikeType.WORLDCUP_SPAIN, new RectF(0f, 0f, 203f/256f, 191f/256f));
            map.put(BikeType.WORLDCUP_ENGLAND, new RectF(0f, 0f, 202f/256f, 190f/256f));
            map.put(BikeType.WORLDCUP_ARGENTINA, new RectF(0f, 0f, 205f/256f, 194f/256f));
            map.put(BikeType.WORLDCUP_ITALY, new RectF(0f, 0f, 202f/256f, 198f/256f));
            map.put(BikeType.WORLDCUP_BELGIUM, new RectF(0f, 0f, 215f/256f, 192f/256f));
            map.put(BikeType.WORLDCUP_MEXICO, new RectF(0f, 0f, 195f/256f, 189f/256f));
            // NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER is still a BikeType value, so it needs an
            // entry for the debug check below to pass.
            map.put(BikeType.NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER, new RectF(0f, 0f, 202f/256f, 170f/256f));
            
            // festival bikes
            map.put(BikeType.FEST_ACROBATIC, insetRect);
            map.put(BikeType.FEST_ACROBATIC_HOG, insetRect);
            map.put(BikeType.FEST_ACROBATIC_TURBO, insetRect);
            
            map.put(BikeType.FEST_ALLWHEEL, insetRect);
            map.put(BikeType.FEST_ALLWHEEL_TURBO, insetRect);
            
            map.put(BikeType.FEST_COMMON1, insetRect);
            map.put(BikeType.FEST_COMMON2, insetRect);
            map.put(BikeType.FEST_COMMON3, insetRect);
            map.put(BikeType.FEST_COMMON4, insetRect);
            
            map.put(BikeType.FEST_EXTRACHANCE, insetRect);
            map.put(BikeType.FEST_GHOST, insetRect);
            map.put(BikeType.FEST_HOG, insetRect);
            
            map.put(BikeType.FEST_HOG_ALLWHEEL, insetRect);
            map.put(BikeType.FEST_HOG_ALLWHEEL_TURBO, insetRect);
            map.put(BikeType.FEST_HOG_ALLWHEEL_EXTRA_CHANCE, insetRect);
            map.put(BikeType.FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO, insetRect);
            map.put(BikeType.FEST_HOG_EXTRACHANCE, insetRect);
            
            map.put(BikeType.FEST_PRE_ACROBATIC, insetRect);
            map.put(BikeType.FEST_PRE_ALLWHEEL, insetRect);
            map.put(BikeType.FEST_PRE_EXTRACHANCE, insetRect);
            map.put(BikeType.FEST_PRE_GHOST, insetRect);
            map.put(BikeType.FEST_PRE_HOG, insetRect);
            map.put(BikeType.FEST_PRE_REVERSE, insetRect);
            map.put(BikeType.FEST_PRE_TURBO, insetRect);
            map.put(BikeType.FEST_PRE_UNBREAKABLE, insetRect);
            
            map.put(BikeType.FEST_REVERSE, insetRect);
            
            map.put(BikeType.FEST_REVERSE_ACROBATIC_GHOST, insetRect);
            map.put(BikeType.FEST_REVERSE_ACROBATIC_GHOST_TURBO, insetRect);
            map.put(BikeType.FEST_REVERSE_GHOST, insetRect);
            map.put(BikeType.FEST_REVERSE_GHOST_TURBO, insetRect);
            map.put(BikeType.FEST_REVERSE_UNBREAKABLE, insetRect);
            map.put(BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC, insetRect);
            map.put(BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG, insetRect);
            
            map.put(BikeType.FEST_TURBO, insetRect);
            
            map.put(BikeType.FEST_UNBREAKABLE, insetRect);
            map.put(BikeType.FEST_UNBREAKABLE_ACROBATIC, insetRect);
            map.put(BikeType.FEST_UNBREAKABLE_ACROBATIC_HOG, insetRect);
                      
            // for safety - do not allow adding bikes without changing this map for debug builds
            if (BuildFlags.isDebug()) {
                // values() lists every BikeType, so any type without a put above throws here; an
                // Error from a static initializer surfaces as ExceptionInInitializerError on first
                // use of BikeSprites and NoClassDefFoundError after that. Non-debug builds skip
                // the check, and coordsByBike.get then returns null for a missing type.
                for (BikeType t : BikeType.values()) {
                    if (!map.containsKey(t)) {
                        throw new Error("Missing coords " + t.toString());
                    }
                }
            }
            // The unmodifiable view rejects put and remove with UnsupportedOperationException, but
            // the RectF values inside stay writable.
            coordsByBike = Collections.unmodifiableMap(map);
        }
        
        // other icons, in steps of 1/2048
        
        // banners
        public final static RectF topLeftBanner = new RectF(1f/2048f, 1334f/2048f, 961f/2048f, 1974f/2048f);
        /**
         * These banners reuse FontCoords' names with other numbers: columns 1..1836, bottomBanner
         * rows 1..641, middleBanner 643..1283 and topLeftBanner above at 1334..1974, so which
         * class a caller names decides the region.
         */
        public final static RectF bottomBanner = new RectF(1f/2048f, 1f/2048f, 1836f/2048f, 641f/2048f);
        public final static RectF middleBanner = new RectF(1f/2048f, 643f/2048f, 1836f/2048f, 1283f/2048f);

        
        // narrow strip
        public final static RectF cornerTiny = new RectF(2034f/2048f, 1f/2048f, 2047f/2048f, 107f/2048f); 
        
        /**
         * iconTop1 is 119 by 154 pixels; iconTop2 to iconTop10 are 104 by 113 on a 115-row pitch
         * from row 157, ending at 1190.
         */
        public final static RectF iconTop1 = new RectF(1838f/2048f, 1f/2048f, 1957f/2048f, 155f/2048f);
        public final static RectF iconTop2 = new RectF(1838f/2048f, 157f/2048f, 1942f/2048f, 270f/2048f);
        public final static RectF iconTop3 = new RectF(1838f/2048f, 272f/2048f, 1942f/2048f, 385f/2048f);
        public final static RectF iconTop4 = new RectF(1838f/2048f, 387f/2048f, 1942f/2048f, 500f/2048f);
        public final static RectF iconTop5 = new RectF(1838f/2048f, 502f/2048f, 1942f/2048f, 615f/2048f);
        public final static RectF iconTop6 = new RectF(1838f/2048f, 617f/2048f, 1942f/2048f, 730f/2048f);
        public final static RectF iconTop7 = new RectF(1838f/2048f, 732f/2048f, 1942f/2048f, 845f/2048f);
        public final static RectF iconTop8 = new RectF(1838f/2048f, 847f/2048f, 1942f/2048f, 960f/2048f);
        public final static RectF iconTop9 = new RectF(1838f/2048f, 962f/2048f, 1942f/2048f, 1075f/2048f);
        public final static RectF iconTop10 = new RectF(1838f/2048f, 1077f/2048f, 1942f/2048f, 1190f/2048f);
        
        /**
         * These are 94 by 64 pixels on a 66-row pitch from row 161, unlike FontCoords' 60-row
         * icons on a 62-row pitch.
         */
        public final static RectF smallIconA = new RectF(1944f/2048f, 161f/2048f, 2038f/2048f, 225f/2048f);
        public final static RectF smallIconB = new RectF(1944f/2048f, 227f/2048f, 2038f/2048f, 291f/2048f);
        public final static RectF smallIconC = new RectF(1944f/2048f, 293f/2048f, 2038f/2048f, 357f/2048f);
        public final static RectF smallIconD = new RectF(1944f/2048f, 359f/2048f, 2038f/2048f, 423f/2048f);
        public final static RectF smallIconE = new RectF(1944f/2048f, 425f/2048f, 2038f/2048f, 489f/2048f);
        public final static RectF smallIconF = new RectF(1944f/2048f, 491f/2048f, 2038f/2048f, 555f/2048f);
        public final static RectF smallIconG = new RectF(1944f/2048f, 557f/2048f, 2038f/2048f, 621f/2048f);
        public final static RectF smallIconH = new RectF(1944f/2048f, 623f/2048f, 2038f/2048f, 687f/2048f);
        
        /**
         * The 73 by 78 wide icons sit on an 80-row pitch in column 1944, but top to bottom the
         * order is wideIconTop 689, wideIconLow 769, wideIconMid1 to wideIconMid4 from 849, then
         * wideIconLower 1169.
         */
        public final static RectF wideIconTop = new RectF(1944f/2048f, 689f/2048f, 2017f/2048f, 767f/2048f);
        public final static RectF wideIconMid1 = new RectF(1944f/2048f, 849f/2048f, 2017f/2048f, 927f/2048f);
        public final static RectF wideIconMid2 = new RectF(1944f/2048f, 929f/2048f, 2017f/2048f, 1007f/2048f);
        public final static RectF wideIconMid3 = new RectF(1944f/2048f, 1009f/2048f, 2017f/2048f, 1087f/2048f);
        public final static RectF wideIconMid4 = new RectF(1944f/2048f, 1089f/2048f, 2017f/2048f, 1167f/2048f);
        
        /**
         * The corner icons are also 73 by 78, at rows 1..79 and 81..159, two rows above
         * smallIconA.
         */
        public final static RectF cornerIconTopRight = new RectF(1959f/2048f, 1f/2048f, 2032f/2048f, 79f/2048f);
        public final static RectF cornerIconMidRight = new RectF(1959f/2048f, 81f/2048f, 2032f/2048f, 159f/2048f);
        
        public final static RectF wideIconLow = new RectF(1944f/2048f, 769f/2048f, 2017f/2048f, 847f/2048f);
        public final static RectF wideIconLower = new RectF(1944f/2048f, 1169f/2048f, 2017f/2048f, 1247f/2048f);
        
        /**
         * smallIconLow starts two rows below iconTop10; the tallIcon after it has top 889 and
         * bottom 689, so its height() is -200/2048, as in FontCoords.
         */
        public final static RectF smallIconLow = new RectF(1838f/2048f, 1192f/2048f, 1911f/2048f, 1270f/2048f);
        
        // y0 is below y1 here
        public final static RectF tallIcon = new RectF(2019f/2048f, 889f/2048f, 2043f/2048f, 689f/2048f);
        
        /**
         * tinyIconA and tinyIconB are 60-pixel squares side by side at rows 1249..1309, two
         * columns apart; tinyIconC starts two rows under smallIconLow's bottom edge at 1270.
         */
        public final static RectF tinyIconA = new RectF(1913f/2048f, 1249f/2048f, 1973f/2048f, 1309f/2048f);
        public final static RectF tinyIconB = new RectF(1975f/2048f, 1249f/2048f, 2035f/2048f, 1309f/2048f);
        public final static RectF tinyIconC = new RectF(1838f/2048f, 1272f/2048f, 1898f/2048f, 1332f/2048f);
    }

}
