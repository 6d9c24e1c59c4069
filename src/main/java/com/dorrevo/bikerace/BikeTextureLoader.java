/*
 * Builds and frees the OpenGL textures used to draw bikes. loadBikeTexture decodes one sprite
 * sheet into mainTexture and cuts it into part, wheel, spoke, detail and easter-egg sub-textures,
 * held in public fields. loadKinds adds one sub-texture per bike type to texturesByKind, plus a
 * hat texture for SANTA. Every bitmap goes through decodeBitmap, which sizes it from the display
 * and retries at a smaller size after running out of memory. releaseTextures and
 * refreshKindTextures delete what the two loaders made and null the fields, so each load can be
 * paired with its matching release.
 */
package com.dorrevo.bikerace;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.SpriteCoords.BikeSprites;
import com.dorrevo.bikerace.events.BikeEvents;
import com.dorrevo.engine.graphics.BitmapLoader;
import com.dorrevo.engine.graphics.Renderer;
import com.dorrevo.engine.graphics.Texture;
import com.xinggang.motofree.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class BikeTextureLoader {
    
    /**
     * Per-type textures filled by loadKinds; after refreshKindTextures the keys stay but map to
     * null.
     */
    public HashMap<BikeType, Texture> texturesByKind = new HashMap<BikeType, Texture>();
    
    public Texture mainTexture = null;
    public Texture backTexture = null;
    public Texture frontTexture = null;
    public Texture seatTexture = null;
    /**
     * These arrays stay null until loadBikeTexture runs and are set back to null when released.
     */
    public Texture[] spokeTextures = null;
    public Texture[] bodyPartTextures = null;
    public Texture[] detailTextures = null;
    public Texture rearWheelTexture = null;
    public Texture frontWheelTexture = null;
    public Texture santaHatTexture = null;
    public Texture wheelHubTexture = null;
    public Texture handleTexture = null;
    public Texture tailTexture = null;
    public Texture easterEggTexture = null;

    private Context context;
    private Renderer renderer;
    
    public BikeTextureLoader(Context context, Renderer renderer) {
	this.context = context;
	this.renderer = renderer;
    }

    /**
     * Decodes the sheet through decodeBitmap and uploads it, then cuts every part, wheel,
     * easter-egg and detail sub-texture from that one uploaded texture.
     */
    public void loadBikeTexture(int textureResourceId) {
    	// Load the bitmap
	Bitmap bitmap = decodeBitmap(context, textureResourceId);
    	
	// Copy to an OpenGL texture
	mainTexture = renderer.createTexture(bitmap);

	loadPartTextures(mainTexture);
	loadWheelTextures(mainTexture);
	loadEasterEggTexture(mainTexture);
	loadDetailTextures(mainTexture);
    }
    

    /**
     * Null entries in the varargs are skipped. A type without a kindResources entry makes the
     * lookup return null, and unboxing that into decodeBitmap's int parameter throws
     * NullPointerException.
     */
    public void loadKinds(BikeType... bikeTypes) {
	for (BikeType bikeType: bikeTypes) {
	    if (bikeType != null) {
		loadKindTexture(bikeType);
		loadSantaTexture(bikeType);
	    }
	}
    }

    /**
     * Deletes every sub-texture cut by loadBikeTexture and nulls its field; the null checks make a
     * repeated call, or a call before any load, do nothing.
     */
    public void releaseTextures() {
	recycleBodyTextures();
	recycleWheelTextures();
	recycleEasterEggTexture();
	recycleDetailTextures();
    }
    
    
    /**
     * Walks every BikeType, not only the loaded ones, since unloadKindTexture and
     * unloadSantaTexture do nothing for textures that are absent.
     */
    public void refreshKindTextures() {
        for (BikeType bikeType: BikeType.values()) {
            unloadKindTexture(bikeType);
            unloadSantaTexture(bikeType);
        }
    }

    /**
     * Only frees textures; loadBikeTexture and loadKinds must run again to create them anew.
     */
    public void reloadAll() {
	releaseTextures();
	refreshKindTextures();
    }
    
    // Rounds up to the next power of two.
    private static int nextPowerOfTwo(int x) {
        // Subtracting one first keeps exact powers unchanged: 600 becomes 599, the shifts copy its
        // top bit into every lower bit to give 1023, and adding one returns 1024; 512 goes 511,
        // 511, 512, and 0 gives 0.
        x = x - 1;
        x = x | (x >>  1);
        x = x | (x >>  2);
        x = x | (x >>  4);
        x = x | (x >>  8);
        x = x | (x >> 16);
        return x + 1;
    }
    
    
    private void loadPartTextures(Texture texture) {
	backTexture = renderer.createSubTexture(texture, BikeSprites.topLeftBanner);
	frontTexture = renderer.createSubTexture(texture, BikeSprites.middleBanner);
	seatTexture = renderer.createSubTexture(texture, BikeSprites.bottomBanner);
	handleTexture = renderer.createSubTexture(texture, BikeSprites.tallIcon);
	tailTexture = renderer.createSubTexture(texture, BikeSprites.cornerTiny);
	
	// Slots are filled in reverse, so smallIconA lands at index 7 and smallIconH at index 0.
	spokeTextures = new Texture[8];
	spokeTextures[7] = renderer.createSubTexture(texture, BikeSprites.smallIconA);
	spokeTextures[6] = renderer.createSubTexture(texture, BikeSprites.smallIconB);
	spokeTextures[5] = renderer.createSubTexture(texture, BikeSprites.smallIconC);
	spokeTextures[4] = renderer.createSubTexture(texture, BikeSprites.smallIconD);
	spokeTextures[3] = renderer.createSubTexture(texture, BikeSprites.smallIconE);
	spokeTextures[2] = renderer.createSubTexture(texture, BikeSprites.smallIconF);
	spokeTextures[1] = renderer.createSubTexture(texture, BikeSprites.smallIconG);
	spokeTextures[0] = renderer.createSubTexture(texture, BikeSprites.smallIconH);
	
	// Nine body parts take iconTop2 through iconTop10 in order; iconTop1 goes to the easter-egg
	// texture instead.
	bodyPartTextures = new Texture[9];
	bodyPartTextures[0] = renderer.createSubTexture(texture, BikeSprites.iconTop2);
	bodyPartTextures[1] = renderer.createSubTexture(texture, BikeSprites.iconTop3);
	bodyPartTextures[2] = renderer.createSubTexture(texture, BikeSprites.iconTop4);
	bodyPartTextures[3] = renderer.createSubTexture(texture, BikeSprites.iconTop5);
	bodyPartTextures[4] = renderer.createSubTexture(texture, BikeSprites.iconTop6);
	bodyPartTextures[5] = renderer.createSubTexture(texture, BikeSprites.iconTop7);
	bodyPartTextures[6] = renderer.createSubTexture(texture, BikeSprites.iconTop8);
	bodyPartTextures[7] = renderer.createSubTexture(texture, BikeSprites.iconTop9);
	bodyPartTextures[8] = renderer.createSubTexture(texture, BikeSprites.iconTop10);
    }


    private void recycleBodyTextures() {
	if (backTexture != null) {
	    renderer.deleteTexture(backTexture);
	    backTexture = null;
	}

	if (frontTexture != null) {
	    renderer.deleteTexture(frontTexture);
	    frontTexture = null;
	}
	
	if (seatTexture != null) {
	    renderer.deleteTexture(seatTexture);
	    seatTexture = null;
	}

	if (handleTexture != null) {
	    renderer.deleteTexture(handleTexture);
	    handleTexture = null;
	}

	if (tailTexture != null) {
	    renderer.deleteTexture(tailTexture);
	    tailTexture = null;
	}

	// Null slots are skipped, so a partly filled array is still freed.
	if (spokeTextures != null) {
	    for (int i = 0; i < spokeTextures.length; ++i) {
		if (spokeTextures[i] != null) {
		    renderer.deleteTexture(spokeTextures[i]);
		}
	    }
	    spokeTextures = null;
	}


	if (bodyPartTextures != null) {
	    for (int i = 0; i < bodyPartTextures.length; ++i) {
		if (bodyPartTextures[i] != null) {
		    renderer.deleteTexture(bodyPartTextures[i]);
		}
	    }
	    bodyPartTextures = null;
	}
    }

    
    private void loadDetailTextures(Texture texture) {
	// Each index maps to a fixed sprite region, from smallIconLow at 0 to wideIconLower at 9.
	detailTextures = new Texture[10];
	detailTextures[0] = renderer.createSubTexture(texture, BikeSprites.smallIconLow);
	detailTextures[1] = renderer.createSubTexture(texture, BikeSprites.wideIconTop);
	detailTextures[2] = renderer.createSubTexture(texture, BikeSprites.wideIconMid1);
	detailTextures[3] = renderer.createSubTexture(texture, BikeSprites.wideIconMid2);
	detailTextures[4] = renderer.createSubTexture(texture, BikeSprites.wideIconMid3);
	detailTextures[5] = renderer.createSubTexture(texture, BikeSprites.wideIconMid4);
	detailTextures[6] = renderer.createSubTexture(texture, BikeSprites.cornerIconTopRight);
	detailTextures[7] = renderer.createSubTexture(texture, BikeSprites.cornerIconMidRight);
	detailTextures[8] = renderer.createSubTexture(texture, BikeSprites.wideIconLow);
	detailTextures[9] = renderer.createSubTexture(texture, BikeSprites.wideIconLower);
    }
    
    
    private void recycleDetailTextures() {
	if (detailTextures != null) {
	    for (int i = 0; i < detailTextures.length; ++i) {
		if (detailTextures[i] != null) {
		    renderer.deleteTexture(detailTextures[i]);
		}
	    }
	    detailTextures = null;
	}
    }


    private void loadWheelTextures(Texture texture) {
	// Front wheel, hub and rear wheel come from tinyIconB, tinyIconC and tinyIconA respectively.
	frontWheelTexture = renderer.createSubTexture(texture, BikeSprites.tinyIconB);
	wheelHubTexture = renderer.createSubTexture(texture, BikeSprites.tinyIconC);
	rearWheelTexture = renderer.createSubTexture(texture, BikeSprites.tinyIconA);
    }


    private void recycleWheelTextures() {
	if (frontWheelTexture != null) {
	    renderer.deleteTexture(frontWheelTexture);
	    frontWheelTexture = null;
	}

	if (wheelHubTexture != null) {
	    renderer.deleteTexture(wheelHubTexture);
	    wheelHubTexture = null;
	}

	if (rearWheelTexture != null) {
	    renderer.deleteTexture(rearWheelTexture);
	    rearWheelTexture = null;
	}
    }
    
    
    
    /**
     * Sprite-sheet drawable for each bike type, built once when the class loads and then made
     * read-only.
     */
    private final static Map<BikeType, Integer> kindResources;

    
    static
    {
       Map<BikeType, Integer> aMap = new HashMap<BikeType, Integer>();

       aMap.put(BikeType.ACROBATIC, R.drawable.m07);
       aMap.put(BikeType.BEAT, R.drawable.m10);
       aMap.put(BikeType.BRONZE, R.drawable.m02);
       aMap.put(BikeType.COP, R.drawable.m14);
       aMap.put(BikeType.GHOST, R.drawable.m13);
       aMap.put(BikeType.GIRL, R.drawable.m12);
       aMap.put(BikeType.GOLD, R.drawable.m04);
       aMap.put(BikeType.KIDS, R.drawable.m05);
       aMap.put(BikeType.NINJA, R.drawable.m15);
       aMap.put(BikeType.REGULAR, R.drawable.m00);
       aMap.put(BikeType.RETRO, R.drawable.m11);
       aMap.put(BikeType.SILVER, R.drawable.m03);
       aMap.put(BikeType.SPAM, R.drawable.m01);
       aMap.put(BikeType.SUPER, R.drawable.m09);
       aMap.put(BikeType.ULTRA, R.drawable.m06);
       aMap.put(BikeType.ZOMBIE, R.drawable.m08);
       aMap.put(BikeType.ARMY, R.drawable.m18);
       aMap.put(BikeType.HALLOWEEN, R.drawable.m21);
       aMap.put(BikeType.THANKSGIVING, R.drawable.m22);
       aMap.put(BikeType.SANTA, R.drawable.m23);
       aMap.put(BikeType.EASTER, R.drawable.m24);
       aMap.put(BikeType.SUPER_BOWL, R.drawable.m75);
       aMap.put(BikeType.JULY_FOURTH, R.drawable.m76);
       aMap.put(BikeType.SANTA_HOG, R.drawable.m77);
       aMap.put(BikeType.VALENTINES, R.drawable.m78);
       aMap.put(BikeType.DUEL_BLUE, R.drawable.m79);
       aMap.put(BikeType.DUEL_RED, R.drawable.m80);
       aMap.put(BikeType.RAINBOW, R.drawable.m_rainbow);
       aMap.put(BikeType.MOON, R.drawable.m_moon);
       aMap.put(BikeType.WORLDCUP_AUSTRALIA, R.drawable.m26);
       aMap.put(BikeType.WORLDCUP_BRAZIL, R.drawable.m27);
       aMap.put(BikeType.WORLDCUP_USA, R.drawable.m28);
       aMap.put(BikeType.WORLDCUP_FRANCE, R.drawable.m29);
       aMap.put(BikeType.WORLDCUP_GERMANY, R.drawable.m25);
       aMap.put(BikeType.WORLDCUP_JAPAN, R.drawable.m32);
       aMap.put(BikeType.WORLDCUP_NETHERLANDS, R.drawable.m30);
       aMap.put(BikeType.WORLDCUP_SPAIN, R.drawable.m33);
       aMap.put(BikeType.WORLDCUP_ENGLAND, R.drawable.m31);
       aMap.put(BikeType.WORLDCUP_ARGENTINA, R.drawable.m37);
       aMap.put(BikeType.WORLDCUP_BELGIUM, R.drawable.m34);
       aMap.put(BikeType.WORLDCUP_ITALY, R.drawable.m36);
       aMap.put(BikeType.WORLDCUP_MEXICO, R.drawable.m35);
       // Several types may share one drawable; this one reuses the sheet mapped to REGULAR.
       aMap.put(BikeType.NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER, R.drawable.m00);
       aMap.put(BikeType.FEST_ACROBATIC, R.drawable.texture_2_a);
       aMap.put(BikeType.FEST_ACROBATIC_HOG, R.drawable.texture_3_a_h);
       aMap.put(BikeType.FEST_ACROBATIC_TURBO, R.drawable.texture_3_a_s);
       aMap.put(BikeType.FEST_ALLWHEEL, R.drawable.texture_2_t);
       aMap.put(BikeType.FEST_ALLWHEEL_TURBO, R.drawable.texture_3_t_s);
       aMap.put(BikeType.FEST_COMMON1, R.drawable.texture_1_i);
       aMap.put(BikeType.FEST_COMMON2, R.drawable.texture_2_i);
       aMap.put(BikeType.FEST_COMMON3, R.drawable.texture_3_i);
       aMap.put(BikeType.FEST_COMMON4, R.drawable.texture_4_i);
       aMap.put(BikeType.FEST_EXTRACHANCE, R.drawable.texture_2_e);
       aMap.put(BikeType.FEST_GHOST, R.drawable.texture_2_g);
       aMap.put(BikeType.FEST_HOG, R.drawable.texture_2_h);
       aMap.put(BikeType.FEST_HOG_ALLWHEEL, R.drawable.texture_3_h_t);
       aMap.put(BikeType.FEST_HOG_ALLWHEEL_TURBO, R.drawable.texture_4_h_t_s);
       aMap.put(BikeType.FEST_HOG_ALLWHEEL_EXTRA_CHANCE, R.drawable.texture_4_h_t_e);
       aMap.put(BikeType.FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO, R.drawable.texture_5_h_t_e_s);
       aMap.put(BikeType.FEST_HOG_EXTRACHANCE, R.drawable.texture_3_h_e);
       aMap.put(BikeType.FEST_PRE_ACROBATIC, R.drawable.texture_1_a);
       aMap.put(BikeType.FEST_PRE_ALLWHEEL, R.drawable.texture_1_t);
       aMap.put(BikeType.FEST_PRE_EXTRACHANCE, R.drawable.texture_1_e);
       aMap.put(BikeType.FEST_PRE_GHOST, R.drawable.texture_1_g);
       aMap.put(BikeType.FEST_PRE_HOG, R.drawable.texture_1_h);
       aMap.put(BikeType.FEST_PRE_REVERSE, R.drawable.texture_1_r);
       aMap.put(BikeType.FEST_PRE_TURBO, R.drawable.texture_1_s);
       aMap.put(BikeType.FEST_PRE_UNBREAKABLE, R.drawable.texture_1_c);
       aMap.put(BikeType.FEST_REVERSE, R.drawable.texture_2_r);
       aMap.put(BikeType.FEST_REVERSE_ACROBATIC_GHOST, R.drawable.texture_4_r_a_g);
       aMap.put(BikeType.FEST_REVERSE_ACROBATIC_GHOST_TURBO, R.drawable.texture_5_r_a_g_s);
       aMap.put(BikeType.FEST_REVERSE_GHOST, R.drawable.texture_3_r_g);
       aMap.put(BikeType.FEST_REVERSE_GHOST_TURBO, R.drawable.texture_4_r_g_s);
       aMap.put(BikeType.FEST_REVERSE_UNBREAKABLE, R.drawable.texture_3_r_c);
       aMap.put(BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC, R.drawable.texture_4_r_c_a);
       aMap.put(BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG, R.drawable.texture_5_r_c_a_h);
       aMap.put(BikeType.FEST_TURBO, R.drawable.texture_2_s);
       aMap.put(BikeType.FEST_UNBREAKABLE, R.drawable.texture_2_c);
       aMap.put(BikeType.FEST_UNBREAKABLE_ACROBATIC, R.drawable.texture_3_c_a);
       aMap.put(BikeType.FEST_UNBREAKABLE_ACROBATIC_HOG, R.drawable.texture_4_c_a_h);
       
       // In debug builds, a type without an entry fails class initialisation with an Error, so
       // each new BikeType needs a line above; release builds skip this check.
       if (BuildFlags.isDebug()) {
    	    for (BikeType bikeType: BikeType.values()) {
    		if (!aMap.containsKey(bikeType)) {
    		    throw new Error("Missing resource " + bikeType.toString());
    		}
    	    }
    	}
       
       kindResources = Collections.unmodifiableMap(aMap);
    }
    
    /**
     * Only SANTA has an extra drawable, and loadSantaTexture only looks this map up for SANTA.
     */
    private final static Map<BikeType, Integer> santaResources;
    
    static
    {
       Map<BikeType, Integer> aMap = new HashMap<BikeType, Integer>();

       aMap.put(BikeType.SANTA, R.drawable.santa_wheel);

       santaResources = Collections.unmodifiableMap(aMap);
    }
    
    private void loadKindTexture(BikeType bikeType) {
	if (bikeType != null) {
	    // The whole bitmap is uploaded, but only the sub-texture for this type's coordsByBike
	    // region is stored, replacing any earlier entry for the same type.
	    Bitmap bitmap = decodeBitmap(context, kindResources.get(bikeType));
	    Texture texture = renderer.createTexture(bitmap);
	    texturesByKind.put(bikeType, renderer.createSubTexture(texture, BikeSprites.coordsByBike.get(bikeType)));
	}
    }
    
    private void unloadKindTexture(BikeType bikeType) {
	if (bikeType != null) {
	    Texture kindTexture = texturesByKind.get(bikeType);
	    if (kindTexture != null) {
		renderer.deleteTexture(kindTexture);
	    }
	    // Stores null instead of removing the key, so after a refresh every BikeType is a key in
	    // the map.
	    texturesByKind.put(bikeType, null);	    
	}
    }

    private void loadSantaTexture(BikeType bikeType) {
	if (bikeType != null) {
	    // Only SANTA loads anything here; its hat uses the whole decoded image through fullRect.
	    switch (bikeType) {
    		case SANTA:
    		    Bitmap bitmap = decodeBitmap(context, santaResources.get(bikeType));
    		    Texture texture = renderer.createTexture(bitmap);
    		    santaHatTexture = renderer.createSubTexture(texture, BikeSprites.fullRect);
    		    break;
    		default:
		    break;
	    }
	}
    }
    
    private void unloadSantaTexture(BikeType bikeType) {
	// bikeType must not be null, because switching on a null enum throws NullPointerException;
	// refreshKindTextures only passes enum constants.
	switch (bikeType) {
    	case SANTA:
    	    if (santaHatTexture != null) {
    		renderer.deleteTexture(santaHatTexture);
    		santaHatTexture = null;
    	    }
    	    break;
    	default:
	    break;
	}
    }
    
    private void loadEasterEggTexture(Texture texture) {
	// The loop visits every event type, but only EASTER_EGG assigns a texture, so easterEggTexture
	// is set once per call, from iconTop1.
	for (BikeEvents.EventType eventType : BikeEvents.EventType.values()) {
	    switch (eventType) {
		case EASTER_EGG:
		    easterEggTexture = renderer.createSubTexture(texture, BikeSprites.iconTop1);
		    break;
		default:
		    break;
	    }
	}
    }

    private void recycleEasterEggTexture() {
        if (easterEggTexture != null) {
            renderer.deleteTexture(easterEggTexture);
            easterEggTexture = null;
        }
    }
    
    private static Bitmap decodeBitmap(Context context, int resourceId) {
	WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Width is the display width divided by middleBanner's width from FontCoords, and height
        // is the full display height; both are then rounded up to powers of two, so a 1080-pixel
        // height asks for 2048.
        int requiredWidth = (int) (display.getWidth() / (SpriteCoords.FontCoords.middleBanner.width()));
	int requiredHeight = display.getHeight();
	
	int adjustedRequiredWidth = nextPowerOfTwo(requiredWidth);
	int adjustedRequiredHeight = nextPowerOfTwo(requiredHeight);
        
        // On OutOfMemoryError, retry with halved dimensions
        Bitmap bitmap = null;
        int fails = 0;
        OutOfMemoryError e = null;
        // Each OutOfMemoryError halves both sizes and counts a failure; the loop stops on success,
        // after the fourth failure, or once either size drops below 32. Starting from 1024 by
        // 2048, the tries are 1024×2048, 512×1024, 256×512 and 128×256.
        do {
        	try {
        		bitmap = BitmapLoader.loadScaledResource(context.getResources(), resourceId, adjustedRequiredWidth, adjustedRequiredHeight);
        	} catch (OutOfMemoryError e1) {
        		fails++;
        		String TAG = "OutOfMemory";
        		// The logged size is the one that just failed, since halving happens after this
        		// line.
        		Log.d(TAG, "Could not decode bitmap. fails: " + fails + " w: " + adjustedRequiredWidth + "; h: " + adjustedRequiredHeight);
        		e1.printStackTrace();
        		adjustedRequiredWidth /= 2;
        		adjustedRequiredHeight /= 2;
    			e = e1;
        	}
        } while (bitmap == null && fails <= 3 && adjustedRequiredWidth >= 32 && adjustedRequiredHeight >= 32);
        // A null result is only logged: as an error carrying the last OutOfMemoryError when one
        // was caught, or as a debug message otherwise. The message shows the already-halved size,
        // and null is passed back to the caller.
        if (bitmap == null) {
            String TAG = BikeTextureLoader.class.getName();
            String msg =  "loadBitmap - size: w: " + adjustedRequiredWidth + ", h: " + adjustedRequiredHeight;
            if (e != null) {
            	AnalyticsTracker.getInstance().logErrorWithMessage(TAG, msg, e);
            } else {
            	AnalyticsTracker.getInstance().logDebug(TAG, msg);
            }
        }
        return bitmap;
    }
}
