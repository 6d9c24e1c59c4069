/*
 * Keeps saved progress in two DataNode trees on one instance. root is serialised to a plain file
 * and holds base bikes, settings, stats and per-level scores. cupRoot is serialised through
 * CryptoHelper ciphers when both exist and the seed copies agree; it holds the other bikes, coins,
 * gems, item scores and the player's name and id. Every node and value name comes through
 * lookupKeyName from keyMap, which the static block decodes from byte arrays keyed by random ids.
 * init must run before getInstance and loads both files. Accessors that meet a null tree log the
 * error, reload and rebuild defaults, and writes change memory before a new thread saves.
 */
package com.dorrevo.bikerace;

import android.content.Context;
import android.util.SparseArray;

import com.eldatec.libs.billing.utils.CryptoHelper;
import com.dorrevo.bikerace.abtest.ABTestManager;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.bikeunlock.BikeUnlockManager;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.localization.LanguageCatalog;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.user.ScoreEntry;
import com.dorrevo.bikerace.user.UserRepository;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.bikerace.worldcup.CupItemKey;
import com.dorrevo.engine.data.DataNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

public class GameProgress {

    private static GameProgress instance;
    /**
     * Must stay declared above the key ids. Static fields initialise in text order, and each id
     * below calls generateUniqueKey, which reads used and rnd, so moving these two lower would
     * leave them null during those calls.
     */
    private static HashSet<Integer> used = new HashSet<>();
    /**
     * Only generateUniqueKey draws from this generator, including the draw that fills keySeed
     * below; nothing seeds it.
     */
    private static Random rnd = new Random();
    // Ids of the encoded key names; they differ on every run
    private static final int saveFileName = generateUniqueKey();
    /**
     * Each id is only a lookup key into keyMap. Saved trees hold the decoded names, never these
     * numbers, so a save file stays readable when the ids change on the next run.
     */
    private static final int encryptedSaveFileName = generateUniqueKey();
    private static final int tmpSaveFileName = generateUniqueKey();
    private static final int tmpEncryptedSaveFileName = generateUniqueKey();
    private static final int rootNodeName = generateUniqueKey();
    private static final int bikesNodeName = generateUniqueKey();
    private static final int bikesLockedFlagKey = generateUniqueKey();
    private static final int availableFlagKey = generateUniqueKey();
    private static final int ownedFlagKey = generateUniqueKey();
    private static final int bikeKidsKey = generateUniqueKey();
    private static final int bikeSuperKey = generateUniqueKey();
    private static final int bikeGhostKey = generateUniqueKey();
    private static final int bikeGirlKey = generateUniqueKey();
    private static final int bikeRetroKey = generateUniqueKey();
    private static final int bikeAcrobaticKey = generateUniqueKey();
    private static final int bikeBronzeKey = generateUniqueKey();
    private static final int bikeNinjaKey = generateUniqueKey();
    private static final int bikeSpamKey = generateUniqueKey();
    private static final int bikeCopKey = generateUniqueKey();
    private static final int bikeSilverKey = generateUniqueKey();
    private static final int bikeBeatKey = generateUniqueKey();
    private static final int bikeGoldKey = generateUniqueKey();
    private static final int bikeUltraKey = generateUniqueKey();
    private static final int bikeZombieKey = generateUniqueKey();
    private static final int bikeArmyKey = generateUniqueKey();
    private static final int bikeHalloweenKey = generateUniqueKey();
    private static final int bikeThanksgivingKey = generateUniqueKey();
    private static final int bikeSantaKey = generateUniqueKey();
    private static final int bikeEasterKey = generateUniqueKey();
    private static final int bikeSuperBowlKey = generateUniqueKey();
    private static final int bikeJulyFourthKey = generateUniqueKey();
    private static final int bikeSantaHogKey = generateUniqueKey();
    private static final int bikeValentinesKey = generateUniqueKey();
    private static final int bikeIndexHolderKey = generateUniqueKey();
    private static final int bikeWorldCupUsaKey = generateUniqueKey();
    private static final int bikeRainbowKey = generateUniqueKey();
    private static final int bikeMoonKey = generateUniqueKey();
    private static final int bikeWorldCupEnglandKey = generateUniqueKey();
    private static final int bikeWorldCupNetherlandsKey = generateUniqueKey();
    private static final int bikeWorldCupAustraliaKey = generateUniqueKey();
    private static final int bikeWorldCupFranceKey = generateUniqueKey();
    private static final int bikeWorldCupGermanyKey = generateUniqueKey();
    private static final int bikeWorldCupBrazilKey = generateUniqueKey();
    private static final int bikeWorldCupSpainKey = generateUniqueKey();
    private static final int bikeWorldCupJapanKey = generateUniqueKey();
    private static final int bikeWorldCupArgentinaKey = generateUniqueKey();
    private static final int bikeWorldCupItalyKey = generateUniqueKey();
    private static final int bikeWorldCupBelgiumKey = generateUniqueKey();
    private static final int bikeWorldCupMexicoKey = generateUniqueKey();
    private static final int currentBikeKey = generateUniqueKey();
    /**
     * Prefix names are joined with a number, as in lookupKeyName(bikeInLevelPrefix) + 2 or
     * lookupKeyName(levelNodePrefix) + 999, to name one child per bike index or level id.
     */
    private static final int bikeInLevelPrefix = generateUniqueKey();
    /**
     * Name of the flag in each per-id child of a level group; isLevelAvailable reads it and
     * clearBikeFlag sets it false.
     */
    private static final int boolFlagKey = generateUniqueKey();
    /**
     * Name of a child's best score; getBikeBestScore reads it and updateBikeScore only ever raises
     * it.
     */
    private static final int bestScoreKey = generateUniqueKey();
    private static final int levelNodePrefix = generateUniqueKey();
    /**
     * Level group values: levelLockedKey holds the lock flag that isLevelUnlocked reads, and
     * levelStarsKey the star total that getStarsForLevel returns.
     */
    private static final int levelLockedKey = generateUniqueKey();
    private static final int levelStarsKey = generateUniqueKey();
    private static final int settingsNodeName = generateUniqueKey();
    private static final int tutorialShownKey = generateUniqueKey();
    private static final int tutorialEnabledKey = generateUniqueKey();
    private static final int vibrationKey = generateUniqueKey();
    private static final int autoPauseKey = generateUniqueKey();
    private static final int languageKey = generateUniqueKey();
    private static final int hintKey = generateUniqueKey();
    private static final int musicKey = generateUniqueKey();
    private static final int statsNodeName = generateUniqueKey();
    private static final int playedCountKey = generateUniqueKey();
    private static final int winStreakKey = generateUniqueKey();
    private static final int bestRankKey = generateUniqueKey();
    private static final int bestStreakKey = generateUniqueKey();
    private static final int specialCounterKey = generateUniqueKey();
    private static final int regularCounterKey = generateUniqueKey();
    private static final int bestTimeKey = generateUniqueKey();
    private static final int introSeenKey = generateUniqueKey();
    private static final int helpSeenKey = generateUniqueKey();
    private static final int ratedKey = generateUniqueKey();
    private static final int lastBikeKey = generateUniqueKey();
    private static final int adFlagKey = generateUniqueKey();
    private static final int coinsCollectedKey = generateUniqueKey();
    private static final int deathsKey = generateUniqueKey();
    /**
     * Cup tree child that holds coins, the three gem totals and every item score under the names
     * in cupItemKeyNames.
     */
    private static final int worldCupNodeName = generateUniqueKey();
    private static final int coinsKey = generateUniqueKey();
    private static final int bonusGemsKey = generateUniqueKey();
    private static final int spentGemsKey = generateUniqueKey();
    private static final int purchasedGemsKey = generateUniqueKey();
    /**
     * This prefix and the slot and event ids below only serve as parts of the item names joined in
     * the static block.
     */
    private static final int worldCupKeyPrefix = generateUniqueKey();
    private static final int worldCupBackKey = generateUniqueKey();
    private static final int worldCupFrontKey = generateUniqueKey();
    private static final int worldCupHelmetKey = generateUniqueKey();
    private static final int worldCupSuitKey = generateUniqueKey();
    private static final int worldCupAustraliaKey = generateUniqueKey();
    private static final int worldCupBrazilKey = generateUniqueKey();
    private static final int worldCupUsaKey = generateUniqueKey();
    private static final int worldCupFranceKey = generateUniqueKey();
    private static final int worldCupGermanyKey = generateUniqueKey();
    private static final int worldCupJapanKey = generateUniqueKey();
    private static final int worldCupNetherlandsKey = generateUniqueKey();
    private static final int worldCupSpainKey = generateUniqueKey();
    private static final int worldCupEnglandKey = generateUniqueKey();
    private static final int worldCupArgentinaKey = generateUniqueKey();
    private static final int worldCupBelgiumKey = generateUniqueKey();
    private static final int worldCupItalyKey = generateUniqueKey();
    private static final int worldCupMexicoKey = generateUniqueKey();
    private static final int unusedKey = generateUniqueKey();
    /**
     * Cup tree child that holds the player name and player id strings.
     */
    private static final int playerNodeName = generateUniqueKey();
    private static final int playerIdKey = generateUniqueKey();
    private static final int playerNameKey = generateUniqueKey();
    // Two copies that must stay equal; tamper checks shift them apart
    private static int keySeed = generateUniqueKey();
    /**
     * Starts equal to keySeed. shiftKeySeeds shifts keySeed by one bit and this copy by two, so a
     * seed of 5 becomes 10 against 20 and isKeyMismatch turns true, while a seed of 0 stays equal
     * to its copy.
     */
    private static int keySeedCopy = keySeed;
    /**
     * Shared scratch list: unscramble fills it and decodeString then trims and packs it, so the
     * two calls must run back to back with no other decode in between, as each caller here does.
     */
    private static ArrayList<Integer> decodeBuffer = new ArrayList<>();
    /**
     * Swap pairs recorded by unscramble and then replayed in reverse; cleared at the start of each
     * unscramble.
     */
    private static ArrayList<int[]> swappingIndices = new ArrayList<>();
    /**
     * Maps each random id to its decoded name. Filled once in the static block and only read
     * afterwards through lookupKeyName; SparseArray.get gives null for an id that was never put
     * in.
     */
    private static final SparseArray<String> keyMap;
    /**
     * These four flags are set by the static block and then serve as constant booleans:
     * isBikeMapReady and isWorldCupReady return true, isPrimaryReady and isSecondaryReady return
     * false. That is why a call such as saveAsync(isWorldCupReady()) picks the cup file.
     */
    private static boolean keyMapInitialized;
    private static boolean bikeMapReady;
    private static boolean worldCupReady;
    private static boolean secondaryReady;
    /**
     * Read-only map from every world-cup event type and item slot pair to the value name under
     * which getCupScore and setWorldCupScore keep that item's score in the world-cup node.
     */
    private static final Map<CupItemKey, String> cupItemKeyNames;
    /**
     * Would let getInstance return null before init instead of throwing; the static block leaves
     * it false.
     */
    private static boolean allowUninitialized;
    // The key names are blank (their data is not in the source): every name is "", so the values of a node share one slot
    private static boolean keysBlank;
    /**
     * Notified from a new thread by setCurrentBike; that thread reads this field when it runs, not
     * when the bike was set.
     */
    private ProgressListener listener;
    /**
     * Main tree, replaced as a whole by loadData or createRoot. Being volatile, a new reference is
     * seen by the save threads; changes inside the tree rely on the synchronized methods.
     */
    private volatile DataNode root = null;
    /**
     * Cup tree, read from the encrypted file or built by createCupRoot; several fallback paths
     * assign it directly.
     */
    private volatile DataNode cupRoot = null;
    private Context appContext = null;
    /**
     * Handed out by getLevelEditor; it edits root directly through the outer instance.
     */
    private LevelEditor levelEditor = new GameProgress.LevelEditor();
    /**
     * Default for the auto-pause flag, used by createSettingsNode and isAutoPause. As a private
     * field only this class could change it, and no line here assigns it again, so it stays true.
     */
    private boolean defaultAvailable = true;

    static {
        // Builds keyMap before anything else calls lookupKeyName. Each id is paired with its byte
        // array, every array is decoded through unscramble then decodeString, and the results go
        // into a SparseArray. Iteration follows HashMap order, which does not matter because
        // unscramble clears the shared buffer at the start of each decode.
        Map<Integer, byte[]> encoded = new HashMap<>();
        encoded.put(Integer.valueOf(saveFileName), new byte[]{});
        encoded.put(Integer.valueOf(encryptedSaveFileName), new byte[]{});
        encoded.put(Integer.valueOf(tmpSaveFileName), new byte[]{});
        encoded.put(Integer.valueOf(tmpEncryptedSaveFileName), new byte[]{});
        encoded.put(Integer.valueOf(rootNodeName), new byte[]{});
        encoded.put(Integer.valueOf(bikesNodeName), new byte[]{});
        encoded.put(Integer.valueOf(bikesLockedFlagKey), new byte[]{});
        encoded.put(Integer.valueOf(availableFlagKey), new byte[]{});
        encoded.put(Integer.valueOf(ownedFlagKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeKidsKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeSuperKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeGhostKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeGirlKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeRetroKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeAcrobaticKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeBronzeKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeNinjaKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeSpamKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeSilverKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeBeatKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeGoldKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeCopKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeUltraKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeZombieKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeArmyKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeHalloweenKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeSantaKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeThanksgivingKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeEasterKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeSuperBowlKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeJulyFourthKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeSantaHogKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeIndexHolderKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeValentinesKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupUsaKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupEnglandKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupNetherlandsKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupAustraliaKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupFranceKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupGermanyKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupBrazilKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupSpainKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupJapanKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupArgentinaKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupItalyKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupBelgiumKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeWorldCupMexicoKey), new byte[]{});
        encoded.put(Integer.valueOf(bikeInLevelPrefix), new byte[]{});
        encoded.put(Integer.valueOf(boolFlagKey), new byte[]{});
        encoded.put(Integer.valueOf(bestScoreKey), new byte[]{});
        encoded.put(Integer.valueOf(levelNodePrefix), new byte[]{});
        encoded.put(Integer.valueOf(levelLockedKey), new byte[]{});
        encoded.put(Integer.valueOf(levelStarsKey), new byte[]{});
        encoded.put(Integer.valueOf(settingsNodeName), new byte[]{});
        encoded.put(Integer.valueOf(tutorialShownKey), new byte[]{});
        encoded.put(Integer.valueOf(musicKey), new byte[]{});
        encoded.put(Integer.valueOf(tutorialEnabledKey), new byte[]{});
        encoded.put(Integer.valueOf(vibrationKey), new byte[]{});
        encoded.put(Integer.valueOf(autoPauseKey), new byte[]{});
        encoded.put(Integer.valueOf(languageKey), new byte[]{});
        encoded.put(Integer.valueOf(hintKey), new byte[]{});
        encoded.put(Integer.valueOf(statsNodeName), new byte[]{});
        encoded.put(Integer.valueOf(playedCountKey), new byte[]{});
        encoded.put(Integer.valueOf(winStreakKey), new byte[]{});
        encoded.put(Integer.valueOf(bestRankKey), new byte[]{});
        encoded.put(Integer.valueOf(bestStreakKey), new byte[]{});
        encoded.put(Integer.valueOf(specialCounterKey), new byte[]{});
        encoded.put(Integer.valueOf(regularCounterKey), new byte[]{});
        encoded.put(Integer.valueOf(bestTimeKey), new byte[]{});
        encoded.put(Integer.valueOf(introSeenKey), new byte[]{});
        encoded.put(Integer.valueOf(helpSeenKey), new byte[]{});
        encoded.put(Integer.valueOf(ratedKey), new byte[]{});
        encoded.put(Integer.valueOf(lastBikeKey), new byte[]{});
        encoded.put(Integer.valueOf(adFlagKey), new byte[]{});
        encoded.put(Integer.valueOf(deathsKey), new byte[]{});
        encoded.put(Integer.valueOf(coinsCollectedKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupNodeName), new byte[]{});
        encoded.put(Integer.valueOf(coinsKey), new byte[]{});
        encoded.put(Integer.valueOf(bonusGemsKey), new byte[]{});
        encoded.put(Integer.valueOf(spentGemsKey), new byte[]{});
        encoded.put(Integer.valueOf(purchasedGemsKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupKeyPrefix), new byte[]{});
        encoded.put(Integer.valueOf(worldCupBackKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupHelmetKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupFrontKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupSuitKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupAustraliaKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupBrazilKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupUsaKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupFranceKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupGermanyKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupJapanKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupNetherlandsKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupSpainKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupEnglandKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupArgentinaKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupBelgiumKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupItalyKey), new byte[]{});
        encoded.put(Integer.valueOf(worldCupMexicoKey), new byte[]{});
        encoded.put(Integer.valueOf(playerNodeName), new byte[]{});
        encoded.put(Integer.valueOf(playerNameKey), new byte[]{});
        encoded.put(Integer.valueOf(playerIdKey), new byte[]{});
        encoded.put(Integer.valueOf(unusedKey), new byte[]{});
        SparseArray<String> sa = new SparseArray<>();
        for (Map.Entry<Integer, byte[]> entry : encoded.entrySet()) {
            sa.put(entry.getKey().intValue(), decodeString(unscramble(entry.getValue())));
        }

        keyMap = sa;
        // The OR makes keysBlank true if even one decoded name is empty, so a single blank entry
        // switches every keysBlank branch in the class.
        for (int i = 0; i < sa.size(); i++) keysBlank |= sa.valueAt(i).isEmpty();
        keyMapInitialized = false;
        // Slot names, looked up once here, are the suffixes joined into each world-cup item name
        // below.
        Map<CupItemKey.ItemSlot, String> slotNames = new HashMap<>();
        slotNames.put(CupItemKey.ItemSlot.BACK, lookupKeyName(worldCupBackKey));
        slotNames.put(CupItemKey.ItemSlot.HELMET, lookupKeyName(worldCupHelmetKey));
        slotNames.put(CupItemKey.ItemSlot.FRONT, lookupKeyName(worldCupFrontKey));
        slotNames.put(CupItemKey.ItemSlot.SUIT, lookupKeyName(worldCupSuitKey));
        // Set before any createBikeNodeFor or createSettingsNode call can read it, so every
        // default node built later sees true.
        bikeMapReady = true;
        CupItemKey.ItemSlot[] allSlots = new CupItemKey.ItemSlot[]{CupItemKey.ItemSlot.BACK, CupItemKey.ItemSlot.HELMET, CupItemKey.ItemSlot.FRONT, CupItemKey.ItemSlot.SUIT};
        assert slotNames.size() == allSlots.length;

        // Event part of each item name, one entry per world-cup bike type. eventsMap.get returns
        // null for a type absent here, and string concatenation would then insert the text null
        // into the name.
        Map<Bike.BikeType, String> eventsMap = new HashMap<>();
        eventsMap.put(Bike.BikeType.WORLDCUP_AUSTRALIA, lookupKeyName(worldCupAustraliaKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_BRAZIL, lookupKeyName(worldCupBrazilKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_USA, lookupKeyName(worldCupUsaKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_FRANCE, lookupKeyName(worldCupFranceKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_GERMANY, lookupKeyName(worldCupGermanyKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_JAPAN, lookupKeyName(worldCupJapanKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_NETHERLANDS, lookupKeyName(worldCupNetherlandsKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_SPAIN, lookupKeyName(worldCupSpainKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_ENGLAND, lookupKeyName(worldCupEnglandKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_ARGENTINA, lookupKeyName(worldCupArgentinaKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_BELGIUM, lookupKeyName(worldCupBelgiumKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_ITALY, lookupKeyName(worldCupItalyKey));
        eventsMap.put(Bike.BikeType.WORLDCUP_MEXICO, lookupKeyName(worldCupMexicoKey));
        worldCupReady = true;
        // Java assertions only run when enabled, so in a normal run a size mismatch is not
        // reported and the loop below relies on the two maps matching.
        assert eventsMap.size() == Bike.eventTypes.size();
        secondaryReady = false;
        Map<CupItemKey, String> map = new HashMap<>();
        for (Bike.BikeType type : Bike.eventTypes) {
            for (CupItemKey.ItemSlot slot : allSlots) {
                CupItemKey key = new CupItemKey(type, slot);
                // The name is prefix, then event, then slot: with prefix p, event e and slot s the
                // key for that pair is pes. Each event type gets four entries, one per slot.
                String keyName = lookupKeyName(worldCupKeyPrefix) + eventsMap.get(type) + slotNames.get(slot);
                map.put(key, keyName);
            }
        }

        cupItemKeyNames = Collections.unmodifiableMap(map);
        // Runs after the maps are built; with an empty expected sequence it returns at once and
        // leaves the seeds equal.
        verifyLevelSequence();
        allowUninitialized = false;
    }

    /**
     * Stores the application context rather than the passed one, so the kept context lives as long
     * as the process; all file access goes through it.
     */
    private GameProgress(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Creates the singleton once under the class lock and loads both save files before any other
     * thread can obtain it; later calls do nothing, even when given another context.
     */
    public static void init(Context context) {
        synchronized (GameProgress.class) {
            if (instance == null) {
                instance = new GameProgress(context);
                instance.reloadAll();
            }
        }
    }

    /**
     * Throws until init has run, because allowUninitialized is false; with it true this would hand
     * back null instead.
     */
    public static GameProgress getInstance() {
        synchronized (GameProgress.class) {
            if (instance == null && !allowUninitialized) {
                throw new IllegalStateException("Call init() first!");
            } else {
                return instance;
            }
        }
    }

    /**
     * Turns the shared decodeBuffer into bytes, keeping the low eight bits of each entry, so an
     * entry of 300 would become 44; entries from unscramble lie in 0 to 255, so none is cut.
     */
    private static byte[] packBytes(byte[] b) {
        byte[] ret = new byte[decodeBuffer.size()];
        for (int i = 0; i < decodeBuffer.size(); i++) {
            int num = decodeBuffer.get(i);
            ret[i] = (byte) (num);
        }
        return ret;
    }

    /**
     * True once keySeed and keySeedCopy differ in any bit; isBikeAvailable checks it before
     * reading a stored flag.
     */
    private static boolean isKeyMismatch() {
        return Math.abs(keySeed ^ keySeedCopy) > 0;
    }

    /**
     * Same test as isKeyMismatch, used by writeData to decide whether the cup tree may take the
     * encrypted branch.
     */
    private static boolean isKeyMismatchCheck() {
        return Math.abs(keySeed ^ keySeedCopy) > 0;
    }

    /**
     * Different shift widths make the two copies diverge for any nonzero seed, as 3 becomes 6
     * against 12. Repeated calls keep them apart until bits run out: after 32 calls both are zero
     * and equal again.
     */
    private static void shiftKeySeeds() {
        keySeed <<= 1;
        keySeedCopy <<= 2;
    }

    /**
     * Returns keyMapInitialized, which the static block sets false, so default owned flags and the
     * intro flag start false.
     */
    private static boolean isPrimaryReady() {
        return keyMapInitialized;
    }

    /**
     * False after static setup; supplies the default for the help, rated and ad flags in
     * createStatsNode.
     */
    private static boolean isSecondaryReady() {
        return secondaryReady;
    }

    /**
     * No caching: every use rebuilds its name string, so prefix names are concatenated again on
     * each access.
     */
    private static String lookupKeyName(int key) {
        return keyMap.get(key);
    }

    /**
     * Builds a fresh node instead of reading saved data, so it only tests the static flags and how
     * DataNode stores them. With available true and owned false the condition is false and the
     * seeds stay equal; any other pair, such as both names reading back one shared value, shifts
     * them. reloadAll runs this after every reload.
     */
    private static void verifyBikeFlags() {
        DataNode node = createBikeNodeFor(bikeArmyKey);
        boolean available = node.getBoolean(lookupKeyName(availableFlagKey));
        if (!(!node.getBoolean(lookupKeyName(ownedFlagKey)) & available)) {
            shiftKeySeeds();
        }
    }

    /**
     * Shifts the seeds when the numbers in expected rise by one constant step, for example 1, 3, 5
     * giving gaps 2 and 2; uneven gaps, or fewer than two entries, leave them alone.
     */
    private static void verifyLevelSequence() {
        int[] expected = {};
        ArrayList<Integer> diffs = new ArrayList<>();
        for (int i = 0; i < expected.length - 1; i++) {
            int diff = expected[i + 1] - expected[i];
            diffs.add(diff);
        }

        if (diffs.isEmpty()) return; // blank sequence: nothing to compare
        Integer max = Collections.max(diffs);
        Integer min = Collections.min(diffs);
        if (max == min) {
            shiftKeySeeds();
        }
    }

    /**
     * -1 cannot be an enum ordinal, so a fresh stats node holds no valid bike index for the
     * last-bike value.
     */
    private static int invalidId() {
        return -1;
    }

    /**
     * Swaps two positions of decodeBuffer in place; both indexes must be below its size.
     */
    private static void swapEntries(int idx1, int idx2) {
        int tmp = decodeBuffer.get(idx1);
        decodeBuffer.set(idx1, decodeBuffer.get(idx2));
        decodeBuffer.set(idx2, tmp);
    }

    private static boolean isWorldCupReady() {
        return worldCupReady;
    }

    private static boolean isBikeMapReady() {
        return bikeMapReady;
    }

    // Fills the decode buffer with the de-shuffled characters of an encoded name
    protected static byte[] unscramble(byte[] data) {
        // Buffer entry i-1 is byte i XOR byte 0, each first lifted by 128 into 0 to 255: bytes 3
        // and 5 at positions 0 and 1 give 131 XOR 133 = 6. Index i / data.length is 0 inside the
        // loop. The in-place rewrite of data[i] comes after it was read and never touches data[0],
        // so it alters the returned array but not the buffer.
        decodeBuffer.clear();
        for (int i = 1; i < data.length; i++) {
            decodeBuffer.add(Integer.valueOf(data[i] + 128 ^ data[i / data.length] + 128));
            data[i] = (byte) (data[i] << data[i - 1] & 3);
        }

        if (decodeBuffer.size() < 2) return data; // blank key data: nothing to unscramble
        // The first two entries are taken out of the output and their product drives the swap
        // targets; arrays of fewer than three bytes stopped at the check above.
        int first = decodeBuffer.get(0).intValue();
        int second = decodeBuffer.get(1).intValue();
        decodeBuffer.remove(0);
        decodeBuffer.remove(0);
        swappingIndices.clear();

        // Pairs are (a, (first*second + a) mod n) for a from 0 to n-2; with n = 4 and a product of
        // 6 they are (0,2), (1,3), (2,0). Entries are at most 255, so the product stays far below
        // int overflow.
        for (int indexA = 0; indexA < decodeBuffer.size() - 1; indexA++) {
            int indexB = (first * second + indexA) % decodeBuffer.size();
            swappingIndices.add(new int[]{indexA, indexB});
        }

        // Replaying last to first makes this the inverse of applying the same swaps first to last;
        // for the example above it swaps 2 and 0, then 1 and 3, then 0 and 2.
        for (int indexA = swappingIndices.size() - 1; indexA > -1; indexA--) {
            swapEntries(swappingIndices.get(indexA)[0], swappingIndices.get(indexA)[1]);
        }

        return data;
    }

    protected static String decodeString(byte[] data) {
        // Removing at i while i grows skips one entry each time, so only entries at odd positions
        // survive: [a, b, c, d] loses a, then c, leaving [b, d].
        for (int i = 0; i < decodeBuffer.size(); i++) {
            decodeBuffer.remove(i);
        }

        // new String uses the platform default charset, which on Android is UTF-8.
        return new String(packBytes(data));
    }

    /**
     * Runs the same unscramble-then-decode pair as the static block on its own inline array; the
     * instance lock keeps two of these getters from interleaving on the shared buffer.
     */
    public synchronized String getConfigString1() {
        return decodeString(unscramble(new byte[]{}));
    }

    public synchronized String getConfigString2() {
        return decodeString(unscramble(new byte[]{}));
    }

    public synchronized String getConfigString3() {
        return decodeString(unscramble(new byte[]{}));
    }

    public synchronized String getConfigString4() {
        return decodeString(unscramble(new byte[]{}));
    }

    public synchronized String getConfigString5() {
        return decodeString(unscramble(new byte[]{}));
    }

    public synchronized String getConfigString6() {
        return decodeString(unscramble(new byte[]{}));
    }

    public synchronized String getConfigString7() {
        return decodeString(unscramble(new byte[]{}));
    }

    /**
     * Both default helpers return 0, the starting value of every counter and score in the default
     * nodes.
     */
    private static int getDefaultInt() {
        return 0;
    }

    private static int getDefaultCount() {
        return 0;
    }

    /**
     * Default bike child named by its key id: available takes isBikeMapReady and owned takes
     * isPrimaryReady, so after static setup a new bike is available but not owned, and
     * findUnlockedBike passes over it until owned is set.
     */
    private static DataNode createBikeNodeFor(int key) {
        DataNode node = new DataNode(lookupKeyName(key));
        node.putBoolean(lookupKeyName(availableFlagKey), isBikeMapReady());
        node.putBoolean(lookupKeyName(ownedFlagKey), isPrimaryReady());
        return node;
    }

    /**
     * Per-id child of a level group holding a flag and a best score of 0. The flag is false for
     * the first id or when BuildFlags.isStartLocked is true, otherwise true, so id 2 in a build
     * that is not start-locked starts with true.
     */
    private static DataNode createWorldNode(String name, boolean isFirst) {
        DataNode result = new DataNode(name);
        boolean locked = !isFirst;
        boolean init = !BuildFlags.isStartLocked() ? locked : false;
        result.putBoolean(lookupKeyName(boolFlagKey), init);
        result.putInteger(lookupKeyName(bestScoreKey), getDefaultInt());
        return result;
    }

    /**
     * Defaults: tutorial shown, tutorial enabled, vibration and music all true through the
     * readiness helpers, language stored as the ENGLISH ordinal, and auto-pause as passed in.
     */
    private static DataNode createSettingsNode(boolean autoPause) {
        DataNode node = new DataNode(lookupKeyName(settingsNodeName));
        node.putBoolean(lookupKeyName(tutorialShownKey), isBikeMapReady());
        node.putBoolean(lookupKeyName(tutorialEnabledKey), isWorldCupReady());
        node.putBoolean(lookupKeyName(vibrationKey), isWorldCupReady());
        node.putBoolean(lookupKeyName(autoPauseKey), autoPause);
        node.putInteger(lookupKeyName(languageKey), LanguageCatalog.Language.ENGLISH.ordinal());
        node.putBoolean(lookupKeyName(musicKey), isWorldCupReady());
        return node;
    }

    /**
     * Holds the thirteen base bikes that findBikeEntry places in root, plus the bikes-locked flag
     * set true, which isTrialActive reads and resetBikeFlags clears.
     */
    private static DataNode createBikesNode() {
        DataNode node = new DataNode(lookupKeyName(bikesNodeName));
        node.addChild(createBikeNodeFor(bikeKidsKey));
        node.addChild(createBikeNodeFor(bikeSuperKey));
        node.addChild(createBikeNodeFor(bikeGhostKey));
        node.addChild(createBikeNodeFor(bikeGirlKey));
        node.addChild(createBikeNodeFor(bikeRetroKey));
        node.addChild(createBikeNodeFor(bikeAcrobaticKey));
        node.addChild(createBikeNodeFor(bikeBronzeKey));
        node.addChild(createBikeNodeFor(bikeNinjaKey));
        node.addChild(createBikeNodeFor(bikeCopKey));
        node.addChild(createBikeNodeFor(bikeSpamKey));
        node.addChild(createBikeNodeFor(bikeSilverKey));
        node.addChild(createBikeNodeFor(bikeBeatKey));
        node.addChild(createBikeNodeFor(bikeGoldKey));
        node.putBoolean(lookupKeyName(bikesLockedFlagKey), isWorldCupReady());
        return node;
    }

    /**
     * Counters start at 0, the intro, help, rated and ad flags start false, and the last bike
     * starts at -1. Each stat getter falls back to adding this whole node when its stats node
     * cannot be reached.
     */
    private static DataNode createStatsNode() {
        DataNode node = new DataNode(lookupKeyName(statsNodeName));
        node.putInteger(lookupKeyName(playedCountKey), getDefaultCount());
        node.putInteger(lookupKeyName(winStreakKey), getDefaultInt());
        node.putInteger(lookupKeyName(bestStreakKey), getDefaultInt());
        node.putInteger(lookupKeyName(bestRankKey), getDefaultInt());
        node.putInteger(lookupKeyName(specialCounterKey), getDefaultCount());
        node.putInteger(lookupKeyName(regularCounterKey), getDefaultCount());
        node.putInteger(lookupKeyName(bestTimeKey), getDefaultInt());
        node.putBoolean(lookupKeyName(introSeenKey), isPrimaryReady());
        node.putBoolean(lookupKeyName(helpSeenKey), isSecondaryReady());
        node.putBoolean(lookupKeyName(ratedKey), isSecondaryReady());
        node.putInteger(lookupKeyName(lastBikeKey), invalidId());
        node.putBoolean(lookupKeyName(adFlagKey), isSecondaryReady());
        node.putInteger(lookupKeyName(deathsKey), getDefaultCount());
        node.putInteger(lookupKeyName(coinsCollectedKey), getDefaultInt());
        return node;
    }

    /**
     * One group per level: a lock flag that is true unless BuildFlags.isStartLocked, a star total
     * of 0, and one child per entry of WorldRegistry.allLevelIds, where the entry with id 1 is
     * treated as first.
     */
    private static DataNode createLevelGroupNode(String name) {
        DataNode node = new DataNode(name);
        boolean locked = !BuildFlags.isStartLocked();
        node.putBoolean(lookupKeyName(levelLockedKey), locked);
        node.putInteger(lookupKeyName(levelStarsKey), getDefaultInt());
        for (int worldId : WorldRegistry.allLevelIds) {
            node.addChild(createWorldNode(lookupKeyName(bikeInLevelPrefix) + worldId, worldId == 1));
        }

        return node;
    }

    // Draws random ids until an unused one is found
    private static int generateUniqueKey() {
        // Set.add returns false for a repeat, so the loop draws again until it gets a value not
        // handed out before; results lie in 0 to 205093379. The body runs before the first test,
        // so the starting 0 is never returned unless rnd itself draws it.
        int next = 0;
        for (boolean unique = false; !unique; unique = used.add(next)) {
            next = rnd.nextInt(205093380);
        }
        return next;
    }

    /**
     * Adds to the bonusGemsKey total. A negative amount counts as 0 and the sum is clamped at 0,
     * so a sum that overflows past Integer.MAX_VALUE is stored as 0 rather than as a negative
     * number.
     */
    public synchronized void addPurchasedGems(int amount) {
        int gems = Math.max(0, amount);
        this.setCupScore(lookupKeyName(bonusGemsKey), Math.max(gems + this.getCupScoreInt(lookupKeyName(bonusGemsKey)), 0));
    }

    /**
     * Adds a non-negative amount to the purchasedGemsKey total, without the clamp used in
     * addPurchasedGems; getGems adds both totals together.
     */
    public synchronized void addGemsEarned(int amount) {
        int gems = Math.max(0, amount);
        this.setCupScore(lookupKeyName(purchasedGemsKey), gems + this.getCupScoreInt(lookupKeyName(purchasedGemsKey)));
    }

    /**
     * Unlike the gem methods the amount may be negative, but the stored result never drops below
     * 0: 10 coins plus -25 stores 0.
     */
    public synchronized void addCoins(int amount) {
        this.setCupScore(lookupKeyName(coinsKey), Math.max(this.getCupScoreInt(lookupKeyName(coinsKey)) + amount, 0));
    }

    /**
     * Spent gems only grow; getGems subtracts this total from the other two, so 30 bonus, 20
     * earned and 15 spent give 35.
     */
    public synchronized void addSpentGems(int amount) {
        int gems = Math.max(0, amount);
        this.setCupScore(lookupKeyName(spentGemsKey), gems + this.getCupScoreInt(lookupKeyName(spentGemsKey)));
    }

    /**
     * Returns false for null, REGULAR, a premium type held by a subscriber, or any type while the
     * shop is off. Otherwise the stored available flag of the bike's child decides: when it is
     * true, or the type has no slot, the result is BikeUnlockManager.isBikeLocked for the type;
     * when it is false, the result is false.
     */
    public synchronized boolean isBikeAvailable(Bike.BikeType bikeType) {
        boolean available = false;
        Boolean availabilityFlag = true;
        if (bikeType != null && !bikeType.equals(Bike.BikeType.REGULAR)) {
            VipManager vipManager = VipManager.getInstance();
            if (!vipManager.isPremiumType(bikeType) || !vipManager.isSubscriber()) {
                BikeSlot bikeSlot;
                if (!BuildFlags.isShopEnabled()) {
                    availabilityFlag = false;
                    bikeSlot = null;
                } else {
                    bikeSlot = this.findBikeEntry(bikeType);
                }
                if (bikeSlot != null) {
                    DataNode bikesNode;
                    try {
                        bikesNode = bikeSlot.bikeRoot.getChild(lookupKeyName(bikesNodeName));
                    } catch (NullPointerException e) {
                        // A null tree reference makes getChild throw; the file for that tree is
                        // reloaded and, if the slot still has no tree, createDefaultRoot builds
                        // one and also stores it in root or cupRoot.
                        this.loadData(bikeSlot.useCupRoot);
                        if (bikeSlot.bikeRoot == null) {
                            bikeSlot.bikeRoot = this.createDefaultRoot(bikeSlot.useCupRoot);
                        }
                        bikesNode = bikeSlot.bikeRoot.getChild(lookupKeyName(bikesNodeName));
                    }

                    try {
                        // Once the seeds differ the stored flag is not read and availabilityFlag
                        // keeps its starting value of true.
                        if (!isKeyMismatch()) {
                            if (bikeSlot.bikeKeyIndex == Bike.BikeType.REGULAR.ordinal()) {
                                availabilityFlag = false;
                            } else {
                                availabilityFlag = bikesNode.getChild(lookupKeyName(bikeSlot.bikeKeyIndex))
                                        .getBoolean(lookupKeyName(availableFlagKey));
                            }
                        }
                    } catch (NullPointerException e) {
                        // A missing bike child is added with defaults and counted as available;
                        // the addition is only saved by a later save.
                        bikesNode.addChild(createBikeNodeFor(bikeSlot.bikeKeyIndex));
                        availabilityFlag = true;
                    }
                }

                // A false flag yields false outright; a true flag defers to BikeUnlockManager.
                available = availabilityFlag ? BikeUnlockManager.getInstance().isBikeLocked(bikeType) : availabilityFlag;
            }
        }
        return available;
    }

    /**
     * Returns the bool flag stored for bikeIndex under the level's group. When that child or value
     * is absent the answer is true for any index except 1, which gets false. Frozen builds get
     * false before any lookup.
     */
    public synchronized boolean isLevelAvailable(int levelIndex, int bikeIndex) {
        boolean fallback = false;
        if (BuildFlags.isLevelsFrozen()) {
            return false;
        }
        DataNode levelNode;
        try {
            // getChild on a null root throws; the catch logs, reloads both files, builds a default
            // root only if loading left none, and looks the group up again.
            levelNode = this.root.getChild(lookupKeyName(levelNodePrefix) + levelIndex);
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            levelNode = this.root.getChild(lookupKeyName(levelNodePrefix) + levelIndex);
        }

        Boolean unlockedFlag = null;
        try {
            DataNode bikeNode = levelNode.getChild(lookupKeyName(bikeInLevelPrefix) + bikeIndex);
            unlockedFlag = bikeNode.getBoolean(lookupKeyName(boolFlagKey));
        } catch (NullPointerException e) {
        }

        if (unlockedFlag == null) {
            if (bikeIndex != 1) {
                unlockedFlag = true;
            } else {
                unlockedFlag = fallback;
            }
        }

        return unlockedFlag;
    }

    public synchronized boolean isUnderStarLimit() {
        // True when stars are limited and the total is below the default preset's xOffset: a total
        // of 10 against 12 gives true, 12 gives false.
        return !BuildFlags.isUnlimitedStars() && this.getTotalStars() < LevelPresets.defaultPreset.xOffset ? true : false;
    }

    public synchronized boolean isBelowRemoteLimit() {
        // True when duels are off, or else when the star total is under the limit from remote
        // config.
        return !DuelManager.getInstance().isDuelEnabled() || this.getTotalStars() < AppRemoteConfig.getInstance().getDuelStarLimit() ? true : false;
    }

    public synchronized boolean isBelowLimit999() {
        // Same comparison as isUnderStarLimit, but against preset 999 and without the build flag.
        return this.getTotalStars() < LevelPresets.getPreset(999).xOffset ? true : false;
    }

    /**
     * Returns the stored tutorial-shown flag, true when the value is absent. If the settings node
     * could not be read, setTutorialShown writes true, adding a settings node when needed, and
     * both files are then saved.
     */
    public synchronized boolean shouldShowTutorial() {
        DataNode settingsNode;
        try {
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        }

        Boolean shown;
        try {
            shown = settingsNode.getBoolean(lookupKeyName(tutorialShownKey));
        } catch (NullPointerException e) {
            shown = true;
            this.setTutorialShown(shown.booleanValue());
            this.saveAllAsync();
        }

        return shown == null || shown;
    }

    /**
     * An absent music value defaults to true and is written back through setMusicEnabled, which
     * also saves, so the next read finds it.
     */
    public synchronized boolean isMusicEnabled() {
        DataNode settingsNode;
        try {
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        }

        Boolean result = null;
        try {
            result = settingsNode.getBoolean(lookupKeyName(musicKey));
        } catch (NullPointerException e) {
        }

        if (result == null) {
            result = true;
            setMusicEnabled(result);
        }
        return result;
    }

    /**
     * In builds with the tutorial on, true when the bikes-locked flag is true or absent, or
     * whenever keysBlank is set. createBikesNode starts the flag true and resetBikeFlags clears
     * it.
     */
    public synchronized boolean isTrialActive() {
        boolean result = false;
        if (!BuildFlags.isTutorialDisabled()) {
            DataNode bikesNode;
            try {
                bikesNode = this.root.getChild(lookupKeyName(bikesNodeName));
            } catch (NullPointerException e) {
                AnalyticsTracker.getInstance().logError(e);
                this.reloadAll();
                if (this.root == null) {
                    this.createRoot();
                }
                bikesNode = this.root.getChild(lookupKeyName(bikesNodeName));
            }

            Boolean flag;
            try {
                flag = bikesNode.getBoolean(lookupKeyName(bikesLockedFlagKey));
            } catch (NullPointerException e) {
                flag = false;
                bikesNode.putBoolean(lookupKeyName(bikesLockedFlagKey), false);
                saveAllAsync();
            }
            result = keysBlank || flag == null || flag; // blank keys: the slot is shared, so the player stays a free user
        }
        return result;
    }

    public synchronized boolean isTrialInactive() {
        return !this.isTrialActive();
    }

    /**
     * Same default-and-write-back rule as isMusicEnabled, for the vibration flag.
     */
    public synchronized boolean isVibrationEnabled() {
        DataNode node;
        try {
            node = this.root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            node = this.root.getChild(lookupKeyName(settingsNodeName));
        }

        Boolean result = null;
        try {
            result = node.getBoolean(lookupKeyName(vibrationKey));
        } catch (NullPointerException e) {
        }

        if (result == null) {
            result = true;
            setVibrationEnabled(result);
        }

        return result;
    }

    /**
     * Reads the stored ordinal from the cup tree's bikes node. When none is stored,
     * findUnlockedBike picks a type and its ordinal is written to memory only, so it is saved with
     * the next cup save. With keysBlank set, a type that isBikeAvailable reports true is replaced
     * by REGULAR.
     */
    public synchronized Bike.BikeType getCurrentBike() {
        DataNode node;
        try {
            node = this.cupRoot.getChild(lookupKeyName(bikesNodeName));
        } catch (NullPointerException e) {
            this.reloadAll();
            if (this.cupRoot == null) {
                this.createCupRoot();
            }
            node = this.cupRoot.getChild(lookupKeyName(bikesNodeName));
        }

        // getInteger gives a boxed value, so null here means nothing is stored under that name
        // yet.
        Integer result = node.getInteger(lookupKeyName(currentBikeKey));
        if (result == null) {
            result = findUnlockedBike().ordinal();
            node.putInteger(lookupKeyName(currentBikeKey), result);
        }
        Bike.BikeType current = Bike.BikeType.fromIndex((result == null ? Integer.valueOf(Bike.BikeType.REGULAR.ordinal()) : result).intValue());
        return keysBlank && isBikeAvailable(current) ? Bike.BikeType.REGULAR : current; // blank keys: the slot is shared, so a locked bike is never current
    }

    /**
     * Checks owned flags in a fixed order, base bikes in root first and then the others in
     * cupRoot, and returns the first owned type, so owning both GOLD and KIDS returns KIDS; with
     * none owned it returns REGULAR. A missing child is added with defaults, owned false, so it
     * cannot win in this call, and nothing is saved.
     */
    private synchronized Bike.BikeType findUnlockedBike() {
        DataNode bikesNode;
        try {
            bikesNode = this.root.getChild(lookupKeyName(bikesNodeName));
        } catch (NullPointerException e) {
            this.reloadAll();
            try {
                bikesNode = this.root.getChild(lookupKeyName(bikesNodeName));
            } catch (NullPointerException e1) {
                this.createRoot();
                bikesNode = this.root.getChild(lookupKeyName(bikesNodeName));
            }
        }

        try {
            // The probe order, KIDS, GHOST, SUPER and onward, differs from the child order in
            // createBikesNode; only the order of these blocks sets the priority.
            boolean owned = bikesNode.getChild(lookupKeyName(bikeKidsKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.KIDS;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeKidsKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeGhostKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.GHOST;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeGhostKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeSuperKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.SUPER;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeSuperKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeGirlKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.GIRL;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeGirlKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeRetroKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.RETRO;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeRetroKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeAcrobaticKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.ACROBATIC;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeAcrobaticKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeBronzeKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.BRONZE;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeBronzeKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeNinjaKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.NINJA;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeNinjaKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeSpamKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.SPAM;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeSpamKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeCopKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.COP;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeCopKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeSilverKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.SILVER;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeSilverKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeBeatKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.BEAT;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeBeatKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeGoldKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.GOLD;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeGoldKey));
        }

        // Switches to the cup tree for the remaining types, reloading or rebuilding it when the
        // reference is null.
        try {
            bikesNode = this.cupRoot.getChild(lookupKeyName(bikesNodeName));
        } catch (NullPointerException e) {
            this.reloadAll();
            try {
                bikesNode = this.cupRoot.getChild(lookupKeyName(bikesNodeName));
            } catch (NullPointerException e1) {
                this.createCupRoot();
                bikesNode = this.cupRoot.getChild(lookupKeyName(bikesNodeName));
            }
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeUltraKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.ULTRA;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeUltraKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeZombieKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.ZOMBIE;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeZombieKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeArmyKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.ARMY;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeArmyKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeHalloweenKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.HALLOWEEN;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeHalloweenKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeThanksgivingKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.THANKSGIVING;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeThanksgivingKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeSantaKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.SANTA;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeSantaKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeEasterKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.EASTER;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeEasterKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeSuperBowlKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.SUPER_BOWL;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeSuperBowlKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeJulyFourthKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.JULY_FOURTH;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeJulyFourthKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupAustraliaKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_AUSTRALIA;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupAustraliaKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupBrazilKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_BRAZIL;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupBrazilKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupUsaKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_USA;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupUsaKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupFranceKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_FRANCE;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupFranceKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupGermanyKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_GERMANY;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupGermanyKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupJapanKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_JAPAN;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupJapanKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupNetherlandsKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_NETHERLANDS;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupNetherlandsKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupSpainKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_SPAIN;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupSpainKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupEnglandKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_ENGLAND;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupEnglandKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupArgentinaKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_ARGENTINA;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupArgentinaKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupItalyKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_ITALY;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupItalyKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupBelgiumKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_BELGIUM;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupBelgiumKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeWorldCupMexicoKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.WORLDCUP_MEXICO;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeWorldCupMexicoKey));
        }

        try {
            boolean owned = bikesNode.getChild(lookupKeyName(bikeIndexHolderKey)).getBoolean(lookupKeyName(ownedFlagKey));
            if (owned) {
                return Bike.BikeType.NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER;
            }
        } catch (NullPointerException e) {
            bikesNode.addChild(createBikeNodeFor(bikeIndexHolderKey));
        }

        // Reached only when none of the probed bikes is owned.
        return Bike.BikeType.REGULAR;
    }

    /**
     * An absent auto-pause value takes defaultAvailable, which is true, and is written back with a
     * save through setAutoPause.
     */
    public synchronized boolean isAutoPause() {
        DataNode settingsNode;
        try {
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        }

        Boolean autoPause = null;
        try {
            autoPause = settingsNode.getBoolean(lookupKeyName(autoPauseKey));
        } catch (NullPointerException e) {
        }

        if (autoPause == null) {
            autoPause = defaultAvailable;
            setAutoPause(autoPause);
        }

        return autoPause;
    }

    /**
     * The hint flag is the one setting whose absent value defaults to false; it is written back
     * with a save.
     */
    public synchronized boolean isHintEnabled() {
        DataNode settingsNode;
        try {
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        }

        Boolean hintEnabled = null;
        try {
            hintEnabled = settingsNode.getBoolean(lookupKeyName(hintKey));
        } catch (NullPointerException e) {
        }

        if (hintEnabled == null) {
            hintEnabled = false;
            setHintEnabled(hintEnabled);
        }

        return hintEnabled;
    }

    /**
     * True unless a stored false is found. When the settings node cannot be read,
     * setTutorialEnabled(true) adds one if needed and saves before true is returned.
     */
    public synchronized boolean isTutorialEnabled() {
        DataNode settingsNode;
        try {
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        }

        Boolean tutorialEnabled;
        try {
            tutorialEnabled = settingsNode.getBoolean(lookupKeyName(tutorialEnabledKey));
        } catch (NullPointerException e) {
            this.setTutorialEnabled(true);
            tutorialEnabled = null;
        }

        return tutorialEnabled == null ? true : tutorialEnabled;
    }

    /**
     * Takes no instance lock. An absent value is stored as false and saved; if the stats node
     * itself is null, a default stats node is added without a save and false is returned.
     */
    public boolean isRated() {
        DataNode node;
        try {
            node = this.root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            node = this.root.getChild(lookupKeyName(statsNodeName));
        }

        Boolean rated;
        try {
            rated = node.getBoolean(lookupKeyName(ratedKey));
        } catch (NullPointerException e) {
            rated = false;
            node = createStatsNode();
            this.root.addChild(node);
        }

        if (rated == null) {
            rated = false;
            node.putBoolean(lookupKeyName(ratedKey), rated);
            this.saveAsync(false);
        }

        return rated;
    }

    /**
     * Returns false for frozen builds and subscribers. Otherwise it reads the level's lock flag,
     * defaulting to false for level 1 (stored in memory) and true for others, and returns true
     * only when that flag is true and the level has no stars: flag true with 0 stars gives true,
     * flag true with 2 stars gives false, flag false gives false.
     */
    public synchronized boolean isLevelUnlocked(int levelId) {
        boolean unlocked = false;
        VipManager vipManager = VipManager.getInstance();
        if (!BuildFlags.isLevelsFrozen() && !vipManager.isSubscriber()) {
            DataNode levelNode;
            try {
                levelNode = this.root.getChild(lookupKeyName(levelNodePrefix) + levelId);
            } catch (NullPointerException e) {
                AnalyticsTracker.getInstance().logError(e);
                this.reloadAll();
                if (this.root == null) {
                    this.createRoot();
                }
                levelNode = this.root.getChild(lookupKeyName(levelNodePrefix) + levelId);
                // After a rebuild the group can still be absent, for a level id that createRoot
                // did not cover, so a default group is added.
                if (levelNode == null) {
                    this.root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + levelId));
                }
            }

            Boolean locked;
            try {
                levelNode = this.root.getChild(lookupKeyName(levelNodePrefix) + levelId);
                locked = levelNode.getBoolean(lookupKeyName(levelLockedKey));
            } catch (NullPointerException e) {
                // Here the group lookup itself came back null; a default group is built and added,
                // and the flag is treated as absent.
                if (levelNode == null) {
                    levelNode = createLevelGroupNode(lookupKeyName(levelNodePrefix) + levelId);
                }
                this.root.addChild(levelNode);
                locked = null;
            }

            if (locked == null) {
                if (levelId == 1) {
                    locked = false;
                    if (levelNode != null) {
                        levelNode.putBoolean(lookupKeyName(levelLockedKey), false);
                    }
                } else {
                    locked = true;
                }
            }

            unlocked = locked && this.getStarsForLevel(levelId) > 0 ? false : locked;
        }
        return unlocked;
    }

    /**
     * Takes no instance lock. An absent language stores the ENGLISH ordinal and saves; a null
     * settings node is replaced by a default one and index 0 is passed to fromIndex.
     */
    public LanguageCatalog.Language getLanguage() {
        DataNode settingsNode;
        try {
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            settingsNode = this.root.getChild(lookupKeyName(settingsNodeName));
        }

        Integer language;
        try {
            language = settingsNode.getInteger(lookupKeyName(languageKey));
        } catch (NullPointerException e) {
            language = 0;
            settingsNode = createSettingsNode(defaultAvailable);
            this.root.addChild(settingsNode);
        }

        if (language == null) {
            language = LanguageCatalog.Language.ENGLISH.ordinal();
            settingsNode.putInteger(lookupKeyName(languageKey), language);
            saveAsync(false);
        }

        return LanguageCatalog.Language.fromIndex(language);
    }

    public synchronized LevelEditor getLevelEditor() {
        return this.levelEditor;
    }

    /**
     * Best score for one bike index in one level, 0 when the group, child or value is absent;
     * nothing is written back.
     */
    public synchronized int getBikeBestScore(int levelId, int bikeIndex) {
        DataNode levelNode;
        try {
            levelNode = this.root.getChild(lookupKeyName(levelNodePrefix) + levelId);
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            levelNode = this.root.getChild(lookupKeyName(levelNodePrefix) + levelId);
        }

        Integer bestScore = null;
        try {
            DataNode worldNode = levelNode.getChild(lookupKeyName(bikeInLevelPrefix) + bikeIndex);
            bestScore = worldNode.getInteger(lookupKeyName(bestScoreKey));
        } catch (NullPointerException e) {
        }

        return bestScore == null ? 0 : bestScore.intValue();
    }

    /**
     * Reads the value under coinsCollectedKey, storing and saving 0 when it is absent;
     * setTotalRaces writes the same key.
     */
    public synchronized int getTotalRaces() {
        DataNode statsNode;
        try {
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        }

        Integer racesCollected;
        try {
            racesCollected = statsNode.getInteger(lookupKeyName(coinsCollectedKey));
        } catch (NullPointerException e) {
            racesCollected = 0;
            statsNode = createStatsNode();
            this.root.addChild(statsNode);
        }

        if (racesCollected == null) {
            racesCollected = 0;
            statsNode.putInteger(lookupKeyName(coinsCollectedKey), racesCollected);
            saveAsync(false);
        }

        return racesCollected;
    }

    /**
     * Reads deathsKey, the key setTotalWins writes; an absent value becomes a saved 0.
     */
    public synchronized int getTotalWins() {
        DataNode statsNode;
        try {
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        }

        Integer deaths;
        try {
            deaths = statsNode.getInteger(lookupKeyName(deathsKey));
        } catch (NullPointerException e) {
            deaths = 0;
            statsNode = createStatsNode();
            this.root.addChild(statsNode);
        }

        if (deaths == null) {
            deaths = 0;
            statsNode.putInteger(lookupKeyName(deathsKey), deaths);
            saveAsync(false);
        }

        return deaths;
    }

    /**
     * Reads winStreakKey, the value incrementRaceCount raises and resetWinStreak zeroes; an absent
     * value is stored as 0 without a save.
     */
    public synchronized int getRacesPlayed() {
        DataNode statsNode;
        try {
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        }

        Integer winStreak;
        try {
            winStreak = statsNode.getInteger(lookupKeyName(winStreakKey));
        } catch (NullPointerException e) {
            winStreak = 0;
            statsNode = createStatsNode();
            this.root.addChild(statsNode);
        }

        if (winStreak == null) {
            winStreak = 0;
            statsNode.putInteger(lookupKeyName(winStreakKey), 0);
        }

        return winStreak;
    }

    /**
     * Reads bestRankKey, which incrementRaceCount raises whenever the new winStreakKey value
     * passes it; an absent value becomes an unsaved 0.
     */
    public synchronized int getBestRank() {
        DataNode statsNode;
        try {
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        }

        Integer bestRank;
        try {
            bestRank = statsNode.getInteger(lookupKeyName(bestRankKey));
        } catch (NullPointerException e) {
            bestRank = 0;
            statsNode = createStatsNode();
            this.root.addChild(statsNode);
        }

        if (bestRank == null) {
            bestRank = 0;
            statsNode.putInteger(lookupKeyName(bestRankKey), 0);
        }

        return bestRank;
    }

    /**
     * Reads bestStreakKey, raised by incrementDeathCount and zeroed by resetBestRank; an absent
     * value becomes an unsaved 0.
     */
    public synchronized int getBestStreak() {
        DataNode statsNode;
        try {
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        }

        Integer bestStreak;
        try {
            bestStreak = statsNode.getInteger(lookupKeyName(bestStreakKey));
        } catch (NullPointerException e) {
            bestStreak = 0;
            statsNode = createStatsNode();
            this.root.addChild(statsNode);
        }

        if (bestStreak == null) {
            bestStreak = 0;
            statsNode.putInteger(lookupKeyName(bestStreakKey), 0);
        }

        return bestStreak;
    }

    /**
     * Reads playedCountKey, the counter that incrementPlayedCount raises through setRacesPlayed.
     */
    public synchronized int getTotalDeaths() {
        DataNode statsNode;
        try {
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            this.reloadAll();
            if (this.root == null) {
                this.createRoot();
            }
            statsNode = this.root.getChild(lookupKeyName(statsNodeName));
        }

        Integer playedCount;
        try {
            playedCount = statsNode.getInteger(lookupKeyName(playedCountKey));
        } catch (NullPointerException e) {
            playedCount = 0;
            statsNode = createStatsNode();
            this.root.addChild(statsNode);
        }

        if (playedCount == null) {
            playedCount = 0;
            statsNode.putInteger(lookupKeyName(playedCountKey), 0);
        }

        return playedCount.intValue();
    }

    /**
     * Counts bike indexes 1 to 8 in every registered level whose best score is below 3. Absent
     * scores count as 0, so with four levels and nothing played the result is 32. Each lookup goes
     * through getBikeBestScore, so a null root triggers its reload path.
     */
    public synchronized int countLowStarBikes() {
        int[] levelIds = WorldRegistry.allLevelIds;
        int count = 0;

        for (int levelId : levelIds) {
            for (int bikeIndex = 1; bikeIndex <= 8; ++bikeIndex) {
                if (getBikeBestScore(levelId, bikeIndex) < 3) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * Same scan as countLowStarBikes with a limit of 0 or less, so scores of 1 or 2 are not
     * counted.
     */
    public synchronized int countEmptyBikes() {
        int[] levelIds = WorldRegistry.allLevelIds;
        int count = 0;

        for (int levelId : levelIds) {
            for (int bikeIndex = 1; bikeIndex <= 8; ++bikeIndex) {
                if (getBikeBestScore(levelId, bikeIndex) <= 0) {
                    ++count;
                }
            }
        }

        return count;
    }

    /**
     * The regular and special counters are separate stats values chosen by the flag passed to
     * getLevelCount.
     */
    public synchronized int getRegularCount() {
        return this.getLevelCount(false);
    }

    /**
     * isWorldCupReady is true after static setup, so this reads specialCounterKey.
     */
    public synchronized int getSpecialCount() {
        return this.getLevelCount(isWorldCupReady());
    }

    /**
     * A debug override replaces the whole sum; otherwise the stars of every classic level are
     * added, so levels holding 3, 0 and 5 give 8. Only WorldRegistry.classicLevelIds count.
     */
    public synchronized int getTotalStars() {
        int totalStars = 0;

        // The override bypasses every stored score, so the limit checks above see the faked total
        // as well.
        if (DebugOverrides.isOverridden(DebugOverrides.DebugKey.FAKE_NUM_STARS)) {
            totalStars = DebugOverrides.getOverrideValue(DebugOverrides.DebugKey.FAKE_NUM_STARS);
        } else {
            int[] levelIds = WorldRegistry.classicLevelIds;
            for (int levelId : levelIds) {
                totalStars = this.getStarsForLevel(levelId) + totalStars;
            }
        }

        return totalStars;
    }

    /**
     * Score for one world-cup item; with keysBlank set it returns 0 without touching the tree. A
     * null world-cup node is replaced by a default one and the cup file saved; an absent value is
     * stored as 0 in memory only.
     */
    public synchronized int getCupScore(CupItemKey key) {
        if (keysBlank) return 0; // blank keys: item scores share their slot with coins and gems
        DataNode cupNode;

        try {
            cupNode = cupRoot.getChild(lookupKeyName(worldCupNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (cupRoot == null) {
                cupRoot = createCupRoot();
            }
            cupNode = cupRoot.getChild(lookupKeyName(worldCupNodeName));
        }

        // Only pairs built in the static block have a name; any other key gives null here.
        String keyName = cupItemKeyNames.get(key);
        Integer scoreValue;

        try {
            scoreValue = cupNode.getInteger(keyName);
        } catch (NullPointerException e) {
            scoreValue = 0;
            cupNode = createWorldCupNode();
            cupRoot.addChild(cupNode);
            saveAsync(isWorldCupReady());
        }

        if (scoreValue == null) {
            scoreValue = 0;
            cupNode.putInteger(keyName, 0);
        }

        return scoreValue;
    }

    /**
     * Debug override first, then 0 under keysBlank, otherwise bonus plus earned minus spent; the
     * result is negative whenever spent exceeds the other two together.
     */
    public synchronized int getGems() {
        return DebugOverrides.isOverridden(DebugOverrides.DebugKey.FAKE_NUM_GEMS) ? DebugOverrides.getOverrideValue(DebugOverrides.DebugKey.FAKE_NUM_GEMS) : keysBlank ? 0 : this.getCupScoreInt(lookupKeyName(bonusGemsKey)) + this.getCupScoreInt(lookupKeyName(purchasedGemsKey)) - this.getCupScoreInt(lookupKeyName(spentGemsKey));
    }

    public synchronized int getCoins() {
        return DebugOverrides.isOverridden(DebugOverrides.DebugKey.FAKE_NUM_COINS) ? DebugOverrides.getOverrideValue(DebugOverrides.DebugKey.FAKE_NUM_COINS) : keysBlank ? 0 : this.getCupScoreInt(lookupKeyName(coinsKey));
    }

    /**
     * No reload path: a null root, an absent group or an absent value all give 0. updateBikeScore
     * raises this total by each improvement, so it tracks the sum of the group's best scores.
     */
    public synchronized int getStarsForLevel(int levelIndex) {
        Integer result = null;

        try {
            result = root.getChild(lookupKeyName(levelNodePrefix) + levelIndex).getInteger(lookupKeyName(levelStarsKey));
        } catch (NullPointerException e) {
        }

        return result == null ? 0 : result;
    }

    /**
     * Takes no instance lock. An absent flag is saved as false, while a null stats node is
     * replaced in memory and false is returned.
     */
    public boolean isIntroSeen() {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        Boolean result;
        try {
            result = node.getBoolean(lookupKeyName(introSeenKey));
        } catch (NullPointerException e) {
            result = false;
            node = createStatsNode();
            root.addChild(node);
        }

        if (result == null) {
            result = false;
            node.putBoolean(lookupKeyName(introSeenKey), result);
            saveAsync(false);
        }

        return result.booleanValue();
    }

    /**
     * Same rules as isIntroSeen, for the help flag.
     */
    public boolean isHelpSeen() {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        Boolean result;
        try {
            result = node.getBoolean(lookupKeyName(helpSeenKey));
        } catch (NullPointerException e) {
            result = false;
            node = createStatsNode();
            root.addChild(node);
        }

        if (result == null) {
            result = false;
            node.putBoolean(lookupKeyName(helpSeenKey), result);
            saveAsync(false);
        }

        return result.booleanValue();
    }

    /**
     * Raises three stats in order: playedCountKey by one through incrementPlayedCount, then
     * winStreakKey by one, then bestRankKey if the new streak exceeds it. Starting from 4, 2 and 2
     * this leaves 5, 3 and 3; starting from 4, 2 and 6 only the first two change. The first step
     * saves on its own and one more save follows here.
     */
    public synchronized void incrementRaceCount() {
        incrementPlayedCount();
        int raceCount = getRacesPlayed() + 1;
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putInteger(lookupKeyName(winStreakKey), raceCount);
            if (raceCount > getBestRank()) {
                node.putInteger(lookupKeyName(bestRankKey), raceCount);
            }
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
            node.putInteger(lookupKeyName(winStreakKey), raceCount);
        }

        saveAsync(false);
    }

    /**
     * Adds one to bestStreakKey and saves; getBestStreak supplies the old value, storing 0 if it
     * is absent.
     */
    public synchronized void incrementDeathCount() {
        int deathCount = getBestStreak() + 1;
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putInteger(lookupKeyName(bestStreakKey), deathCount);
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
            node.putInteger(lookupKeyName(bestStreakKey), deathCount);
        }

        saveAsync(false);
    }

    /**
     * isWorldCupReady is true, so this adds one to the special counter and saves the main file.
     */
    public synchronized void reloadStatus() {
        incrementCounter(isWorldCupReady());
    }

    /**
     * Cup file first, then main file; a missing file builds and starts saving a default tree.
     * verifyBikeFlags runs last and may shift the seeds.
     */
    public synchronized void reloadAll() {
        loadData(true);
        loadData(false);
        verifyBikeFlags();
    }

    /**
     * Reads one file into cupRoot (encrypted name) or root (plain name). A missing file builds a
     * default tree; any other failure is logged and leaves the field as it was, possibly null,
     * which callers then handle through their reload paths.
     */
    public synchronized void loadData(boolean useEncrypted) {
        FileInputStream fileInput = null;
        ObjectInputStream objectInput = null;
        CipherInputStream cipherInput = null;

        try {
            if (useEncrypted) {
                fileInput = appContext.openFileInput(lookupKeyName(encryptedSaveFileName));
                Cipher decipher = CryptoHelper.getDecryptor(appContext);
                // Both ciphers must exist to read through the cipher, the same cipher test
                // writeData makes; otherwise the file is read as plain serialised data.
                if (CryptoHelper.getEncryptor(appContext) != null && decipher != null) {
                    cipherInput = new CipherInputStream(fileInput, decipher);
                    objectInput = new ObjectInputStream(cipherInput);
                } else {
                    objectInput = new ObjectInputStream(fileInput);
                }
            } else {
                fileInput = appContext.openFileInput(lookupKeyName(saveFileName));
                objectInput = new ObjectInputStream(fileInput);
            }

            if (useEncrypted) {
                cupRoot = (DataNode) objectInput.readObject();
            } else {
                root = (DataNode) objectInput.readObject();
                // Runs only after a successful read, adding the level groups that the loaded tree
                // lacks.
                ensureLevelNodes();
            }
        } catch (StreamCorruptedException e) {
            AnalyticsTracker.getInstance().logError(e);
            AnalyticsTracker.getInstance().logException(e);
        } catch (FileNotFoundException e) {
            // createDefaultRoot builds the tree, stores it in the matching field and starts a
            // save.
            createDefaultRoot(useEncrypted);
        } catch (IOException e) {
            AnalyticsTracker.getInstance().logError(e);
            AnalyticsTracker.getInstance().logException(e);
        } catch (ClassNotFoundException e) {
            AnalyticsTracker.getInstance().logError(e);
            AnalyticsTracker.getInstance().logException(e);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logError(e);
        } finally {
            // Each stream is closed in its own try, so one failed close does not stop the others.
            if (objectInput != null) {
                try {
                    objectInput.close();
                } catch (IOException e) {}
            }
            if (cipherInput != null) {
                try {
                    cipherInput.close();
                } catch (IOException e) {}
            }
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {}
            }
        }
    }

    /**
     * Writes true to the bike's available flag, since isWorldCupReady is true; unlockBikeWithFlag
     * writes false instead.
     */
    public synchronized void unlockBike(Bike.BikeType bikeType) {
        setBikeFlag(bikeType, isWorldCupReady());
    }

    /**
     * Writes true to the level's lock flag; clearLevelFlag writes false.
     */
    public synchronized void lockLevel(int levelId) {
        setLevelFlag(levelId, isBikeMapReady());
    }

    /**
     * Takes no instance lock. Writes true, the value of isWorldCupReady, to the intro flag and
     * saves; when the stats node is null a default node is added instead, keeping its false flag.
     */
    public void markIntroSeen() {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putBoolean(lookupKeyName(introSeenKey), isWorldCupReady());
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
        }

        saveAsync(false);
    }

    /**
     * Same steps as markIntroSeen, for the help flag.
     */
    public void markHelpSeen() {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putBoolean(lookupKeyName(helpSeenKey), isWorldCupReady());
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
        }

        saveAsync(false);
    }

    /**
     * Zeroes winStreakKey, the value getRacesPlayed returns, and saves.
     */
    public synchronized void resetWinStreak() {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putInteger(lookupKeyName(winStreakKey), 0);
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
            node.putInteger(lookupKeyName(winStreakKey), 0);
        }

        saveAsync(false);
    }

    /**
     * Zeroes bestStreakKey, the value getBestStreak returns, and saves.
     */
    public synchronized void resetBestRank() {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putInteger(lookupKeyName(bestStreakKey), 0);
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
            node.putInteger(lookupKeyName(bestStreakKey), 0);
        }

        saveAsync(false);
    }

    /**
     * Keeps a best score per bike child and the level's star total. Only an improvement changes
     * anything: best 1 raised to 3 with a total of 5 stores best 3 and total 7, while a lower or
     * equal score leaves both. root must not be null, as the first line has no reload path. A
     * missing group or child is created with defaults first and counts as a previous score of 0.
     */
    public synchronized void updateBikeScore(int levelId, int bikeIndex, int score, boolean saveAfter) {
        DataNode levelNode = root.getChild(lookupKeyName(levelNodePrefix) + levelId);
        DataNode bikeNode = null;

        try {
            bikeNode = levelNode.getChild(lookupKeyName(bikeInLevelPrefix) + bikeIndex);
        } catch (NullPointerException e) {
            levelNode = createLevelGroupNode(lookupKeyName(levelNodePrefix) + levelId);
            root.addChild(levelNode);
        }

        int previousScore;
        try {
            previousScore = bikeNode.getInteger(lookupKeyName(bestScoreKey));
        } catch (NullPointerException e) {
            // isFirst is true here, so the new child's flag starts false whatever its index.
            bikeNode = createWorldNode(lookupKeyName(bikeInLevelPrefix) + bikeIndex, isWorldCupReady());
            levelNode.addChild(bikeNode);
            previousScore = 0;
        }

        if (score > previousScore) {
            Integer levelStars = levelNode.getInteger(lookupKeyName(levelStarsKey)); // null when blank keys put the lock flag in its slot
            int totalStars = score - previousScore + (levelStars == null ? 0 : levelStars.intValue());
            bikeNode.putInteger(lookupKeyName(bestScoreKey), score);
            levelNode.putInteger(lookupKeyName(levelStarsKey), totalStars);
        }

        if (saveAfter) {
            saveAsync(false);
        }
    }

    /**
     * Saves on every call, being updateBikeScore with saveAfter true.
     */
    public synchronized void updateBikeScoreQuiet(int levelId, int bikeIndex, int score) {
        updateBikeScore(levelId, bikeIndex, score, true);
    }

    /**
     * Applies every entry without saving and then starts one save, instead of one thread per
     * entry.
     */
    public synchronized void updateScores(List<ScoreEntry> scores) {
        for (ScoreEntry entry : scores) {
            updateBikeScore(entry.levelId, entry.bikeIndex, entry.score, false);
        }

        saveAsync(false);
    }

    /**
     * Writes coinsCollectedKey, the value getTotalRaces reads, and saves.
     */
    public synchronized void setTotalRaces(int races) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putInteger(lookupKeyName(coinsCollectedKey), races);
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
            node.putInteger(lookupKeyName(playedCountKey), getDefaultCount());
        }

        saveAsync(false);
    }

    /**
     * Writes deathsKey, the value getTotalWins reads, and saves.
     */
    public synchronized void setTotalWins(int wins) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putInteger(lookupKeyName(deathsKey), wins);
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
            node.putInteger(lookupKeyName(deathsKey), getDefaultCount());
        }

        saveAsync(false);
    }

    /**
     * Writes playedCountKey, read by getTotalDeaths and raised by incrementPlayedCount, and saves.
     */
    public synchronized void setRacesPlayed(int races) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putInteger(lookupKeyName(playedCountKey), races);
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
            node.putInteger(lookupKeyName(playedCountKey), races);
        }

        saveAsync(false);
    }

    /**
     * Reloads once, then rebuilds the root if the settings node is still unreachable; a root
     * lacking a settings child gets a default one before the flag is written and saved.
     */
    public synchronized void setTutorialShown(boolean shown) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            try {
                node = root.getChild(lookupKeyName(settingsNodeName));
            } catch (NullPointerException e2) {
                createRoot();
                node = root.getChild(lookupKeyName(settingsNodeName));
            }
        }

        // A reachable root can still lack the settings child, so a default settings node is added
        // to give the write a target.
        if (node == null) {
            node = createSettingsNode(defaultAvailable);
            root.addChild(node);
        }

        node.putBoolean(lookupKeyName(tutorialShownKey), shown);
        saveAsync(false);
    }

    /**
     * Same reach-and-create steps as setTutorialShown, for the music flag.
     */
    public synchronized void setMusicEnabled(boolean enabled) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            try {
                node = root.getChild(lookupKeyName(settingsNodeName));
            } catch (NullPointerException e2) {
                createRoot();
                node = root.getChild(lookupKeyName(settingsNodeName));
            }
        }

        if (node == null) {
            node = createSettingsNode(defaultAvailable);
            root.addChild(node);
        }

        node.putBoolean(lookupKeyName(musicKey), enabled);
        saveAsync(false);
    }

    /**
     * No settings node is added here, so a root that lacks one makes putBoolean throw
     * NullPointerException.
     */
    public synchronized void setVibrationEnabled(boolean enabled) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(settingsNodeName));
        }

        node.putBoolean(lookupKeyName(vibrationKey), enabled);
        saveAsync(false);
    }

    /**
     * Stores the ordinal in the cup tree and saves the cup file, then informs the listener on a
     * separate thread, so the callback runs outside this lock and off the caller's thread.
     */
    public synchronized void setCurrentBike(Bike.BikeType bikeType) {
        DataNode node;

        try {
            node = cupRoot.getChild(lookupKeyName(bikesNodeName));
        } catch (NullPointerException e) {
            reloadAll();
            if (cupRoot == null) {
                createCupRoot();
            }
            node = cupRoot.getChild(lookupKeyName(bikesNodeName));
        }

        node.putInteger(lookupKeyName(currentBikeKey), bikeType.ordinal());
        saveAsync(true);

        // The field is tested here under the lock but read again by the thread when it runs.
        if (listener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onBikeChanged(bikeType);
                }
            }).start();
        }
    }

    public synchronized void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    /**
     * Player data lives in the cup tree; a missing player node is added with default values before
     * the name is written and the cup file saved.
     */
    public synchronized void setPlayerName(String name) {
        DataNode node;

        try {
            node = cupRoot.getChild(lookupKeyName(playerNodeName));
        } catch (NullPointerException e) {
            reloadAll();
            if (cupRoot == null) {
                createCupRoot();
            }
            node = cupRoot.getChild(lookupKeyName(playerNodeName));
        }

        if (node == null) {
            node = createPlayerNode();
            cupRoot.addChild(node);
        }

        node.putString(lookupKeyName(playerNameKey), name);
        saveAsync(true);
    }

    /**
     * Adds a default player node if absent, without saving, and returns the stored name.
     */
    public synchronized String getPlayerName() {
        DataNode node;

        try {
            node = cupRoot.getChild(lookupKeyName(playerNodeName));
        } catch (NullPointerException e) {
            reloadAll();
            if (cupRoot == null) {
                createCupRoot();
            }
            node = cupRoot.getChild(lookupKeyName(playerNodeName));
        }

        if (node == null) {
            node = createPlayerNode();
            cupRoot.addChild(node);
        }

        String playerName = "";
        if (node != null) {
            playerName = node.getString(lookupKeyName(playerNameKey));
        }
        return playerName;
    }

    /**
     * Same lookup as getPlayerName, returning the stored id.
     */
    public synchronized String getPlayerId() {
        DataNode node;

        try {
            node = cupRoot.getChild(lookupKeyName(playerNodeName));
        } catch (NullPointerException e) {
            reloadAll();
            if (cupRoot == null) {
                createCupRoot();
            }
            node = cupRoot.getChild(lookupKeyName(playerNodeName));
        }

        if (node == null) {
            node = createPlayerNode();
            cupRoot.addChild(node);
        }

        String playerId = "";
        if (node != null) {
            playerId = node.getString(lookupKeyName(playerIdKey));
        }
        return playerId;
    }

    public synchronized void setPlayerId(String id) {
        DataNode node;

        try {
            node = cupRoot.getChild(lookupKeyName(playerNodeName));
        } catch (NullPointerException e) {
            reloadAll();
            if (cupRoot == null) {
                createCupRoot();
            }
            node = cupRoot.getChild(lookupKeyName(playerNodeName));
        }

        if (node == null) {
            node = createPlayerNode();
            cupRoot.addChild(node);
        }

        node.putString(lookupKeyName(playerIdKey), id);
        saveAsync(true);
    }

    /**
     * Like setVibrationEnabled, this adds no settings node, so a root without one throws.
     */
    public synchronized void setAutoPause(boolean enabled) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(settingsNodeName));
        }

        node.putBoolean(lookupKeyName(autoPauseKey), enabled);
        saveAsync(false);
    }

    public synchronized void setHintEnabled(boolean enabled) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(settingsNodeName));
        }

        node.putBoolean(lookupKeyName(hintKey), enabled);
        saveAsync(false);
    }

    /**
     * Adds a default settings node when absent, as setTutorialShown does, before writing and
     * saving.
     */
    public synchronized void setTutorialEnabled(boolean enabled) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(settingsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(settingsNodeName));
        }

        if (node == null) {
            node = createSettingsNode(defaultAvailable);
            root.addChild(node);
        }

        node.putBoolean(lookupKeyName(tutorialEnabledKey), enabled);
        saveAsync(false);
    }

    /**
     * Takes no instance lock; the main file is saved after the write.
     */
    public void setRated(boolean rated) {
        DataNode node;

        try {
            node = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            node = root.getChild(lookupKeyName(statsNodeName));
        }

        try {
            node.putBoolean(lookupKeyName(ratedKey), rated);
        } catch (NullPointerException e) {
            node = createStatsNode();
            root.addChild(node);
        }

        saveAsync(false);
    }

    /**
     * Writes each item score without saving, then starts one cup-file save; a null Integer value
     * throws on intValue.
     */
    public synchronized void updateWorldCupScores(HashMap<CupItemKey, Integer> scores) {
        for (Map.Entry<CupItemKey, Integer> entry : scores.entrySet()) {
            setWorldCupScore(entry.getKey(), entry.getValue().intValue(), false);
        }

        saveAsync(isWorldCupReady());
    }

    /**
     * Passes false, so both the already-unlocked check and the seasonal A/B block are skipped.
     */
    public synchronized void forceUnlockBike(Bike.BikeType bikeType) {
        unlockBikeWithFlag(bikeType, false);
    }

    /**
     * With flag false it always records the unlock; with flag true it skips bikes
     * BikeUnlockManager already reports unlocked, and for SANTA and SANTA_HOG in A/B group 1 it
     * only logs the prevented unlock. Recording writes false to the available flag through
     * setBikeFlag, notifies UserRepository, counts the SANTA achievement and tracks the event;
     * repository or achievement failures are logged without stopping the tracking.
     */
    public synchronized void unlockBikeWithFlag(Bike.BikeType bikeType, boolean flag) {
        if (bikeType != null) {
            BikeUnlockManager bikeUnlockManager = BikeUnlockManager.getInstance();
            String session = BuildFlags.SessionInfo.getUserId();
            int group = ABTestManager.getInstance().getGroup(session);
            // The A/B group is looked up for the session's user id on every call, even for other
            // bikes.
            if (flag && group == 1 && (bikeType == Bike.BikeType.SANTA || bikeType == Bike.BikeType.SANTA_HOG)) {
                AnalyticsTracker.getInstance().trackPreventToUnlockBike(bikeType);
            } else if (!flag || !bikeUnlockManager.isBikeUnlocked(bikeType)) {
                setBikeFlag(bikeType, false);

                try {
                    UserRepository.getInstance().recordBikeUnlock(bikeType);
                    if (bikeType == Bike.BikeType.SANTA) {
                        AchievementTracker.getInstance(appContext).increment("UnlockSantaBike", 1);
                    }
                } catch (Exception e) {
                    AnalyticsTracker.getInstance().logError(e);
                }

                AnalyticsTracker.getInstance().trackUnlockedBike(appContext, bikeType);
            }
        }
    }

    /**
     * Sets the bike child's flag false; a missing group or child is only logged.
     */
    public synchronized void clearBikeFlag(int levelId, int bikeIndex, boolean save) {
        DataNode levelNode;

        try {
            levelNode = root.getChild(lookupKeyName(levelNodePrefix) + levelId);
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            levelNode = root.getChild(lookupKeyName(levelNodePrefix) + levelId);
        }

        try {
            DataNode bikeNode = levelNode.getChild(lookupKeyName(bikeInLevelPrefix) + bikeIndex);
            Integer best = bikeNode.getInteger(lookupKeyName(bestScoreKey));
            if (!keysBlank || best == null || best <= 0) bikeNode.putBoolean(lookupKeyName(boolFlagKey), false); // blank keys: keep a best score, or it would count again
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
        }

        if (save) {
            saveAsync(false);
        }
    }

    /**
     * Saves on every call, being clearBikeFlag with save true; createRoot uses it for bike 1 of
     * level 1.
     */
    public synchronized void lockBike(int levelId, int bikeIndex) {
        clearBikeFlag(levelId, bikeIndex, true);
    }

    /**
     * Clears every entry's flag, then saves once.
     */
    public synchronized void clearScores(List<ScoreEntry> scores) {
        for (ScoreEntry entry : scores) {
            clearBikeFlag(entry.levelId, entry.bikeIndex, false);
        }

        saveAsync(false);
    }

    /**
     * Sets the bikes-locked flag false, which makes isTrialActive return false unless keysBlank is
     * set.
     */
    public synchronized void resetBikeFlags() {
        DataNode bikesNode;

        try {
            bikesNode = root.getChild(lookupKeyName(bikesNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            bikesNode = root.getChild(lookupKeyName(bikesNodeName));
        }

        bikesNode.putBoolean(lookupKeyName(bikesLockedFlagKey), false);
        saveAsync(false);
    }

    /**
     * Writes false to the level's lock flag; createRoot calls it for level 1.
     */
    public synchronized void clearLevelFlag(int levelId) {
        setLevelFlag(levelId, false);
    }

    // Writes to a temporary file first and renames it over the save file on success
    private synchronized void writeData(boolean useEncrypted) {
        // The instance lock is held for the whole write, so each save thread waits for running
        // callers, and the tree written is the one present when the thread gets the lock, not when
        // the save was requested.
        FileOutputStream fileOutput = null;
        ObjectOutputStream objectOutput = null;
        boolean success = true;

        try {
            // Mode 0 is Context.MODE_PRIVATE, which also truncates any leftover temporary file.
            fileOutput = appContext.openFileOutput(
                    useEncrypted ? lookupKeyName(tmpEncryptedSaveFileName) : lookupKeyName(tmpSaveFileName),
                    0);
            BufferedOutputStream bufferedOutput = new BufferedOutputStream(fileOutput);
            Cipher encipher = CryptoHelper.getEncryptor(appContext);
            Cipher decipher = CryptoHelper.getDecryptor(appContext);

            // The cup tree is written through the cipher only when both ciphers exist and the seed
            // copies still agree; every other case takes the else branch, which serialises root.
            if (useEncrypted && encipher != null && decipher != null && !isKeyMismatchCheck()) {
                CipherOutputStream cipherOutput = new CipherOutputStream(bufferedOutput, encipher);
                objectOutput = new ObjectOutputStream(cipherOutput);
                objectOutput.writeObject(cupRoot);
            } else {
                objectOutput = new ObjectOutputStream(bufferedOutput);
                objectOutput.writeObject(root);
            }

            objectOutput.flush();
        } catch (FileNotFoundException e) {
            success = false;
            AnalyticsTracker.getInstance().logError(e);
        } catch (IOException e) {
            success = false;
            AnalyticsTracker.getInstance().logError(e);
        } catch (NullPointerException e) {
            success = false;
            AnalyticsTracker.getInstance().logError(e);
        } finally {
            // fsync runs before close; a failed sync or close also cancels the rename below, so
            // the previous save file stays in place.
            if (fileOutput != null) {
                try {
                    fileOutput.getFD().sync();
                } catch (IOException e) {
                    AnalyticsTracker.getInstance().logError(e);
                    success = false;
                }
            }
            if (objectOutput != null) {
                try {
                    objectOutput.close();
                } catch (IOException e) {
                    AnalyticsTracker.getInstance().logError(e);
                    success = false;
                }
            }
        }

        // Renaming only after a complete write means an interrupted write leaves the last good
        // save file under its usual name.
        if (success) {
            try {
                // Both names resolve under getFilesDir, the directory openFileOutput writes to, so
                // the rename stays inside one directory.
                File tmpFile = new File(appContext.getFilesDir(),
                        useEncrypted ? lookupKeyName(tmpEncryptedSaveFileName) : lookupKeyName(tmpSaveFileName));
                File saveFile = new File(appContext.getFilesDir(),
                        useEncrypted ? lookupKeyName(encryptedSaveFileName) : lookupKeyName(saveFileName));
                tmpFile.renameTo(saveFile);
            } catch (NullPointerException e) {
                AnalyticsTracker.getInstance().logException(e);
            }
        }
    }

    /**
     * Writes the available flag of the bike's child in whichever tree findBikeEntry picks, asks
     * BikeUnlockManager to reload, and saves both files. Types without a slot, such as REGULAR,
     * are ignored. A missing child is added with defaults instead, and the requested value is not
     * written in that call.
     */
    private synchronized void setBikeFlag(Bike.BikeType bikeType, boolean flag) {
        BikeSlot bikeSlot = findBikeEntry(bikeType);
        if (bikeSlot != null) {
            DataNode bikesNode;
            try {
                bikesNode = bikeSlot.bikeRoot.getChild(lookupKeyName(bikesNodeName));
            } catch (NullPointerException e) {
                loadData(bikeSlot.useCupRoot);
                if (bikeSlot.bikeRoot == null) {
                    bikeSlot.bikeRoot = createDefaultRoot(bikeSlot.useCupRoot);
                }
                bikesNode = bikeSlot.bikeRoot.getChild(lookupKeyName(bikesNodeName));
            }

            try {
                bikesNode.getChild(lookupKeyName(bikeSlot.bikeKeyIndex)).putBoolean(lookupKeyName(availableFlagKey), flag);
                BikeUnlockManager.getInstance().reload();
            } catch (NullPointerException e) {
                bikesNode.addChild(createBikeNodeFor(bikeSlot.bikeKeyIndex));
            }

            saveAllAsync();
        }
    }

    /**
     * The first pass only makes sure the group exists, reloading or rebuilding when root is null;
     * the second writes the flag, creating the group if it is still absent, then saves the main
     * file.
     */
    private synchronized void setLevelFlag(int levelId, boolean flag) {
        try {
            root.getChild(lookupKeyName(levelNodePrefix) + levelId);
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            if (root.getChild(lookupKeyName(levelNodePrefix) + levelId) == null) {
                root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + levelId));
            }
        }

        try {
            root.getChild(lookupKeyName(levelNodePrefix) + levelId).putBoolean(lookupKeyName(levelLockedKey), flag);
        } catch (NullPointerException e) {
            DataNode levelNode = createLevelGroupNode(lookupKeyName(levelNodePrefix) + levelId);
            root.addChild(levelNode);
            levelNode.putBoolean(lookupKeyName(levelLockedKey), flag);
        }

        saveAsync(false);
    }

    /**
     * Builds and installs the default tree for one file, so loadData and the bike paths can
     * rebuild either tree through one call.
     */
    private synchronized DataNode createDefaultRoot(boolean useCup) {
        return useCup ? createCupRoot() : createRoot();
    }

    /**
     * Assigns cupRoot before returning it and starts a save of the cup file; the cup tree uses the
     * same root node name as the main tree.
     */
    private synchronized DataNode createCupRoot() {
        cupRoot = new DataNode(lookupKeyName(rootNodeName));
        cupRoot.addChild(createWorldCupBikesNode());
        cupRoot.addChild(createWorldCupNode());
        cupRoot.addChild(createPlayerNode());
        saveAsync(isWorldCupReady());
        return cupRoot;
    }

    /**
     * Default children for the bikes findBikeEntry places in the cup tree. RAINBOW and MOON get
     * none here; the catch paths in isBikeAvailable and setBikeFlag add one when first needed.
     */
    private synchronized DataNode createWorldCupBikesNode() {
        DataNode bikesNode = new DataNode(lookupKeyName(bikesNodeName));
        bikesNode.addChild(createBikeNodeFor(bikeUltraKey));
        bikesNode.addChild(createBikeNodeFor(bikeZombieKey));
        bikesNode.addChild(createBikeNodeFor(bikeArmyKey));
        bikesNode.addChild(createBikeNodeFor(bikeHalloweenKey));
        bikesNode.addChild(createBikeNodeFor(bikeThanksgivingKey));
        bikesNode.addChild(createBikeNodeFor(bikeSantaKey));
        bikesNode.addChild(createBikeNodeFor(bikeEasterKey));
        bikesNode.addChild(createBikeNodeFor(bikeSuperBowlKey));
        bikesNode.addChild(createBikeNodeFor(bikeJulyFourthKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupAustraliaKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupBrazilKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupUsaKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupFranceKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupGermanyKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupJapanKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupNetherlandsKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupSpainKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupEnglandKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupArgentinaKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupBelgiumKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupItalyKey));
        bikesNode.addChild(createBikeNodeFor(bikeWorldCupMexicoKey));
        bikesNode.addChild(createBikeNodeFor(bikeIndexHolderKey));
        bikesNode.addChild(createBikeNodeFor(bikeSantaHogKey));
        bikesNode.addChild(createBikeNodeFor(bikeValentinesKey));
        return bikesNode;
    }

    /**
     * Coins and the three gem totals start at 0; item scores are added on their first read or
     * write.
     */
    private synchronized DataNode createWorldCupNode() {
        DataNode worldCupNode = new DataNode(lookupKeyName(worldCupNodeName));
        worldCupNode.putInteger(lookupKeyName(coinsKey), getDefaultInt());
        worldCupNode.putInteger(lookupKeyName(bonusGemsKey), getDefaultCount());
        worldCupNode.putInteger(lookupKeyName(purchasedGemsKey), getDefaultCount());
        worldCupNode.putInteger(lookupKeyName(spentGemsKey), getDefaultInt());
        return worldCupNode;
    }

    private synchronized DataNode createPlayerNode() {
        DataNode playerNode = new DataNode(lookupKeyName(playerNodeName));
        playerNode.putString(lookupKeyName(playerNameKey), "");
        playerNode.putString(lookupKeyName(playerIdKey), "");
        return playerNode;
    }

    /**
     * root is assigned first because clearLevelFlag and lockBike, called below, read it. Groups
     * come from WorldRegistry.allLevelIds plus 999. Level 1's lock flag is set false, bike 1 of
     * level 1 is cleared, the current bike is set to REGULAR in the cup tree, and both files are
     * saved.
     */
    private synchronized DataNode createRoot() {
        root = new DataNode(lookupKeyName(rootNodeName));
        root.addChild(createBikesNode());
        root.addChild(createSettingsNode(defaultAvailable));
        root.addChild(createStatsNode());

        for (int levelId : WorldRegistry.allLevelIds) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + levelId));
        }

        // Group 999 is the one LevelEditor edits; it is added whether or not the registry lists
        // it.
        root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "999"));
        clearLevelFlag(1);
        lockBike(1, 1);
        // setCurrentBike works on cupRoot, so building the main tree can also reload or build the
        // cup tree.
        setCurrentBike(Bike.BikeType.REGULAR);
        saveAllAsync();
        return root;
    }

    // Adds level nodes that older saves do not contain
    private synchronized void ensureLevelNodes() {
        // Adds groups 7 to 11, 13 to 15 and 999 when absent; loadData runs this after every
        // main-file read, and no other ids are checked here.
        if (root.getChild(lookupKeyName(levelNodePrefix) + "7") == null) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "7"));
        }
        if (root.getChild(lookupKeyName(levelNodePrefix) + "8") == null) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "8"));
        }
        if (root.getChild(lookupKeyName(levelNodePrefix) + "9") == null) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "9"));
        }
        if (root.getChild(lookupKeyName(levelNodePrefix) + "10") == null) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "10"));
        }
        if (root.getChild(lookupKeyName(levelNodePrefix) + "11") == null) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "11"));
        }
        if (root.getChild(lookupKeyName(levelNodePrefix) + "13") == null) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "13"));
        }
        if (root.getChild(lookupKeyName(levelNodePrefix) + "14") == null) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "14"));
        }
        if (root.getChild(lookupKeyName(levelNodePrefix) + "15") == null) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "15"));
        }
        if (root.getChild(lookupKeyName(levelNodePrefix) + "999") == null) {
            root.addChild(createLevelGroupNode(lookupKeyName(levelNodePrefix) + "999"));
        }
    }

    /**
     * Maps a type to its key id and the tree holding its child, reading the current root or
     * cupRoot reference, which may be null. Base bikes live in root, all others in cupRoot with
     * useCupRoot set so callers reload and rebuild the right file. REGULAR and any unlisted type
     * return null.
     */
    private BikeSlot findBikeEntry(Bike.BikeType bikeType) {
        BikeSlot slot = new BikeSlot();
        switch (bikeType) {
            case KIDS:
                slot.bikeKeyIndex = bikeKidsKey;
                slot.bikeRoot = root;
                break;
            case GHOST:
                slot.bikeKeyIndex = bikeGhostKey;
                slot.bikeRoot = root;
                break;
            case SUPER:
                slot.bikeKeyIndex = bikeSuperKey;
                slot.bikeRoot = root;
                break;
            case GIRL:
                slot.bikeKeyIndex = bikeGirlKey;
                slot.bikeRoot = root;
                break;
            case RETRO:
                slot.bikeKeyIndex = bikeRetroKey;
                slot.bikeRoot = root;
                break;
            case ACROBATIC:
                slot.bikeKeyIndex = bikeAcrobaticKey;
                slot.bikeRoot = root;
                break;
            case BRONZE:
                slot.bikeKeyIndex = bikeBronzeKey;
                slot.bikeRoot = root;
                break;
            case NINJA:
                slot.bikeKeyIndex = bikeNinjaKey;
                slot.bikeRoot = root;
                break;
            case SPAM:
                slot.bikeKeyIndex = bikeSpamKey;
                slot.bikeRoot = root;
                break;
            case COP:
                slot.bikeKeyIndex = bikeCopKey;
                slot.bikeRoot = root;
                break;
            case SILVER:
                slot.bikeKeyIndex = bikeSilverKey;
                slot.bikeRoot = root;
                break;
            case BEAT:
                slot.bikeKeyIndex = bikeBeatKey;
                slot.bikeRoot = root;
                break;
            case GOLD:
                slot.bikeKeyIndex = bikeGoldKey;
                slot.bikeRoot = root;
                break;
            case ULTRA:
                slot.bikeKeyIndex = bikeUltraKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case ZOMBIE:
                slot.bikeKeyIndex = bikeZombieKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case ARMY:
                slot.bikeKeyIndex = bikeArmyKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case HALLOWEEN:
                slot.bikeKeyIndex = bikeHalloweenKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case THANKSGIVING:
                slot.bikeKeyIndex = bikeThanksgivingKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case SANTA:
                slot.bikeKeyIndex = bikeSantaKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case EASTER:
                slot.bikeKeyIndex = bikeEasterKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case SUPER_BOWL:
                slot.bikeKeyIndex = bikeSuperBowlKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case JULY_FOURTH:
                slot.bikeKeyIndex = bikeJulyFourthKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case SANTA_HOG:
                slot.bikeKeyIndex = bikeSantaHogKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case VALENTINES:
                slot.bikeKeyIndex = bikeValentinesKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_AUSTRALIA:
                slot.bikeKeyIndex = bikeWorldCupAustraliaKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_BRAZIL:
                slot.bikeKeyIndex = bikeWorldCupBrazilKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_USA:
                slot.bikeKeyIndex = bikeWorldCupUsaKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_FRANCE:
                slot.bikeKeyIndex = bikeWorldCupFranceKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_GERMANY:
                slot.bikeKeyIndex = bikeWorldCupGermanyKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_JAPAN:
                slot.bikeKeyIndex = bikeWorldCupJapanKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_NETHERLANDS:
                slot.bikeKeyIndex = bikeWorldCupNetherlandsKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_SPAIN:
                slot.bikeKeyIndex = bikeWorldCupSpainKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_ENGLAND:
                slot.bikeKeyIndex = bikeWorldCupEnglandKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_ARGENTINA:
                slot.bikeKeyIndex = bikeWorldCupArgentinaKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_ITALY:
                slot.bikeKeyIndex = bikeWorldCupItalyKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_BELGIUM:
                slot.bikeKeyIndex = bikeWorldCupBelgiumKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case WORLDCUP_MEXICO:
                slot.bikeKeyIndex = bikeWorldCupMexicoKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case RAINBOW:
                slot.bikeKeyIndex = bikeRainbowKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case MOON:
                slot.bikeKeyIndex = bikeMoonKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            case NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER:
                slot.bikeKeyIndex = bikeIndexHolderKey;
                slot.bikeRoot = cupRoot;
                slot.useCupRoot = true;
                break;
            default:
                return null;
        }
        return slot;
    }

    /**
     * Reads the special or the regular counter. A null stats node is replaced and both files
     * saved, while an absent value is stored as 0 without a save.
     */
    private synchronized int getLevelCount(boolean isSpecial) {
        DataNode statsNode;

        try {
            statsNode = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            statsNode = root.getChild(lookupKeyName(statsNodeName));
        }

        // Regular is the default; only a true flag switches to the special key.
        String counterKey = lookupKeyName(regularCounterKey);
        if (isSpecial) {
            counterKey = lookupKeyName(specialCounterKey);
        }

        Integer count;
        try {
            count = statsNode.getInteger(counterKey);
        } catch (NullPointerException e) {
            count = 0;
            statsNode = createStatsNode();
            root.addChild(statsNode);
            saveAllAsync();
        }

        if (count == null) {
            count = 0;
            statsNode.putInteger(counterKey, 0);
        }

        return count.intValue();
    }

    /**
     * Raw-name form of getCupScore used for coins and gems, with the same defaults but without the
     * keysBlank shortcut.
     */
    private synchronized int getCupScoreInt(String keyName) {
        DataNode worldCupNode;

        try {
            worldCupNode = cupRoot.getChild(lookupKeyName(worldCupNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (cupRoot == null) {
                cupRoot = createCupRoot();
            }
            worldCupNode = cupRoot.getChild(lookupKeyName(worldCupNodeName));
        }

        Integer scoreValue;
        try {
            scoreValue = worldCupNode.getInteger(keyName);
        } catch (NullPointerException e) {
            scoreValue = 0;
            worldCupNode = createWorldCupNode();
            cupRoot.addChild(worldCupNode);
            saveAsync(isWorldCupReady());
        }

        if (scoreValue == null) {
            scoreValue = 0;
            worldCupNode.putInteger(keyName, 0);
        }

        return scoreValue.intValue();
    }

    /**
     * Reads playedCountKey and writes it back one higher, saving through setRacesPlayed.
     */
    private synchronized void incrementPlayedCount() {
        setRacesPlayed(getTotalDeaths() + 1);
    }

    /**
     * Adds one to the chosen counter and saves the main file: a count of 4 becomes 5.
     */
    private synchronized void incrementCounter(boolean isSpecial) {
        int newCount = getLevelCount(isSpecial) + 1;
        DataNode statsNode;

        try {
            statsNode = root.getChild(lookupKeyName(statsNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (root == null) {
                createRoot();
            }
            statsNode = root.getChild(lookupKeyName(statsNodeName));
        }

        String counterKey = lookupKeyName(regularCounterKey);
        if (isSpecial) {
            counterKey = lookupKeyName(specialCounterKey);
        }

        try {
            statsNode.putInteger(counterKey, newCount);
        } catch (NullPointerException e) {
            DataNode node = createStatsNode();
            root.addChild(node);
            node.putInteger(counterKey, newCount);
        }

        saveAsync(false);
    }

    /**
     * One thread writes the main file and then the cup file, in that order; each write takes the
     * instance lock separately, so other calls may run between them.
     */
    private synchronized void saveAllAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameProgress.this.writeData(false);
                GameProgress.this.writeData(true);
            }
        }).start();
    }

    /**
     * A new thread per call, so a burst of changes queues several writes behind the lock, each
     * writing its whole tree.
     */
    private synchronized void saveAsync(final boolean useEncrypted) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                GameProgress.this.writeData(useEncrypted);
            }
        }).start();
    }

    /**
     * Like setCupScore but keyed by item; with save false the caller batches, as
     * updateWorldCupScores does.
     */
    private synchronized void setWorldCupScore(CupItemKey key, int score, boolean save) {
        DataNode worldCupNode;

        try {
            worldCupNode = cupRoot.getChild(lookupKeyName(worldCupNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (cupRoot == null) {
                cupRoot = createCupRoot();
            }
            worldCupNode = cupRoot.getChild(lookupKeyName(worldCupNodeName));
        }

        String keyName = cupItemKeyNames.get(key);

        try {
            worldCupNode.putInteger(keyName, score);
        } catch (NullPointerException e) {
            DataNode node = createWorldCupNode();
            cupRoot.addChild(node);
            node.putInteger(keyName, score);
        }

        if (save) {
            saveAsync(isWorldCupReady());
        }
    }

    /**
     * Writes one raw value in the world-cup node and saves the cup file on each call; a null
     * world-cup node is replaced with defaults first.
     */
    private synchronized void setCupScore(String keyName, int score) {
        DataNode worldCupNode;

        try {
            worldCupNode = cupRoot.getChild(lookupKeyName(worldCupNodeName));
        } catch (NullPointerException e) {
            AnalyticsTracker.getInstance().logError(e);
            reloadAll();
            if (cupRoot == null) {
                cupRoot = createCupRoot();
            }
            worldCupNode = cupRoot.getChild(lookupKeyName(worldCupNodeName));
        }

        try {
            worldCupNode.putInteger(keyName, score);
        } catch (NullPointerException e) {
            DataNode node = createWorldCupNode();
            cupRoot.addChild(node);
            node.putInteger(keyName, score);
        }

        saveAsync(isWorldCupReady());
    }

    /**
     * Result of findBikeEntry: bikeKeyIndex is a random key id, not an index; bikeRoot is the tree
     * reference taken at lookup and may be null; useCupRoot selects which file to reload or
     * rebuild.
     */
    private static class BikeSlot {
        public int bikeKeyIndex;
        public DataNode bikeRoot;
        public boolean useCupRoot = false;
    }

    /**
     * Called from a separate thread by setCurrentBike, so an implementation must not assume the
     * caller's thread.
     */
    public interface ProgressListener {
        void onBikeChanged(Bike.BikeType bikeType);
    }

    /**
     * Edits level 999 only, without taking the GameProgress lock.
     */
    public class LevelEditor {
        /**
         * Removes one bike child from level 999, subtracts its best score from the level's star
         * total, renames the following children down by one, then saves both files. With bike 2
         * and keys 5, children 3, 4 and 5 become 2, 3 and 4. An absent star total or best score
         * throws NullPointerException out of this method.
         */
        public void deleteBikeAt(int world, int bike, int keys) {
            this.checkWorld(world);
            DataNode lvl = GameProgress.this.root.getChild(GameProgress.lookupKeyName(GameProgress.levelNodePrefix) + world);
            if (lvl != null) {
                DataNode bikeNode = lvl.getChild(GameProgress.lookupKeyName(GameProgress.bikeInLevelPrefix) + bike);
                if (bikeNode != null) {
                    // Lowering the total by the removed child's best score keeps it equal to the
                    // sum updateBikeScore built up: a total of 7 with a best of 3 becomes 4.
                    lvl.putInteger(GameProgress.lookupKeyName(GameProgress.levelStarsKey),
                            lvl.getInteger(GameProgress.lookupKeyName(GameProgress.levelStarsKey)).intValue()
                                    - bikeNode.getInteger(GameProgress.lookupKeyName(GameProgress.bestScoreKey)).intValue());
                    // The key is taken from the child itself, so exactly the stored name is
                    // removed.
                    lvl.removeChild(bikeNode.getKey());

                    // Shift the following bikes down by one slot
                    for (int i = bike + 1; i < keys + 1; i++) {
                        // Rename failures, such as an absent child, are ignored so the loop
                        // carries on with the next index.
                        try {
                            lvl.changeChildKey(GameProgress.lookupKeyName(GameProgress.bikeInLevelPrefix) + i, GameProgress.lookupKeyName(GameProgress.bikeInLevelPrefix) + (i - 1));
                        } catch (Exception e) {
                        }
                    }
                }

                GameProgress.this.saveAllAsync();
            }
        }

        /**
         * Any world but 999 is rejected before root is touched.
         */
        private void checkWorld(int index) {
            if (index != 999) {
                throw new IllegalArgumentException("Invalid world for LevelEditor");
            }
        }
    }

}
