/*
 * Stores and reads each player's initial multiplayer ghost run in a DynamoDB table whose name
 * comes from PropertyLoader, keyed by player id. saveGhost filters out null players or recordings,
 * worlds other than the normal world and bike types outside the allowed categories. It then writes
 * level, bike, time and encoded frames from an AsyncTask, without waiting and without reporting
 * back. loadGhost reads the same item on the calling thread and rebuilds an InitialGhostData
 * through the parse helpers, which undo the string formats buildAttributeUpdates writes. Both
 * directions share the attribute names leveldesc, bike, time and frames, so renaming one side
 * breaks the other.
 */
package com.dorrevo.bikerace.multiplayer;

import android.os.AsyncTask;
import android.util.Log;

import com.amazon.aws.tvmclient.PropertyLoader;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.imagecache.LevelIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GhostRepository {
	private final com.amazonaws.services.dynamodb.AmazonDynamoDBClient dynamoClient;
	private final String tableName = PropertyLoader.getInstance().getMultiplayerInitialRaceTableName();
	
	/**
	 * Categories whose bikes may be saved as ghosts; the list is wrapped unmodifiable so it cannot
	 * change after class load.
	 */
	private static final List<Bike.BikeCategory> allowedBikeCategories;
	static {
		List<Bike.BikeCategory> l = new ArrayList<Bike.BikeCategory>();
		l.add(Bike.BikeCategory.NORMAL);
		l.add(Bike.BikeCategory.ACROBATIC);
		l.add(Bike.BikeCategory.GHOST);
		l.add(Bike.BikeCategory.HOG);
		allowedBikeCategories = Collections.unmodifiableList(l);
	}
	
	/**
	 * Only world 1 passes isAllowedWorld, so saveGhost always builds its level key in the
	 * world_level format.
	 */
	private static final int NORMAL_WORLD = 1;

	GhostRepository(com.amazonaws.services.dynamodb.AmazonDynamoDBClient dynamoClient) {
		this.dynamoClient = dynamoClient;
	}
	
    /**
     * Each rejection is only logged and the caller gets no result either way; an accepted write
     * finishes later on a background thread.
     */
    public void saveGhost(final String playerId, final int world, final int level, final BikeType bikeType, final float time, final SampleRecording ghost) {
        if (playerId == null) { 
            Log.d("MultiInitialGhost", "Player is null"); 
        } else if (ghost == null) {
            Log.d("MultiInitialGhost", "Ghost is null");
        } else if (!isAllowedWorld(world)) {
            Log.d("MultiInitialGhost", "World " + world + " is not allowed");
        } else if (!isAllowedBikeType(bikeType)) {
            Log.d("MultiInitialGhost", "Bike type " + bikeType + " is not allowed");
        } else {        
            new AsyncTask<Void, Void, Void>() {                                
                protected Void doInBackground(Void... params) {
                    try {
                        // The player id is the only key, so each player has one stored ghost and
                        // every save overwrites the attributes of the previous one.
                        Key key = new Key(new AttributeValue().withS(playerId));
                        Map<String, AttributeValueUpdate> attributeMap = buildAttributeUpdates(buildLevelKey(world, level), bikeType, time, ghost);
                        UpdateItemRequest request = new UpdateItemRequest(tableName, key, attributeMap);
                        dynamoClient.updateItem(request);
                        Log.d("MultiInitialGhost", "Sent ghost of player " + playerId + " at level " + buildLevelKey(world, level));
                    } catch (Exception e) {                     
                        AnalyticsTracker.getInstance().logException(e);
                    }                       
                    return null;
                }        
            }.execute();
        }
    }

    /**
     * Returns null when the item is missing, when it has no frames attribute, or on any exception,
     * which is logged only in debug builds. A missing time, world or level comes back as -1, and a
     * missing or bad bike comes back as REGULAR.
     */
    public InitialGhostData loadGhost(String playerId) {
        try {
            Key key = buildKey(playerId);
            GetItemRequest request = new GetItemRequest().withTableName(tableName).withKey(key);
            GetItemResult getItemResult = dynamoClient.getItem(request);
            Map<String, AttributeValue> item = getItemResult.getItem();                   
            
            if (item != null) {                
                List<PlayerEntry> frames = parseFrames(item);
                float time = parseTime(item);
                BikeType bt = parseBikeType(item);
                int world = parseWorld(item);
                int level = parseLevel(item);
                
                if (frames != null) {           
                    return new InitialGhostData(playerId, time, bt, world, level, frames);                
                }
            }
            return null;
        } catch (Exception e) {                    
            if (BuildFlags.isDebug()) {
                AnalyticsTracker.getInstance().logException(e);
            }
            return null;
        }     
    }
    
    private static Key buildKey(String playerId) {
        AttributeValue pid = new AttributeValue().withS(playerId);
        return new Key(pid);
    }
    
    private static List<PlayerEntry> parseFrames(Map<String, AttributeValue> item) {
        AttributeValue frames = item.get("frames");
        if (frames != null) { 
            return com.dorrevo.bikerace.codec.FrameCodec.decode(frames.getS());
        } else {
            return null;
        }
    }
    
    /**
     * Time is stored as a float string, and -1 marks its absence. A saved time of 0 also reads
     * back as -1, because buildAttributeUpdates skips that attribute.
     */
    private static float parseTime(Map<String, AttributeValue> item) {
        AttributeValue time = item.get("time");
        if (time != null) {
            return Float.parseFloat(time.getS());
        } else {
            return -1.0f;
        }
    }
    
    /**
     * leveldesc is split on underscores, so "1_5" gives world 1 and level 5; a non-numeric first
     * part leaves -1.
     */
    private static int parseWorld(Map<String, AttributeValue> item) {
        AttributeValue leveldesc = item.get("leveldesc");
        int world = -1;        
        if (leveldesc != null) {
            String leveldescStr = leveldesc.getS();
            try {
                world = Integer.parseInt(leveldescStr.split("_")[0]);
            } catch (NumberFormatException nfe) {
            }
        }
        return world;
    }
    
    /**
     * Reads the second underscore-separated part. A value with no underscore throws
     * ArrayIndexOutOfBoundsException here, which is not caught locally and makes loadGhost return
     * null.
     */
    private static int parseLevel(Map<String, AttributeValue> item) {
        AttributeValue leveldesc = item.get("leveldesc");
        int level = -1;
        if (leveldesc != null) {
            String leveldescStr = leveldesc.getS();
            try {
                level = Integer.parseInt(leveldescStr.split("_")[1]);
            } catch (NumberFormatException nfe) {
            }
        }    
        return level;
    }

    /**
     * The bike is written as its ordinal string and read back through BikeType.fromIndex; any
     * parse or lookup failure is logged and falls back to REGULAR.
     */
    private static BikeType parseBikeType(Map<String, AttributeValue> item) {
        AttributeValue bikeTypeAttr = item.get("bike");
        if (bikeTypeAttr != null) {
            try {
                return BikeType.fromIndex(Integer.parseInt(bikeTypeAttr.getS()));
            } catch (Exception e) {
             // received invalid bike type, so fall back to regular
                AnalyticsTracker.getInstance().logException(e);
            }
        }
        return BikeType.REGULAR;
    }
    
    /**
     * Adds an attribute only for non-null inputs and a non-zero time, so the map holds zero to
     * four entries. Times use Float.toString, so 12.5f becomes "12.5", which parseTime reads back
     * with Float.parseFloat.
     */
    private static Map<String, AttributeValueUpdate> buildAttributeUpdates(String levelString, BikeType bikeType, float time, SampleRecording ghost) {
        Map<String, AttributeValueUpdate> map = new HashMap<String, AttributeValueUpdate>();
        
        if (levelString != null) {
            AttributeValue levelAttr = new AttributeValue().withS(levelString);
            AttributeValueUpdate att = new AttributeValueUpdate().withValue(levelAttr);
            map.put("leveldesc", att);
        }
        
        if (bikeType != null) {
            AttributeValue bikeTypeAttr = new AttributeValue().withS(Integer.toString(bikeType.ordinal()));
            AttributeValueUpdate bikeTypeAttrUp = new AttributeValueUpdate().withValue(bikeTypeAttr);
            map.put("bike", bikeTypeAttrUp);
        }
               
        if (time != 0) {
            AttributeValue timeAttr = new AttributeValue().withS(Float.toString(time));
            AttributeValueUpdate timeAttrUp = new AttributeValueUpdate().withValue(timeAttr);
            map.put("time", timeAttrUp);            
        }
        
        if (ghost != null) {
            AttributeValue ghostAttr = new AttributeValue().withS(com.dorrevo.bikerace.codec.FrameCodec.encode(ghost.getSamples()));
            AttributeValueUpdate ghostAttrUp = new AttributeValueUpdate().withValue(ghostAttr);        
            map.put("frames", ghostAttrUp);        
        }        
        
        return map;
    }
    
    /**
     * World 999 takes its key from LevelIds with a zero-based index, so level 3 uses index 2. Any
     * other world gives "world_level", so (1, 5) gives "1_5".
     */
    private static String buildLevelKey(int worldIndex, int levelIndex) {
        String levelKey;
        if (worldIndex == 999) {                                 
            levelKey = LevelIds.getInstance().getLevelId(levelIndex-1);
        } else {
            levelKey = String.format("%d_%d", worldIndex, levelIndex);
        }                
        return levelKey;
    }
    
    
    /**
     * Bike.categoryByType supplies the category. A type it does not map gives null, which the list
     * never contains, so that bike is rejected.
     */
    private static boolean isAllowedBikeType(BikeType bikeType) {
        return allowedBikeCategories.contains(Bike.categoryByType.get(bikeType));
    }
    
    private static boolean isAllowedWorld(int world) {
        return world == NORMAL_WORLD;
    }
}
