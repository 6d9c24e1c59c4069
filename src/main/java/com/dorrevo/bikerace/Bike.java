/*
 * Models a rider's bike as three point bodies, a torso and two wheels, tied by distance springs,
 * and pushes them against straight board segments given by start and end points. Static
 * initializers build per-type tables of category, powers and a hog flag, plus lists that group the
 * types. Factory methods pick tuning numbers per type and feed one of four chained constructors;
 * create dispatches by type, while createWithFlags and createForType build from flags. setState
 * picks the drive or brake mode, and the compute methods then apply it through solveWheelContact.
 * The nested BikeType enum resolves shop names, ids, prices, descriptions, icons and top speeds
 * from Android resources.
 */
package com.dorrevo.bikerace;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.RectF;

import com.dorrevo.bikerace.abtest.ABTestManager;
import com.dorrevo.bikerace.fest.BikePower;
import com.dorrevo.bikerace.fest.DefaultFestCatalog;
import com.dorrevo.bikerace.fest.FestRank;
import com.dorrevo.bikerace.fest.FestResources;
import com.dorrevo.engine.geometry.GeometryUtils;
import com.dorrevo.engine.geometry.Vector2;
import com.dorrevo.engine.graphics.Color2;
import com.dorrevo.engine.physics.DistanceConstraint;
import com.dorrevo.engine.physics.PhysicsBody;
import com.dorrevo.engine.physics.PhysicsRig;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tuning numbers are fixed at construction, while state, body positions and the rig change as the
 * bike runs; copyAt builds a fresh bike from the tuning numbers alone. The state field starts null
 * and becomes IDLE only through reset, so a bike from create or a single-type factory has a null
 * state until reset or setState runs. The contact methods compare state with ==, so a null state
 * simply matches no mode.
 */
@SuppressLint("FloatMath")
public class Bike {
    /**
     * Filled by the first static block and read by the third, which calls get(t).equals(...) for
     * each BikeType constant; a constant added without an entry here makes get return null and
     * class initialization fail with a NullPointerException.
     */
    public static final Map<BikeType, BikeCategory> categoryByType;
    /**
     * Types whose isBasic returns true, in enum declaration order.
     */
    public final static List<BikeType> basicTypes;
    /**
     * Types whose isWorldCup returns true and isBasic false; the else-if in the third static block
     * keeps this list and basicTypes disjoint.
     */
    public final static List<BikeType> eventTypes;
    /**
     * Types mapped to BikeCategory.NORMAL whatever their group, so it mixes basic types such as
     * REGULAR, world cup types such as WORLDCUP_NETHERLANDS, holiday types and fest types such as
     * FEST_COMMON1.
     */
    public final static List<BikeType> normalTypes;
    /**
     * True only for the nine fest types flagged in the third static block and false for every
     * other constant. The constructor copies it into isHog and createForType uses it to choose the
     * longer hog wheel offsets. It is built apart from categoryByType and traitsByType, so none of
     * the three tables is derived from another.
     */
    private static final Map<BikeType, Boolean> hogTypes;
    /**
     * Gravity vectors shared by every bike that uses them: constructors store the reference itself
     * and getGravity returns it, so writing into one would change gravity for all bikes holding
     * it. Magnitudes run from 3 for kids to 6 for super, with 4 as the default.
     */
    protected static final Vector2 gravityDefault = new Vector2(0, -4.0f);
    protected static final Vector2 gravityKids = new Vector2(0, -3.0f);
    protected static final Vector2 gravitySuper = new Vector2(0, -6.0f);
    protected static final Vector2 gravityAustralia = new Vector2(0, -4.2f);
    protected static final Vector2 gravityItaly = new Vector2(0, -4.3f);
    protected static final Vector2 gravityBrazil = new Vector2(0, -4.5f);
    protected static final Vector2 gravityEngland = new Vector2(0, -5.0f);
    protected static final Vector2 gravityUsa = new Vector2(0, -5.8f);
    /**
     * The torso body. setRig may swap it for another rig's torso; a crash removes it from rig but
     * this reference stays set, so getTorsoPosition and applyInput still act on it.
     */
    public PhysicsBody body = null;
    public PhysicsBody rearWheel = null;
    public PhysicsBody frontWheel = null;
    /**
     * Holds the three bodies in the order torso, rear wheel, front wheel; the constructor, reset
     * and getBodyCopy all add them in that order.
     */
    public PhysicsRig rig = null;
    /**
     * When set, frameTouchesBoard always returns false.
     */
    public boolean ignoresWalls = false;
    /**
     * When false, computeTorsoForce returns 0 without testing the board, so the torso never gets
     * contact or braking forces.
     */
    protected boolean canPedal = true;
    /**
     * Chooses what BRAKING means. False: setState stops both wheels and solveWheelContact pushes
     * against the motion. True: setState spins the front wheel opposite to accelerating, and the
     * compute methods run the drive path with the push flipped.
     */
    public boolean reverseBraking = false;
    /**
     * Gates rear wheel drive: computeRearWheelForce accelerates or reverse-drives the rear wheel
     * only when this is true and the rider is not jumping, so with it false only the front wheel
     * is driven. createWithFlags sets it from fastPedal.
     */
    public boolean wheelieAllowed = false;
    /**
     * Set by the constructor from hogTypes; no factory passes it.
     */
    public boolean isHog = false;
    public float springStiffness = 1600;
    public float springDamping = 40;
    /**
     * The first three springs hold torso-to-wheel and wheel-to-wheel distances and run in
     * updateConstraints; headSpring, with rest length 0.1, is used only by solveWheelContact,
     * between a body and the anchor placed on the board.
     */
    protected DistanceConstraint rearSpring = null;
    protected DistanceConstraint frontSpring = null;
    protected DistanceConstraint frameSpring = null;
    protected DistanceConstraint headSpring = null;
    /**
     * Colour data for drawing, set and read only through the accessors; copyAt does not carry it
     * over.
     */
    protected Color2 renderData = null;
    /**
     * Scratch vectors shared by the constructor, frameTouchesBoard, applyInput and solveWheelContact. A
     * method must not call another that writes the same vector while it still needs its contents.
     */
    protected Vector2 tmpVec = new Vector2();
    // Scratch variables for the engine side.
    protected Vector2 tmpTangent = new Vector2();
    /**
     * Holds the drive or brake push computed in solveWheelContact before it is added to the body's
     * velocity.
     */
    protected Vector2 tmpImpulse = new Vector2();
    /**
     * Holds the vector from the contact point to the body in solveWheelContact, used for the spin
     * rate.
     */
    protected Vector2 tmpAngle = new Vector2();
    /**
     * Overwritten by every isNearBoard call with the board's grown bounding box.
     */
    protected RectF contactRect = new RectF();
    protected RectF boundsRect = new RectF();
    /**
     * A body of mass 1e9 that solveWheelContact moves onto the closest board point before each
     * contact solve, serving as the board-side end of headSpring. Its initializer uses tmpVec,
     * which is already non-null because field initializers run in declaration order.
     */
    protected PhysicsBody anchor = new PhysicsBody(tmpVec, tmpVec, 1e9f, 0, 0);
    /**
     * Horizontal distance of each wheel from the torso: positive for the rear wheel and negative
     * for the front in every factory, e.g. 0.17 and -0.2, so the frame length rearOffset -
     * frontOffset stays positive. applyInput and reset reuse them to place the wheels.
     */
    protected float rearOffset;
    protected float frontOffset;
    /**
     * Start positions around the bike's offset point: wheels 0.1 above it and the torso 0.42
     * above, a 0.32 drop that the spring rest lengths are built from. reset rewrites these vectors
     * in place for a new position.
     */
    protected Vector2 rearOffsetVec;
    protected Vector2 frontOffsetVec;
    protected Vector2 torsoOffset;
    public float mass;
    /**
     * maxSteer and steerForce bound and size the drive push in solveWheelContact, pedalForce sizes
     * the brake push there, and brakeForce is the wheel spin rate that setState assigns when
     * accelerating or reverse braking.
     */
    protected float maxSteer;
    protected float steerForce;
    protected float pedalForce;
    protected float brakeForce;
    protected BikeType type;
    protected Vector2 gravity;
    /**
     * Null until reset or setState; CRASHED stops the frame springs and frame contact and removes
     * the torso from rig.
     */
    protected RiderState state;
    /**
     * variant is set only through the longest constructor and survives copyAt; tier is set only
     * through setTier and does not.
     */
    protected int variant;
    protected int tier;

    static {
        // Category per type. Several types share one, and a fest type with an EXTRACHANCE power
        // reuses the category of the same combination without it: FEST_HOG_EXTRACHANCE maps to HOG
        // and FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO to FEST_HOG_ALLWHEEL_TURBO, since BikeCategory
        // has no EXTRACHANCE value.
        Map<BikeType, BikeCategory> aux = new HashMap<BikeType, Bike.BikeCategory>();

        aux.put(BikeType.REGULAR, BikeCategory.NORMAL);
        aux.put(BikeType.SUPER, BikeCategory.SUPER);
        aux.put(BikeType.KIDS, BikeCategory.KIDS);
        aux.put(BikeType.GHOST, BikeCategory.GHOST);
        aux.put(BikeType.NINJA, BikeCategory.NORMAL);
        aux.put(BikeType.COP, BikeCategory.NORMAL);
        aux.put(BikeType.RETRO, BikeCategory.NORMAL);
        aux.put(BikeType.BRONZE, BikeCategory.NORMAL);
        aux.put(BikeType.SILVER, BikeCategory.NORMAL);
        aux.put(BikeType.GOLD, BikeCategory.NORMAL);
        aux.put(BikeType.GIRL, BikeCategory.NORMAL);
        aux.put(BikeType.ACROBATIC, BikeCategory.ACROBATIC);
        aux.put(BikeType.BEAT, BikeCategory.HOG);
        aux.put(BikeType.SPAM, BikeCategory.NORMAL);
        aux.put(BikeType.ULTRA, BikeCategory.ULTRA);
        aux.put(BikeType.ZOMBIE, BikeCategory.ZOMBIE);
        aux.put(BikeType.ARMY, BikeCategory.HOG);
        aux.put(BikeType.HALLOWEEN, BikeCategory.NORMAL);
        aux.put(BikeType.THANKSGIVING, BikeCategory.NORMAL);
        aux.put(BikeType.SANTA, BikeCategory.REVERSE);
        aux.put(BikeType.SANTA_HOG, BikeCategory.FEST_ACROBATIC_HOG);
        aux.put(BikeType.EASTER, BikeCategory.NORMAL);
        aux.put(BikeType.NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER, BikeCategory.NORMAL); // The index holder only.
        aux.put(BikeType.WORLDCUP_USA, BikeCategory.WORLDCUP_USA);
        aux.put(BikeType.WORLDCUP_ENGLAND, BikeCategory.WORLDCUP_ENGLAND);
        aux.put(BikeType.WORLDCUP_AUSTRALIA, BikeCategory.WORLDCUP_AUSTRALIA);
        aux.put(BikeType.WORLDCUP_NETHERLANDS, BikeCategory.NORMAL);
        aux.put(BikeType.WORLDCUP_FRANCE, BikeCategory.NORMAL);
        aux.put(BikeType.WORLDCUP_GERMANY, BikeCategory.NORMAL);
        aux.put(BikeType.WORLDCUP_BRAZIL, BikeCategory.WORLDCUP_BRAZIL);
        aux.put(BikeType.WORLDCUP_SPAIN, BikeCategory.NORMAL);
        aux.put(BikeType.WORLDCUP_JAPAN, BikeCategory.NORMAL);
        aux.put(BikeType.WORLDCUP_BELGIUM, BikeCategory.NORMAL);
        aux.put(BikeType.WORLDCUP_MEXICO, BikeCategory.NORMAL);
        aux.put(BikeType.WORLDCUP_ITALY, BikeCategory.WORLDCUP_ITALY);
        aux.put(BikeType.WORLDCUP_ARGENTINA, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_COMMON1, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_PRE_REVERSE, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_PRE_UNBREAKABLE, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_PRE_ACROBATIC, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_PRE_HOG, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_PRE_ALLWHEEL, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_PRE_GHOST, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_PRE_EXTRACHANCE, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_PRE_TURBO, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_COMMON2, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_REVERSE, BikeCategory.REVERSE);
        aux.put(BikeType.FEST_UNBREAKABLE, BikeCategory.ZOMBIE);
        aux.put(BikeType.FEST_ACROBATIC, BikeCategory.ACROBATIC);
        aux.put(BikeType.FEST_HOG, BikeCategory.HOG);
        aux.put(BikeType.FEST_ALLWHEEL, BikeCategory.FEST_ALLWHEEL);
        aux.put(BikeType.FEST_GHOST, BikeCategory.GHOST);
        aux.put(BikeType.FEST_EXTRACHANCE, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_TURBO, BikeCategory.FEST_TURBO);
        aux.put(BikeType.FEST_COMMON3, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_ACROBATIC_TURBO, BikeCategory.FEST_ACROBATIC_TURBO);
        aux.put(BikeType.FEST_REVERSE_GHOST, BikeCategory.FEST_REVERSE_GHOST);
        aux.put(BikeType.FEST_UNBREAKABLE_ACROBATIC, BikeCategory.FEST_UNBREAKABLE_ACROBATIC);
        aux.put(BikeType.FEST_REVERSE_UNBREAKABLE, BikeCategory.FEST_REVERSE_UNBREAKABLE);
        aux.put(BikeType.FEST_ACROBATIC_HOG, BikeCategory.FEST_ACROBATIC_HOG);
        aux.put(BikeType.FEST_ALLWHEEL_TURBO, BikeCategory.FEST_ALLWHEEL_TURBO);
        aux.put(BikeType.FEST_HOG_ALLWHEEL, BikeCategory.FEST_HOG_ALLWHEEL);
        aux.put(BikeType.FEST_HOG_EXTRACHANCE, BikeCategory.HOG);
        aux.put(BikeType.FEST_COMMON4, BikeCategory.NORMAL);
        aux.put(BikeType.FEST_REVERSE_GHOST_TURBO, BikeCategory.FEST_REVERSE_GHOST_TURBO);
        aux.put(BikeType.FEST_REVERSE_ACROBATIC_GHOST, BikeCategory.FEST_REVERSE_ACROBATIC_GHOST);
        aux.put(BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC, BikeCategory.FEST_REVERSE_UNBREAKABLE_ACROBATIC);
        aux.put(BikeType.FEST_UNBREAKABLE_ACROBATIC_HOG, BikeCategory.FEST_UNBREAKABLE_ACROBATIC_HOG);
        aux.put(BikeType.FEST_HOG_ALLWHEEL_TURBO, BikeCategory.FEST_HOG_ALLWHEEL_TURBO);
        aux.put(BikeType.FEST_HOG_ALLWHEEL_EXTRA_CHANCE, BikeCategory.FEST_HOG_ALLWHEEL);
        aux.put(BikeType.FEST_REVERSE_ACROBATIC_GHOST_TURBO, BikeCategory.FEST_REVERSE_ACROBATIC_GHOST_TURBO);
        aux.put(BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG, BikeCategory.FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG);
        aux.put(BikeType.FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO, BikeCategory.FEST_HOG_ALLWHEEL_TURBO);
        aux.put(BikeType.SUPER_BOWL, BikeCategory.NORMAL);
        aux.put(BikeType.JULY_FOURTH, BikeCategory.ACROBATIC);
        aux.put(BikeType.VALENTINES, BikeCategory.NORMAL);
        aux.put(BikeType.DUEL_BLUE, BikeCategory.NORMAL);
        aux.put(BikeType.DUEL_RED, BikeCategory.NORMAL);
        aux.put(BikeType.RAINBOW, BikeCategory.NORMAL);
        aux.put(BikeType.MOON, BikeCategory.NORMAL);
        // Only this unmodifiable view escapes; aux has no other reference once the block ends.
        categoryByType = Collections.unmodifiableMap(aux);
    }

    static {
        // Powers per type. The map view is unmodifiable but the arrays inside are not, so a caller
        // reading an array must not write into it. An empty array marks a type with no power; KIDS
        // lists UNBREAKABLE and LOWGRAVITY, in line with the gravityKids vector createKids passes.
        Map<BikeType, BikePower[]> aux = new HashMap<BikeType, BikePower[]>();
        aux.put(BikeType.REGULAR, new BikePower[]{});
        aux.put(BikeType.SUPER, new BikePower[]{BikePower.UNBREAKABLE});
        aux.put(BikeType.KIDS, new BikePower[]{BikePower.UNBREAKABLE, BikePower.LOWGRAVITY});
        aux.put(BikeType.GHOST, new BikePower[]{BikePower.GHOST});
        aux.put(BikeType.NINJA, new BikePower[]{});
        aux.put(BikeType.COP, new BikePower[]{});
        aux.put(BikeType.RETRO, new BikePower[]{});
        aux.put(BikeType.BRONZE, new BikePower[]{});
        aux.put(BikeType.SILVER, new BikePower[]{});
        aux.put(BikeType.GOLD, new BikePower[]{});
        aux.put(BikeType.GIRL, new BikePower[]{});
        aux.put(BikeType.ACROBATIC, new BikePower[]{BikePower.ACROBATIC});
        aux.put(BikeType.BEAT, new BikePower[]{BikePower.HOG});
        aux.put(BikeType.SPAM, new BikePower[]{});
        aux.put(BikeType.ULTRA, new BikePower[]{BikePower.GHOST, BikePower.HOG, BikePower.ACROBATIC});
        aux.put(BikeType.ZOMBIE, new BikePower[]{BikePower.UNBREAKABLE});
        aux.put(BikeType.ARMY, new BikePower[]{BikePower.HOG});
        aux.put(BikeType.HALLOWEEN, new BikePower[]{});
        aux.put(BikeType.THANKSGIVING, new BikePower[]{});
        aux.put(BikeType.SANTA, new BikePower[]{BikePower.REVERSE});
        aux.put(BikeType.SANTA_HOG, new BikePower[]{BikePower.REVERSE, BikePower.HOG, BikePower.ACROBATIC});
        aux.put(BikeType.EASTER, new BikePower[]{});
        aux.put(BikeType.NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER, new BikePower[]{}); // The index holder only.
        aux.put(BikeType.WORLDCUP_USA, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_ENGLAND, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_AUSTRALIA, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_NETHERLANDS, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_FRANCE, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_GERMANY, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_BRAZIL, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_SPAIN, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_JAPAN, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_BELGIUM, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_MEXICO, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_ITALY, new BikePower[]{});
        aux.put(BikeType.WORLDCUP_ARGENTINA, new BikePower[]{});
        aux.put(BikeType.FEST_COMMON1, new BikePower[]{});
        aux.put(BikeType.FEST_PRE_REVERSE, new BikePower[]{});
        aux.put(BikeType.FEST_PRE_UNBREAKABLE, new BikePower[]{});
        aux.put(BikeType.FEST_PRE_ACROBATIC, new BikePower[]{});
        aux.put(BikeType.FEST_PRE_HOG, new BikePower[]{});
        aux.put(BikeType.FEST_PRE_ALLWHEEL, new BikePower[]{});
        aux.put(BikeType.FEST_PRE_GHOST, new BikePower[]{});
        aux.put(BikeType.FEST_PRE_EXTRACHANCE, new BikePower[]{});
        aux.put(BikeType.FEST_PRE_TURBO, new BikePower[]{});
        aux.put(BikeType.FEST_COMMON2, new BikePower[]{});
        aux.put(BikeType.FEST_REVERSE, new BikePower[]{BikePower.REVERSE});
        aux.put(BikeType.FEST_UNBREAKABLE, new BikePower[]{BikePower.UNBREAKABLE});
        aux.put(BikeType.FEST_ACROBATIC, new BikePower[]{BikePower.ACROBATIC});
        aux.put(BikeType.FEST_HOG, new BikePower[]{BikePower.HOG});
        aux.put(BikeType.FEST_ALLWHEEL, new BikePower[]{BikePower.ALLWHEEL});
        aux.put(BikeType.FEST_GHOST, new BikePower[]{BikePower.GHOST});
        aux.put(BikeType.FEST_EXTRACHANCE, new BikePower[]{BikePower.EXTRACHANCE});
        aux.put(BikeType.FEST_TURBO, new BikePower[]{BikePower.TURBO});
        aux.put(BikeType.FEST_COMMON3, new BikePower[]{});
        aux.put(BikeType.FEST_ACROBATIC_TURBO, new BikePower[]{BikePower.TURBO, BikePower.ACROBATIC});
        aux.put(BikeType.FEST_REVERSE_GHOST, new BikePower[]{BikePower.REVERSE, BikePower.GHOST});
        aux.put(BikeType.FEST_UNBREAKABLE_ACROBATIC, new BikePower[]{BikePower.UNBREAKABLE, BikePower.ACROBATIC});
        aux.put(BikeType.FEST_REVERSE_UNBREAKABLE, new BikePower[]{BikePower.REVERSE, BikePower.UNBREAKABLE});
        aux.put(BikeType.FEST_ACROBATIC_HOG, new BikePower[]{BikePower.ACROBATIC, BikePower.HOG});
        aux.put(BikeType.FEST_ALLWHEEL_TURBO, new BikePower[]{BikePower.TURBO, BikePower.ALLWHEEL});
        aux.put(BikeType.FEST_HOG_ALLWHEEL, new BikePower[]{BikePower.HOG, BikePower.ALLWHEEL});
        aux.put(BikeType.FEST_HOG_EXTRACHANCE, new BikePower[]{BikePower.HOG, BikePower.EXTRACHANCE});
        aux.put(BikeType.FEST_COMMON4, new BikePower[]{});
        aux.put(BikeType.FEST_REVERSE_GHOST_TURBO, new BikePower[]{BikePower.REVERSE, BikePower.GHOST, BikePower.TURBO});
        aux.put(BikeType.FEST_REVERSE_ACROBATIC_GHOST, new BikePower[]{BikePower.REVERSE, BikePower.ACROBATIC, BikePower.GHOST});
        aux.put(BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC, new BikePower[]{BikePower.REVERSE, BikePower.UNBREAKABLE, BikePower.ACROBATIC});
        aux.put(BikeType.FEST_UNBREAKABLE_ACROBATIC_HOG, new BikePower[]{BikePower.UNBREAKABLE, BikePower.ACROBATIC, BikePower.HOG});
        aux.put(BikeType.FEST_HOG_ALLWHEEL_TURBO, new BikePower[]{BikePower.HOG, BikePower.ALLWHEEL, BikePower.TURBO});
        aux.put(BikeType.FEST_HOG_ALLWHEEL_EXTRA_CHANCE, new BikePower[]{BikePower.HOG, BikePower.ALLWHEEL, BikePower.EXTRACHANCE});
        aux.put(BikeType.FEST_REVERSE_ACROBATIC_GHOST_TURBO, new BikePower[]{BikePower.REVERSE, BikePower.ACROBATIC, BikePower.GHOST, BikePower.TURBO});
        aux.put(BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG, new BikePower[]{BikePower.REVERSE, BikePower.UNBREAKABLE, BikePower.ACROBATIC, BikePower.HOG});
        aux.put(BikeType.FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO, new BikePower[]{BikePower.HOG, BikePower.ALLWHEEL, BikePower.EXTRACHANCE, BikePower.TURBO});
        aux.put(BikeType.SUPER_BOWL, new BikePower[]{});
        aux.put(BikeType.JULY_FOURTH, new BikePower[]{BikePower.ACROBATIC});
        aux.put(BikeType.VALENTINES, new BikePower[]{});
        aux.put(BikeType.DUEL_BLUE, new BikePower[]{});
        aux.put(BikeType.DUEL_RED, new BikePower[]{});
        aux.put(BikeType.RAINBOW, new BikePower[]{});
        aux.put(BikeType.MOON, new BikePower[]{});
        // Assigns the final field declared just below; Java allows a static block to assign a
        // later-declared static final as long as nothing reads it before this point.
        traitsByType = Collections.unmodifiableMap(aux);
    }

    final public static Map<BikeType, BikePower[]> traitsByType;

    static {
        // Static blocks run in textual order, so categoryByType is already assigned when this
        // block reads it.
        List<BikeType> basicAux = new ArrayList<BikeType>();
        List<BikeType> worldCupAux = new ArrayList<BikeType>();
        List<BikeType> normalAux = new ArrayList<BikeType>();
        for (BikeType t : BikeType.values()) {
            if (t.isBasic()) {
                basicAux.add(t);
            } else if (t.isWorldCup()) {
                worldCupAux.add(t);
            }
            // Checked apart from the basic/world cup split, so a type can sit in normalTypes and
            // in one of the other two lists, as REGULAR does with basicTypes.
            if (categoryByType.get(t).equals(BikeCategory.NORMAL)) {
                normalAux.add(t);
            }
        }
        basicTypes = Collections.unmodifiableList(basicAux);
        eventTypes = Collections.unmodifiableList(worldCupAux);
        normalTypes = Collections.unmodifiableList(normalAux);

        // Seeding false for every constant first means get returns null only for a null key; the
        // puts after the loop then flag the fest hog combinations.
        Map<BikeType, Boolean> hogAux = new HashMap<BikeType, Boolean>();
        for (BikeType type : BikeType.values()) {
            hogAux.put(type, false);
        }
        hogAux.put(BikeType.FEST_HOG, true);
        hogAux.put(BikeType.FEST_ACROBATIC_HOG, true);
        hogAux.put(BikeType.FEST_HOG_ALLWHEEL, true);
        hogAux.put(BikeType.FEST_HOG_EXTRACHANCE, true);
        hogAux.put(BikeType.FEST_HOG_ALLWHEEL_TURBO, true);
        hogAux.put(BikeType.FEST_HOG_ALLWHEEL_EXTRA_CHANCE, true);
        hogAux.put(BikeType.FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO, true);
        hogAux.put(BikeType.FEST_UNBREAKABLE_ACROBATIC_HOG, true);
        hogAux.put(BikeType.FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG, true);
        hogTypes = Collections.unmodifiableMap(hogAux);
    }

    /*** Construction ***/
    protected Bike(BikeType type, float maxSteer, float steerForce, float pedalForce, float mass, float brakeForce, Vector2 offset, float rearOffset, float frontOffset, Vector2 gravity, boolean ignoresWalls, boolean canPedal) {
        // Builds the three bodies at the offset plus fixed local positions, registers them in rig,
        // copies the tuning and derives spring rest lengths. Example with offset (0,0) and offsets
        // 0.17 and -0.2: torso at (0, 0.42), rear wheel at (0.17, 0.1), front wheel at (-0.2,
        // 0.1).
        this.rearOffset = rearOffset;
        this.frontOffset = frontOffset;
        this.rearOffsetVec = new Vector2(rearOffset, 0.1f).add(offset);
        this.frontOffsetVec = new Vector2(frontOffset, 0.1f).add(offset);
        this.torsoOffset = new Vector2(0, 0.42f).add(offset);
        // One zero vector serves as the starting velocity argument for all three bodies.
        Vector2 zero = new Vector2();
        body = new PhysicsBody(tmpVec.set(torsoOffset), zero, 1, 0, 0);
        rearWheel = new PhysicsBody(tmpVec.set(rearOffsetVec), zero, 1, 0, 0);
        frontWheel = new PhysicsBody(tmpVec.set(frontOffsetVec), zero, 1, 0, 0);
        rig = new PhysicsRig();
        rig.add(body);
        rig.add(rearWheel);
        rig.add(frontWheel);
        this.mass = mass;
        this.maxSteer = maxSteer;
        this.steerForce = steerForce;
        this.pedalForce = pedalForce;
        this.brakeForce = brakeForce;
        this.ignoresWalls = ignoresWalls;
        this.canPedal = canPedal;
        this.type = type;
        this.gravity = gravity;
        // Boolean.TRUE.equals turns a missing or null entry into false.
        this.isHog = Boolean.TRUE.equals(hogTypes.get(type));
        // variant and tier start at 0; the longest constructor overwrites variant after this one
        // returns.
        this.variant = 0;
        this.tier = 0;

        // Rest lengths equal the start distance from torso to each wheel: the 0.32 drop combined
        // with the wheel's horizontal offset. For 0.17 and -0.2 that is sqrt(0.1024 + 0.0289) ≈
        // 0.362 and sqrt(0.1024 + 0.04) ≈ 0.377; for the hog offsets 0.25 and -0.285 it is about
        // 0.406 and 0.429.
        float rearSpringLength = (float) Math.sqrt((float) (Math.pow(0.32f, 2) + Math.pow(rearOffset, 2)));
        float frontSpringLength = (float) Math.sqrt((float) (Math.pow(0.32f, 2) + Math.pow(frontOffset, 2)));
        rearSpring = new DistanceConstraint(1600, 40, rearSpringLength);
        frontSpring = new DistanceConstraint(1600, 40, frontSpringLength);
        // Wheel-to-wheel rest length is the horizontal gap: 0.17 - (-0.2) = 0.37, or 0.535 with
        // the hog offsets.
        frameSpring = new DistanceConstraint(1600, 40, rearOffset - frontOffset);
        // Stiffer and more damped than the frame springs; its rest length of 0.1 equals the
        // contact radius that solveWheelContact tests against.
        headSpring = new DistanceConstraint(4900, 112, 0.1f);
    }


    /**
     * Adds reverseBraking on top of the base constructor; each longer constructor chains to the
     * next shorter one, so the base always runs first and the extra fields are set afterwards.
     */
    protected Bike(BikeType type, float maxSteer, float steerForce, float pedalForce, float mass, float brakeForce, Vector2 offset, float rearOffset, float frontOffset, Vector2 gravity, boolean ignoresWalls, boolean canPedal, boolean reverseBraking) {
        this(type, maxSteer, steerForce, pedalForce, mass, brakeForce, offset, rearOffset, frontOffset, gravity, ignoresWalls, canPedal);
        this.reverseBraking = reverseBraking;
    }


    /**
     * Adds wheelieAllowed; createWithFlags reaches it through the variant constructor.
     */
    protected Bike(BikeType type, float maxSteer, float steerForce, float pedalForce, float mass, float brakeForce, Vector2 offset, float rearOffset, float frontOffset, Vector2 gravity, boolean ignoresWalls, boolean canPedal, boolean reverseBraking, boolean wheelieAllowed) {
        this(type, maxSteer, steerForce, pedalForce, mass, brakeForce, offset, rearOffset, frontOffset, gravity, ignoresWalls, canPedal, reverseBraking);
        this.wheelieAllowed = wheelieAllowed;
    }

    /**
     * The only constructor that sets variant; createWithFlags and copyAt use it.
     */
    protected Bike(BikeType type, float maxSteer, float steerForce, float pedalForce, float mass, float brakeForce, Vector2 offset, float rearOffset, float frontOffset, Vector2 gravity, boolean ignoresWalls, boolean canPedal, boolean reverseBraking, boolean wheelieAllowed, int variant) {
        this(type, maxSteer, steerForce, pedalForce, mass, brakeForce, offset, rearOffset, frontOffset, gravity, ignoresWalls, canPedal, reverseBraking, wheelieAllowed);
        this.variant = variant;
    }

    /**
     * Dispatches each non-fest type to its factory, which passes p as the offset so the bodies
     * start around p. Null arguments throw IllegalArgumentException and fest types throw
     * UnsupportedOperationException; a type without a case of its own falls to createRegular. No
     * reset runs here, so the returned bike's state is still null.
     */
    public static Bike create(BikeType type, Vector2 p) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null!");
        }

        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }

        Bike bike = null;

        // Checked before the switch, so no fest type can reach the default branch.
        if (type.isFest()) {
            throw new UnsupportedOperationException();
        }

        switch (type) {
            case SUPER:
                bike = createSuper(p); break;
            case KIDS:
                bike = createKids(p); break;
            case GHOST:
                bike = createGhost(p); break;
            case NINJA:
                bike = createNinja(p); break;
            case COP:
                bike = createCop(p); break;
            case RETRO:
                bike = createRetro(p); break;
            case BRONZE:
                bike = createBronze(p); break;
            case SILVER:
                bike = createSilver(p); break;
            case GOLD:
                bike = createGold(p); break;
            case GIRL:
                bike = createGirl(p); break;
            case ACROBATIC:
                bike = createAcrobatic(p); break;
            case BEAT:
                bike = createBeat(p); break;
            case SPAM:
                bike = createSpam(p); break;
            case ULTRA:
                bike = createUltra(p); break;
            case ZOMBIE:
                bike = createZombie(p); break;
            case ARMY:
                bike = createArmy(p); break;
            case HALLOWEEN:
                bike = createHalloween(p); break;
            case THANKSGIVING:
                bike = createThanksgiving(p); break;
            case SANTA:
                bike = createSanta(p); break;
            case SANTA_HOG:
                bike = createSantaHog(p); break;
            case EASTER:
                bike = createEaster(p); break;
            case SUPER_BOWL:
                bike = createSuperBowl(p); break;
            case JULY_FOURTH:
                bike = createJulyFourth(p); break;
            case VALENTINES:
                bike = createValentines(p); break;
            case DUEL_BLUE:
                bike = createDuelBlue(p); break;
            case DUEL_RED:
                bike = createDuelRed(p); break;
            case RAINBOW:
                bike = createRainbow(p); break;
            case MOON:
                bike = createMoon(p); break;
            case WORLDCUP_USA:
                bike = createWorldCupUsa(p); break;
            case WORLDCUP_ENGLAND:
                bike = createWorldCupEngland(p);
                break;
            case WORLDCUP_AUSTRALIA:
                bike = createWorldCupAustralia(p);
                break;
            // These eight world cup types share default tuning through createWorldCup while
            // keeping their own type for category, traits and icon lookups.
            case WORLDCUP_MEXICO:
            case WORLDCUP_ARGENTINA:
            case WORLDCUP_SPAIN:
            case WORLDCUP_GERMANY:
            case WORLDCUP_FRANCE:
            case WORLDCUP_NETHERLANDS:
            case WORLDCUP_JAPAN:
            case WORLDCUP_BELGIUM:
                bike = createWorldCup(p, type);
                break;
            case WORLDCUP_BRAZIL:
                bike = createWorldCupBrazil(p);
                break;
            case WORLDCUP_ITALY:
                bike = createWorldCupItaly(p);
                break;
            // Gets default tuning like REGULAR but keeps its own type.
            case NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER:
                bike = createIndexHolder(p);
                break;
            case REGULAR:
            default:
                bike = createRegular(p);
                break;
        }

        return bike;
    }

    /**
     * Builds a bike from feature flags with fixed pedalForce 12 and brakeForce 2000. big switches
     * to the super numbers (maxSteer 132, steerForce 32, gravity 6), heavy sets mass 1.5,
     * hogMaterial the long offsets, reversed becomes reverseBraking and fastPedal becomes
     * wheelieAllowed. All flags false gives exactly the tuning of createRegular.
     */
    public static Bike createWithFlags(BikeType type, boolean big, boolean heavy, boolean airControl, boolean walkOnAir, boolean fastPedal, boolean reversed, boolean hogMaterial, int variant) {
        float maxSteer = (big ? 132 : 44);
        float steerForce = (big ? 32 : 16);
        Vector2 gravity = (big ? gravitySuper : gravityDefault);
        float mass = (heavy ? 1.5f : 1);
        float rearOffset = hogMaterial ? 0.25f : 0.17f;
        float frontOffset = hogMaterial ? -0.285f : -0.2f;
        // Either flag lets the frame pass through walls, but only walkOnAir without airControl
        // turns on torso contact: airControl alone or both give ignoresWalls true and canPedal
        // false; walkOnAir alone gives both true; neither gives both false.
        boolean ignoresWalls = airControl | walkOnAir;
        boolean canPedal = (walkOnAir && (!airControl));
        // The offset is a new zero vector, so the bodies start around the origin until the caller
        // moves them, as createForType does with reset.
        return new Bike(type, maxSteer, steerForce, 12, mass, 2000, new Vector2(), rearOffset, frontOffset, gravity, ignoresWalls, canPedal, reversed, fastPedal, variant);
    }

    /**
     * Regular tuning except that walls are ignored; torso contact stays off.
     */
    public static Bike createGhost(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.GHOST, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, true, false);
    }

    /**
     * Uses the weakest gravity (3), ignores walls and turns torso contact on.
     */
    public static Bike createKids(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.KIDS, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityKids, true, true);
    }

    /**
     * Baseline tuning most factories repeat: maxSteer 44, steerForce 16, pedalForce 12, mass 1,
     * brakeForce 2000, offsets 0.17 and -0.2, default gravity, solid walls and no torso contact.
     */
    public static Bike createRegular(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.REGULAR, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    /**
     * Triples the speed cap to 132 and doubles the push to 32 under gravity 6, with walls ignored
     * and torso contact on.
     */
    public static Bike createSuper(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.SUPER, 132, 32, 12, 1, 2000, p, 0.17f, -0.2f, gravitySuper, true, true);
    }

    /**
     * Same tuning as createRegular with only the type changed, which affects category, traits,
     * shop data and icon lookups; the cop, retro, bronze, silver, gold and girl factories below do
     * the same.
     */
    public static Bike createNinja(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.NINJA, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createCop(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.COP, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createRetro(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.RETRO, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createBronze(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.BRONZE, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createSilver(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.SILVER, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createGold(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.GOLD, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createGirl(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.GIRL, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    /**
     * Regular tuning with mass 1.5.
     */
    public static Bike createAcrobatic(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.ACROBATIC, 44, 16, 12, 1.5f, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    /**
     * Uses the hog offsets 0.25 and -0.285, giving a 0.535 frame instead of 0.37; the rest is
     * regular tuning.
     */
    public static Bike createBeat(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.BEAT, 44, 16, 12, 1, 2000, p, 0.25f, -0.285f, gravityDefault, false, false);
    }

    public static Bike createSpam(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.SPAM, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    /**
     * The strongest tuning: cap 154, push 40, pedalForce 24 (doubling the brake push), mass 2, hog
     * offsets and gravity 6, with walls ignored but no torso contact.
     */
    public static Bike createUltra(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.ULTRA, 154, 40, 24, 2, 2000, p, 0.25f, -0.285f, gravitySuper, true, false);
    }

    /**
     * Regular tuning except that walls are ignored and torso contact is on, the same pair of flags
     * as super and kids.
     */
    public static Bike createZombie(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.ZOMBIE, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, true, true);
    }

    /**
     * Same tuning as createBeat.
     */
    public static Bike createArmy(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.ARMY, 44, 16, 12, 1, 2000, p, 0.25f, -0.285f, gravityDefault, false, false);
    }

    public static Bike createHalloween(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.HALLOWEEN, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createThanksgiving(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.THANKSGIVING, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    /**
     * Passes reverseBraking = true through the 13-argument constructor; the rest is regular
     * tuning.
     */
    public static Bike createSanta(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.SANTA, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false, true);
    }

    /**
     * Reverse braking with mass 1.5 and the hog offsets.
     */
    public static Bike createSantaHog(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.SANTA_HOG, 44, 16, 12, 1.5f, 2000, p, 0.25f, -0.285f, gravityDefault, false, false, true);
    }

    public static Bike createEaster(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.EASTER, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createSuperBowl(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.SUPER_BOWL, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    /**
     * Regular tuning with mass 1.5, as in createAcrobatic.
     */
    public static Bike createJulyFourth(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.JULY_FOURTH, 44, 16, 12, 1.5f, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createValentines(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.VALENTINES, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createDuelBlue(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.DUEL_BLUE, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createDuelRed(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.DUEL_RED, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createRainbow(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.RAINBOW, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    public static Bike createMoon(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.MOON, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    /**
     * Does not check the type; any type gets default tuning and keeps that type for later lookups.
     */
    public static Bike createWorldCup(Vector2 p, BikeType type) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(type, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    /**
     * Regular values scaled: 52.8 = 44 × 1.2 for the cap, 17.6 = 16 × 1.1 and 13.2 = 12 × 1.1 for
     * the pushes, under gravity 4.2. getMaxSpeed returns the same 52.8, so the two must change
     * together.
     */
    public static Bike createWorldCupAustralia(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.WORLDCUP_AUSTRALIA, 52.800003f, 17.6f, 13.200001f, 1, 2000, p, 0.17f, -0.2f, gravityAustralia, false, false);
    }

    /**
     * Cap and both pushes are the regular values × 1.3 (57.2, 20.8, 15.6) under gravity 4.5;
     * getMaxSpeed repeats 57.2.
     */
    public static Bike createWorldCupBrazil(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.WORLDCUP_BRAZIL, 57.199997f, 20.8f, 15.599999f, 1, 2000, p, 0.17f, -0.2f, gravityBrazil, false, false);
    }

    /**
     * Cap 44 × 2.2 = 96.8 and pushes × 1.6 (25.6 and 19.2) under gravity 5; getMaxSpeed repeats
     * 96.8.
     */
    public static Bike createWorldCupEngland(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.WORLDCUP_ENGLAND, 96.8f, 25.6f, 19.2f, 1, 2000, p, 0.17f, -0.2f, gravityEngland, false, false);
    }

    /**
     * Written as multiples of the regular 44, 16 and 12: cap 132, pushes 32 and 24, under gravity
     * 5.8; getMaxSpeed repeats 44 * 3.
     */
    public static Bike createWorldCupUsa(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.WORLDCUP_USA, 44 * 3, 16 * 2, 12 * 2, 1, 2000, p, 0.17f, -0.2f, gravityUsa, false, false);
    }

    /**
     * Cap 44 × 1.4 = 61.6, pushes × 1.2 (19.2 and 14.4), gravity 4.3; getMaxSpeed repeats 61.6.
     */
    public static Bike createWorldCupItaly(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null");
        }
        return new Bike(BikeType.WORLDCUP_ITALY, 61.6f, 19.2f, 14.400001f, 1, 2000, p, 0.17f, -0.2f, gravityItaly, false, false);
    }

    /**
     * Default tuning under its own type; create routes that type here.
     */
    public static Bike createIndexHolder(Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }
        return new Bike(BikeType.NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER, 44, 16, 12, 1, 2000, p, 0.17f, -0.2f, gravityDefault, false, false);
    }

    /**
     * Builds a bike of any type, fest types included, through createWithFlags with only the hog
     * flag taken from the type, then resets it to p. The tuning of the single-type factories is
     * not applied, so every type gets regular numbers and only the offsets vary.
     */
    public static Bike createForType(BikeType type, Vector2 p) {
        if (p == null) {
            throw new IllegalArgumentException("Position cannot be null!");
        }

        // hogTypes covers every constant, so null here comes only from a null type.
        Boolean hogBike = hogTypes.get(type);
        if (hogBike == null) {
            hogBike = false;
        }
        // reset is needed because createWithFlags starts the bodies at the origin; it also sets
        // the state to IDLE.
        Bike bike = createWithFlags(type, false, false, false, false, false, false, hogBike, 0);
        bike.reset(p);

        return bike;
    }

    /**
     * Reports whether the frame, rather than a wheel, hits the board. A null board throws before
     * any state check.
     */
    public boolean frameTouchesBoard(Board board) {
        if (board == null) {
            throw new IllegalArgumentException("Board cannot be null!");
        }

        // A crashed bike's torso is no longer in rig, so frame contact is not tested.
        if (state == RiderState.CRASHED) {
            return false;
        }
        else if (!ignoresWalls)
        {
            // Do an initial check for gross containment.
            if (isNearBoard(body, board, 0.38f)) {
                // The frame is treated as two segments from the torso to each wheel; any crossing
                // with the board counts as a hit.
                if (GeometryUtils.segmentsIntersect(board.start, board.end, body.position, rearWheel.position) ||
                        GeometryUtils.segmentsIntersect(body.position, frontWheel.position, board.start, board.end)) {
                    return true;
                } else {
                    // Otherwise the torso hits when within 0.05 of the board, as 0.0025 is 0.05
                    // squared: a torso 0.04 above a flat board gives 0.0016 and returns true. This
                    // overwrites tmpVec.
                    tmpVec.set(GeometryUtils.closestPointOnSegment(body.position, board.start, board.end)).subtract(body.position);
                    return tmpVec.lengthSquared() <= 0.0025000002f;
                }
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Applies board contact and, by state, drive or brake to the front wheel when it lies in the
     * board's box grown by 0.2. Returns headSpring's contact result from solveWheelContact, or 0
     * when the wheel is away from the board.
     */
    public float computeFrontWheelForce(Board board, float drag) {
        float result = 0;
        if (board == null) {
            throw new IllegalArgumentException("Board cannot be null!");
        }

        if (isNearBoard(frontWheel, board, 0.2f)) {
            boolean accelerate = (state == RiderState.ACCELERATING);
            // In BRAKING exactly one of brake and reverseBrake holds, chosen by reverseBraking.
            boolean brake = (state == RiderState.BRAKING && (!reverseBraking));
            boolean reverseBrake = (state == RiderState.BRAKING && reverseBraking);

            result = solveWheelContact(frontWheel, board, drag, accelerate, brake, reverseBrake);
        }
        return result;
    }

    /**
     * Like the front wheel, but driving needs wheelieAllowed and no jump, forward and reverse
     * alike. Example: a regular bike (wheelieAllowed false) accelerating gets only contact on its
     * rear wheel, while normal braking still applies the brake push there even mid-jump.
     */
    public float computeRearWheelForce(Board board, float drag, boolean isJumping) {
        float result = 0;
        if (board == null) {
            throw new IllegalArgumentException("Board cannot be null!");
        }

        if (isNearBoard(rearWheel, board, 0.2f)) {
            boolean accelerate = ((state == RiderState.ACCELERATING) && (!isJumping) && wheelieAllowed);
            boolean brake = ((state == RiderState.BRAKING) && (!reverseBraking));
            boolean reverseBrake = ((state == RiderState.BRAKING) && reverseBraking && (!isJumping) && wheelieAllowed);

            result = solveWheelContact(rearWheel, board, drag, accelerate, brake, reverseBrake);
        }
        return result;
    }

    /**
     * The torso uses the wider 0.38 tolerance and is always solved as braking, so any board
     * contact pushes against its motion along the board with pedalForce × drag.
     */
    public float computeTorsoForce(Board board, float drag) {
        if (board == null) {
            throw new IllegalArgumentException("Board cannot be null!");
        }

        float result = 0;
        if (canPedal) {
            if (isNearBoard(body, board, 0.38f)) {
                result = solveWheelContact(body, board, drag, false, true, false);
            }
        }
        return result;
    }

    public float getAngleDegrees() {
        return (float) Math.toDegrees(getAngleRadians());
    }

    /**
     * Angle of the line from the front wheel to the rear wheel. A level bike with offsets 0.17 and
     * -0.2 gives dx = 0.37, dy = 0 and angle 0; a rear wheel 0.37 higher than the front gives
     * atan2(0.37, 0.37) = π/4, which getAngleDegrees reports as 45.
     */
    public float getAngleRadians() {
        float dx = rearWheel.position.x - frontWheel.position.x;
        float dy = rearWheel.position.y - frontWheel.position.y;
        return (float) Math.atan2(dy, dx);
    }

    public Vector2 getMinPosition() {
        return rig.getMin();
    }

    public Vector2 getMaxPosition() {
        return rig.getMax();
    }

    /**
     * Returns the torso's live position vector, so writing into it moves the torso.
     */
    public Vector2 getTorsoPosition() {
        return body.position;
    }

    /**
     * Adds the rig's torso, rear wheel and front wheel copies in the same order as the
     * constructor, for later use with setRig.
     */
    public PhysicsRig getBodyCopy() {
        PhysicsRig result = new PhysicsRig();
        result.add(rig.getTorsoCopy());
        result.add(rig.getRearWheelCopy());
        result.add(rig.getFrontWheelCopy());
        return result;
    }

    public RiderState getState() {
        return state;
    }

    public BikeType getType() {
        return type;
    }

    /**
     * Returns the shared static vector itself, not a copy.
     */
    public Vector2 getGravity() {
        return gravity;
    }

    public int getTier() {
        return tier;
    }

    public void setTier(int t) {
        tier = t;
    }

    public Color2 getRenderData() {
        return renderData;
    }

    public void setRenderData(Color2 data) {
        renderData = data;
    }

    public boolean isCrashed() {
        return state == RiderState.CRASHED;
    }

    /**
     * Runs only the three frame springs, front, rear, then frame; a crashed bike skips them, so
     * its wheels are no longer held to the torso or to each other.
     */
    public void updateConstraints(float dt) {
        if (state != RiderState.CRASHED) {
            frontSpring.apply(body, frontWheel, dt);
            rearSpring.apply(body, rearWheel, dt);
            frameSpring.apply(frontWheel, rearWheel, dt);
        }
    }

    /**
     * Adopts another rig's bodies. A rig without a torso sets CRASHED directly rather than through
     * setState, so rig.remove is not called and the old body reference is kept; the wheels and rig
     * are replaced either way.
     */
    public void setRig(PhysicsRig bodyCopy) {
        if (bodyCopy.getTorso() == null) {
            state = RiderState.CRASHED;
        }
        else {
            body = bodyCopy.getTorso();
        }
        rearWheel = bodyCopy.getRearWheel();
        frontWheel = bodyCopy.getFrontWheel();
        rig = bodyCopy;
    }

    /**
     * Places the torso at the given point and sets both wheels from the angle: each sits 0.32
     * below it at its horizontal offset, rotated by angleRadians. A non-zero headMass acts as a
     * divisor turning the move into a velocity, and both wheels are turned back by an angle
     * derived from the distance moved.
     */
    public void applyInput(float torsoX, float torsoY, float angleRadians, float headMass) {
        // Velocity becomes (new - old) / headMass: a move of (0.05, 0) with headMass 0.5 gives
        // velocity (0.1, 0). With headMass 0 the old velocity is kept.
        if (headMass != 0) {
            body.velocity.set(body.position).scale(-1);
            body.position.set(torsoX, torsoY);
            body.velocity.add(body.position).divide(headMass);
        }
        else {
            body.position.set(torsoX, torsoY);
        }

        // |velocity| × headMass is the distance moved; dividing by 0.1 and converting to degrees
        // gives the angle taken off each wheel. A move of 0.05 gives 0.5 radians, about 28.6
        // degrees. With headMass 0 this is 0 and the wheel angles stay put.
        float angleOffset = (body.velocity.length() * headMass) / 0.1f * 180.0f / (float) Math.PI;
        // Rotating the local offset keeps the torso-to-wheel and wheel-to-wheel distances at the
        // springs' rest lengths right after the call. tmpVec is overwritten here, so no other user
        // of it may run in between.
        tmpVec.set(frontOffset, -0.32f).rotate(angleRadians).add(body.position);
        frontWheel.position.set(tmpVec);
        frontWheel.angle -= angleOffset;

        tmpVec.set(rearOffset, -0.32f).rotate(angleRadians).add(body.position);
        rearWheel.position.set(tmpVec);
        rearWheel.angle -= angleOffset;
    }

    /**
     * Stores the new state and adjusts wheel spin or the rig to match. It runs even when the state
     * is unchanged, so a repeated ACCELERATING sets the front wheel spin again.
     */
    public void setState(RiderState newState) {
        if (newState == null) {
            throw new IllegalArgumentException("State cannot be null!");
        }

        state = newState;

        switch (state) {
            case ACCELERATING:
                // Only the front wheel is spun, at -brakeForce (e.g. -2000); the rear wheel keeps
                // its spin.
                frontWheel.angularVelocity = -brakeForce;
                break;
            case BRAKING:
                // Normal braking stops both wheels; reverse braking spins the front wheel at
                // +brakeForce, opposite to accelerating.
                if (!reverseBraking) {
                    frontWheel.angularVelocity = 0;
                    rearWheel.angularVelocity = 0;
                }
                else {
                    frontWheel.angularVelocity = brakeForce;
                }
                break;
            case CRASHED:
                // The torso leaves the rig; reset adds it back.
                rig.remove(body);
                break;
            // IDLE leaves wheel spin as it was.
            default:
                break;
        }
    }

    /*** Internal ***/
    protected boolean isNearBoard(PhysicsBody body, Board board, float tolerance) {
        // Tests whether the body lies in the board's bounding box grown by tolerance on each side.
        // top holds the smaller y, so RectF.contains, which requires left <= x < right and top <=
        // y < bottom, works with y pointing up. Example: board (0,0) to (2,1) with tolerance 0.2
        // accepts x in [-0.2, 2.2) and y in [-0.2, 1.2). A flat or vertical board still gives a
        // non-empty box while tolerance is positive.
        if (board.start.x < board.end.x) {
            contactRect.left = board.start.x - tolerance;
            contactRect.right = board.end.x + tolerance;
        }
        else {
            contactRect.left = board.end.x - tolerance;
            contactRect.right = board.start.x + tolerance;
        }

        if (board.start.y < board.end.y) {
            contactRect.top = board.start.y - tolerance;
            contactRect.bottom = board.end.y + tolerance;
        }
        else {
            contactRect.top = board.end.y - tolerance;
            contactRect.bottom = board.start.y + tolerance;
        }

        return contactRect.contains(body.position.x, body.position.y);
    }

    /**
     * Resolves one body against one board: when the body is within 0.1 of the closest board point,
     * it applies headSpring contact, then a drive push (accelerating or reverseBraking) or a brake
     * push, then sets the body's spin from its velocity about that point. The reverseBraking
     * parameter, not the field, decides the reverse case. Returns the contact result, or 0 when
     * out of range.
     */
    protected float solveWheelContact(PhysicsBody body, Board board, float drag, boolean accelerating, boolean braking, boolean reverseBraking) {
        float result = 0;
        // position aliases tmpVec and contact aliases tmpTangent, so both scratch vectors are
        // overwritten on every call, in range or not.
        Vector2 position = tmpVec;
        position.set(GeometryUtils.closestPointOnSegment(body.position, board.start, board.end));
        Vector2 contact = tmpTangent;
        contact.set(body.position).subtract(position);

        Vector2 force = tmpImpulse;

        // Contact forces only apply while the body is close enough to the board.
        if (contact.lengthSquared() < 0.010000001f) {
            Vector2 collisionNormal = tmpTangent;
            // Perpendicular to the board, turned left from start-to-end and not normalized: a
            // board from (0,0) to (2,0) gives (0, 2), pointing up. It reuses tmpTangent, dropping
            // the contact vector, which is no longer needed.
            collisionNormal.set(board.start.y - board.end.y, board.end.x - board.start.x);

            // The anchor is moved onto the closest board point so headSpring acts between the body
            // and the board surface.
            anchor.position.set(position);
            result = headSpring.applyContact(body, anchor, collisionNormal, drag);

            // Compute any forces that will appear on an ideal wheel.
            Vector2 positiveTangent = tmpTangent;
            // Reuses tmpTangent again, so collisionNormal is valid only up to the applyContact
            // call above.
            positiveTangent.set(board.end).subtract(board.start);
            float tangentLength = positiveTangent.length();

            if (accelerating || reverseBraking) {
                float mult = 0;
                // Tangential speed is dot(tangent, v) / |tangent|. While speed × steerForce stays
                // under maxSteer the push has length steerForce × drag; past that it drops to
                // maxSteer / speed × drag. With regular tuning, speed 1 gives 16 < 44 and a push
                // of 16 × drag; speed 4 gives 64 ≥ 44, mult = 44 / (4 × |tangent|) and a push of
                // 11 × drag.
                if (Math.abs((positiveTangent.dot(body.velocity) * steerForce) / tangentLength) < maxSteer) {
                    mult = steerForce / tangentLength;
                }
                else {
                    mult = maxSteer / Math.abs(positiveTangent.dot(body.velocity));
                }
                // A body on the negative orientation side of the board gets the push reversed, so
                // the drive direction depends on which side of the segment the body sits, not only
                // on the segment's direction.
                if (GeometryUtils.orientation(board.start, board.end, body.position) < 0) {
                    mult *= -1;
                }

                // Reverse braking flips the push once more, driving opposite to accelerating.
                if (reverseBraking) {
                    mult *= -1;
                }
                force.set(positiveTangent).scale(mult * drag);
                body.velocity.add(force);
            }
            else if (braking) {
                // The push opposes the body's motion along the board; at zero tangential speed the
                // sign stays 1 and it pushes toward the board's end point.
                float sign = 1;
                if (positiveTangent.dot(body.velocity) > 0) {
                    sign *= -1;
                }
                // Length pedalForce × drag, e.g. 12 × drag with regular tuning, whatever the
                // speed.
                force.set(positiveTangent).scale(sign * (pedalForce / tangentLength * drag));
                body.velocity.add(force);
            }

            // Spin is the cross product of the radius vector and velocity over the squared radius,
            // converted to degrees. A body 0.1 above a flat board moving at (1, 0) gives (0 × 0 -
            // 0.1 × 1) / 0.01 = -10 radians, about -573 degrees.
            Vector2 radiusVec = tmpAngle;
            radiusVec.set(body.position).subtract(position);
            float radiusOffset = ((radiusVec.x * body.velocity.y) - (radiusVec.y * body.velocity.x)) / ((radiusVec.x * radiusVec.x) + (radiusVec.y * radiusVec.y));
            body.angularVelocity = (float) Math.toDegrees(radiusOffset);
        }
        return result;
    }

    /**
     * Box around all three bodies with a 0.2 margin; top holds the smaller y, as in isNearBoard.
     */
    public void fillBounds(RectF r) {
        r.left = Math.min(body.position.x, Math.min(frontWheel.position.x, rearWheel.position.x)) - 0.2f;
        r.right = Math.max(body.position.x, Math.max(frontWheel.position.x, rearWheel.position.x)) + 0.2f;
        r.top = Math.min(body.position.y, Math.min(frontWheel.position.y, rearWheel.position.y)) - 0.2f;
        r.bottom = Math.max(body.position.y, Math.max(frontWheel.position.y, rearWheel.position.y)) + 0.2f;
    }

    /**
     * Puts the bike in its start pose at a new offset point with all motion cleared. Rebuilding
     * rig restores a torso removed by a crash and the torso, rear, front order; state becomes
     * IDLE.
     */
    public void reset(Vector2 position) {
        // Same local layout as the constructor: torso 0.42 and wheels 0.1 above position.
        torsoOffset.set(0, 0.42f).add(position);
        frontOffsetVec.set(frontOffset, 0.1f).add(position);
        rearOffsetVec.set(rearOffset, 0.1f).add(position);

        body.position.set(torsoOffset);
        frontWheel.position.set(frontOffsetVec);
        rearWheel.position.set(rearOffsetVec);
        body.velocity.set(0, 0);
        frontWheel.velocity.set(0, 0);
        rearWheel.velocity.set(0, 0);
        body.angularVelocity = 0;
        frontWheel.angularVelocity = 0;
        rearWheel.angularVelocity = 0;
        body.angle = 0;
        frontWheel.angle = 0;
        rearWheel.angle = 0;
        rig.clear();
        rig.add(body);
        rig.add(rearWheel);
        rig.add(frontWheel);
        state = RiderState.IDLE;
    }

    public int getVariant() {
        return variant;
    }

    /**
     * Rebuilds from the stored tuning with p as offset, so positions, velocities, state, tier and
     * renderData are not carried over, and isHog is recomputed from type.
     */
    public Bike copyAt(Vector2 p) {
        return new Bike(type, maxSteer, steerForce, pedalForce, mass, brakeForce, p, rearOffset, frontOffset, gravity, ignoresWalls, canPedal, reverseBraking, wheelieAllowed, variant);
    }

    /**
     * The bike's state is null before reset; once CRASHED, only reset or another setState call
     * changes it.
     */
    public enum RiderState {
        ACCELERATING,
        BRAKING,
        IDLE,
        CRASHED
    }

    /**
     * Behaviour group looked up through categoryByType. Not every fest combination has a value of
     * its own; those with EXTRACHANCE map onto the category without it.
     */
    public enum BikeCategory {
        NORMAL(),
        SUPER(),
        ULTRA(),
        GHOST(),
        ACROBATIC(),
        KIDS(),
        HOG(),
        ZOMBIE(),
        REVERSE(),
        WORLDCUP_AUSTRALIA(),
        WORLDCUP_ITALY(),
        WORLDCUP_BRAZIL(),
        WORLDCUP_ENGLAND(),
        WORLDCUP_USA(),
        FEST_ALLWHEEL(),
        FEST_TURBO(),
        FEST_ACROBATIC_TURBO(),
        FEST_REVERSE_GHOST(),
        FEST_UNBREAKABLE_ACROBATIC(),
        FEST_REVERSE_UNBREAKABLE,
        FEST_ACROBATIC_HOG,
        FEST_ALLWHEEL_TURBO,
        FEST_HOG_ALLWHEEL,
        FEST_REVERSE_GHOST_TURBO,
        FEST_REVERSE_ACROBATIC_GHOST,
        FEST_REVERSE_UNBREAKABLE_ACROBATIC,
        FEST_UNBREAKABLE_ACROBATIC_HOG,
        FEST_HOG_ALLWHEEL_TURBO,
        FEST_REVERSE_ACROBATIC_GHOST_TURBO,
        FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG,
    }

    /**
     * Order matters: fromIndex reads values()[i], so inserting or reordering constants changes
     * which type an index stands for. Each constant also needs an entry in Bike's categoryByType
     * for class initialization to succeed.
     */
    public enum BikeType {
        REGULAR,
        SUPER,
        KIDS,
        GHOST,
        NINJA,
        COP,
        RETRO,
        BRONZE,
        SILVER,
        GOLD,
        GIRL,
        ACROBATIC,
        BEAT,
        SPAM,
        ULTRA,
        ZOMBIE,
        ARMY,
        HALLOWEEN,
        THANKSGIVING,
        SANTA,
        EASTER,
        NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER,
        WORLDCUP_USA,
        WORLDCUP_ENGLAND,
        WORLDCUP_AUSTRALIA,
        WORLDCUP_NETHERLANDS,
        WORLDCUP_FRANCE,
        WORLDCUP_GERMANY,
        WORLDCUP_BRAZIL,
        WORLDCUP_SPAIN,
        WORLDCUP_JAPAN,
        WORLDCUP_BELGIUM,
        WORLDCUP_MEXICO,
        WORLDCUP_ITALY,
        WORLDCUP_ARGENTINA,
        FEST_COMMON1,
        FEST_PRE_REVERSE,
        FEST_PRE_UNBREAKABLE,
        FEST_PRE_ACROBATIC,
        FEST_PRE_HOG,
        FEST_PRE_ALLWHEEL,
        FEST_PRE_GHOST,
        FEST_PRE_EXTRACHANCE,
        FEST_PRE_TURBO,
        FEST_COMMON2,
        FEST_REVERSE,
        FEST_UNBREAKABLE,
        FEST_ACROBATIC,
        FEST_HOG,
        FEST_ALLWHEEL,
        FEST_GHOST,
        FEST_EXTRACHANCE,
        FEST_TURBO,
        FEST_COMMON3,
        FEST_ACROBATIC_TURBO,
        FEST_REVERSE_GHOST,
        FEST_UNBREAKABLE_ACROBATIC,
        FEST_REVERSE_UNBREAKABLE,
        FEST_ACROBATIC_HOG,
        FEST_ALLWHEEL_TURBO,
        FEST_HOG_ALLWHEEL,
        FEST_HOG_EXTRACHANCE,
        FEST_COMMON4,
        FEST_REVERSE_GHOST_TURBO,
        FEST_REVERSE_ACROBATIC_GHOST,
        FEST_REVERSE_UNBREAKABLE_ACROBATIC,
        FEST_UNBREAKABLE_ACROBATIC_HOG,
        FEST_HOG_ALLWHEEL_TURBO,
        FEST_HOG_ALLWHEEL_EXTRA_CHANCE,
        FEST_REVERSE_ACROBATIC_GHOST_TURBO,
        FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG,
        FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO,
        SUPER_BOWL,
        JULY_FOURTH,
        SANTA_HOG,
        DUEL_BLUE,
        DUEL_RED,
        VALENTINES,
        RAINBOW,
        MOON,
        ;

        /**
         * An out-of-range index, negative or too large, throws inside values()[i] and is caught,
         * yielding REGULAR rather than null.
         */
        public static BikeType fromIndex(int i) {
            BikeType result = null;
            try {
                result = BikeType.values()[i];
            } catch (Exception e) {
                result = BikeType.REGULAR;
            }
            return result;
        }

        /**
         * Scans every type and each id from getIds, returning the first whose id equals i; a null
         * i or an unknown id returns null. Each call reads all id strings through the Context
         * again.
         */
        public static BikeType findByBikeId(Context context, String i) {
            for (BikeType bt : BikeType.values()) {
                for (String btId : bt.getIds(context)) {
                    if (btId.equals(i)) {
                        return bt;
                    }
                }
            }
            return null;
        }

        /**
         * Fest types and types without a case here, such as the world cup types, return an empty
         * string; both duel colours share one name.
         */
        public String getName(Context context) {
            String result = "";
            if (isFest()) {
                return result;
            }
            switch (this) {
                case REGULAR:
                    result = context.getString(R.string.Shop_Item_BikeRegularName);
                    break;
                case SUPER:
                    result = context.getString(R.string.Shop_Item_BikeSuperName);
                    break;
                case KIDS:
                    result = context.getString(R.string.Shop_Item_BikeKidsName);
                    break;
                case GHOST:
                    result = context.getString(R.string.Shop_Item_BikeGhostName);
                    break;
                case NINJA:
                    result = context.getString(R.string.Shop_Item_BikeNinjaName);
                    break;
                case COP:
                    result = context.getString(R.string.Shop_Item_BikePoliceName);
                    break;
                case RETRO:
                    result = context.getString(R.string.Shop_Item_BikeRetroName);
                    break;
                case BRONZE:
                    result = context.getString(R.string.Shop_Item_BikeBronzeName);
                    break;
                case SILVER:
                    result = context.getString(R.string.Shop_Item_BikeSilverName);
                    break;
                case GOLD:
                    result = context.getString(R.string.Shop_Item_BikeGoldName);
                    break;
                case GIRL:
                    result = context.getString(R.string.Shop_Item_BikeGirlName);
                    break;
                case ACROBATIC:
                    result = context.getString(R.string.Shop_Item_BikeAcrobaticName);
                    break;
                case BEAT:
                    result = context.getString(R.string.Shop_Item_BikeBeatName);
                    break;
                case SPAM:
                    result = context.getString(R.string.Shop_Item_BikeFutureName);
                    break;
                case ULTRA:
                    result = context.getString(R.string.Shop_Item_BikeUltraName);
                    break;
                case ZOMBIE:
                    result = context.getString(R.string.Shop_Item_BikeZombieName);
                    break;
                case ARMY:
                    result = context.getString(R.string.Shop_Item_BikeArmyName);
                    break;
                case HALLOWEEN:
                    result = context.getString(R.string.Shop_Item_BikeHalloweenName);
                    break;
                case THANKSGIVING:
                    result = context.getString(R.string.Shop_Item_BikeThanksgivingName);
                    break;
                case SANTA:
                    result = context.getString(R.string.Shop_Item_BikeHolidayName);
                    break;
                case EASTER:
                    result = context.getString(R.string.Shop_Item_BikeEasterName);
                    break;
                case SUPER_BOWL:
                    result = context.getString(R.string.Shop_Item_BikeSuperBowlName);
                    break;
                case JULY_FOURTH:
                    result = context.getString(R.string.Shop_Item_BikeJulyFourthName);
                    break;
                case SANTA_HOG:
                    result = context.getString(R.string.Shop_Item_BikeChristmasName);
                    break;
                case VALENTINES:
                    result = context.getString(R.string.Shop_Item_BikeValentinesName);
                    break;
                case DUEL_RED:
                case DUEL_BLUE:
                    result = context.getString(R.string.Shop_Item_BikeDuelName);
                    break;
                case RAINBOW:
                    result = context.getString(R.string.Shop_Item_BikeRainbowName);
                    break;
                case MOON:
                    result = context.getString(R.string.Shop_Item_BikeMoonName);
                    break;
            }
            return result;
        }

        /**
         * Lists every product id that counts as this type: the base id first, then discount, gift
         * card and pricing variants where present. REGULAR, world cup, fest, duel, rainbow and
         * moon types fall to the default and return an empty array.
         */
        public String[] getIds(Context context) {
            String[] ids;
            switch (this) {
                case SUPER:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeSuperID),
                            context.getString(R.string.Shop_Item_BikeSuperID_Discount40),
                            context.getString(R.string.Shop_Item_BikeSuperID_Discount50),
                            context.getString(R.string.Shop_Item_BikeSuperID_GiftCard5),
                            context.getString(R.string.Shop_Item_BikeSuperID_GiftCard10),
                            context.getString(R.string.Shop_Item_BikeSuperID_Pricing1),
                            context.getString(R.string.Shop_Item_BikeSuperID_Pricing2)};
                    break;
                case KIDS:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeKidsID),
                            context.getString(R.string.Shop_Item_BikeKidsID_GiftCard5),
                            context.getString(R.string.Shop_Item_BikeKidsID_GiftCard10)};
                    break;
                case GHOST:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeGhostID),
                            context.getString(R.string.Shop_Item_BikeGhostID_Discount40),
                            context.getString(R.string.Shop_Item_BikeGhostID_Discount50),
                            context.getString(R.string.Shop_Item_BikeGhostID_GiftCard5),
                            context.getString(R.string.Shop_Item_BikeGhostID_GiftCard10),
                            context.getString(R.string.Shop_Item_BikeGhostID_Pricing1),
                            context.getString(R.string.Shop_Item_BikeGhostID_Pricing2)};
                    break;
                case NINJA:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeNinjaID),
                            context.getString(R.string.Shop_Item_BikeNinjaID_Pricing1),
                            context.getString(R.string.Shop_Item_BikeNinjaID_Pricing2), };
                    break;
                case COP:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikePoliceID)};
                    break;
                case RETRO:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeRetroID)};
                    break;
                case BRONZE:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeBronzeID)};
                    break;
                case SILVER:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeSilverID)};
                    break;
                case GOLD:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeGoldID)};
                    break;
                case GIRL:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeGirlID)};
                    break;
                case ACROBATIC:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeAcrobaticID),
                            context.getString(R.string.Shop_Item_BikeAcrobaticID_Pricing1),
                            context.getString(R.string.Shop_Item_BikeAcrobaticID_Pricing2)};
                    break;
                case BEAT:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeBeatID)};
                    break;
                case SPAM:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeFutureID)};
                    break;
                case ULTRA:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeUltraID),
                            context.getString(R.string.Shop_Item_BikeUltraID_Discount40),
                            context.getString(R.string.Shop_Item_BikeUltraID_Discount50),
                            context.getString(R.string.Shop_Item_BikeUltraID_GiftCard5),
                            context.getString(R.string.Shop_Item_BikeUltraID_GiftCard10),
                            context.getString(R.string.Shop_Item_BikeUltraID_Pricing1),
                            context.getString(R.string.Shop_Item_BikeUltraID_Pricing2), };
                    break;
                case ZOMBIE:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeZombieID)};
                    break;
                case ARMY:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeArmyID)};
                    break;
                case HALLOWEEN:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeHalloweenID)};
                    break;
                case THANKSGIVING:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeThanksgivingID)};
                    break;
                case SANTA:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeHolidayID)};
                    break;
                case EASTER:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeEasterID)};
                    break;
                case SUPER_BOWL:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeSuperBowlID)};
                    break;
                case JULY_FOURTH:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeJulyFourthID)};
                    break;
                case SANTA_HOG:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeChristmasID)};
                    break;
                case VALENTINES:
                    ids = new String[]{context.getString(R.string.Shop_Item_BikeValentinesID)};
                    break;
                case NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER:
                default:
                    ids = new String[0];
            }
            return ids;
        }

        /**
         * Returns the base id. Types with an empty id list make index 0 throw
         * ArrayIndexOutOfBoundsException, so call it only for types that have ids.
         */
        public String getFirstId(Context context) {
            String id = getIds(context)[0];
            return id;
        }

        /**
         * Looks up the pricing test name, asks ABTestManager for the group in that test and maps
         * group and type to a price string; a null or empty price becomes an empty string.
         */
        public String getPriceText(Context context) {
            String currentGroup = BuildFlags.SessionInfo.getPricingTest();
            ABTestManager abTestManager = ABTestManager.getInstance();
            int group = abTestManager.getGroup(currentGroup);
            String price = getPricingText(context, group);
            return (price == null || price.isEmpty()) ? "" : price;
        }

        /**
         * Groups 1 and 2 each return a pricing string for SUPER, GHOST, NINJA, ACROBATIC and
         * ULTRA; any other type or group ends at the default and returns an empty string.
         */
        private String getPricingText(Context context, int group) {
            switch (group) {
                case 1:
                    switch (this) {
                        case SUPER:
                            return context.getString(R.string.Shop_Item_BikeSuperID_Pricing1);
                        case GHOST:
                            return context.getString(R.string.Shop_Item_BikeGhostID_Pricing1);
                        case NINJA:
                            return context.getString(R.string.Shop_Item_BikeNinjaID_Pricing1);
                        case ACROBATIC:
                            return context.getString(R.string.Shop_Item_BikeAcrobaticID_Pricing1);
                        case ULTRA:
                            return context.getString(R.string.Shop_Item_BikeUltraID_Pricing1);
                    }
                case 2:
                    switch (this) {
                        case SUPER:
                            return context.getString(R.string.Shop_Item_BikeSuperID_Pricing2);
                        case GHOST:
                            return context.getString(R.string.Shop_Item_BikeGhostID_Pricing2);
                        case NINJA:
                            return context.getString(R.string.Shop_Item_BikeNinjaID_Pricing2);
                        case ACROBATIC:
                            return context.getString(R.string.Shop_Item_BikeAcrobaticID_Pricing2);
                        case ULTRA:
                            return context.getString(R.string.Shop_Item_BikeUltraID_Pricing2);
                    }
                default:
                    return "";
            }
        }

        /**
         * Holiday types share one special description and return before the switch. Types with no
         * case here, such as REGULAR, duel, world cup or fest types, return null rather than an
         * empty string.
         */
        public String getDescription(Context context) {
            String description = null;
            if (isHoliday()) {
                return context.getString(R.string.ShopOffer_BikeSpecial_Description);
            }

            switch (this) {
                case SUPER:
                    description = context.getString(R.string.ShopOffer_BikeSuper_Description);
                    break;
                case KIDS:
                    description = context.getString(R.string.ShopOffer_BikeKids_Description);
                    break;
                case GHOST:
                    description = context.getString(R.string.ShopOffer_BikeGhost_Description);
                    break;
                case NINJA:
                    description = context.getString(R.string.ShopOffer_BikeNinja_Description);
                    break;
                case COP:
                    description = context.getString(R.string.ShopOffer_BikePolice_Description);
                    break;
                case RETRO:
                    description = context.getString(R.string.ShopOffer_BikeRetro_Description);
                    break;
                case BRONZE:
                    description = context.getString(R.string.ShopOffer_BikeBronze_Description);
                    break;
                case SILVER:
                    description = context.getString(R.string.ShopOffer_BikeSilver_Description);
                    break;
                case GOLD:
                    description = context.getString(R.string.ShopOffer_BikeGold_Description);
                    break;
                case GIRL:
                    description = context.getString(R.string.ShopOffer_BikeGirl_Description);
                    break;
                case ACROBATIC:
                    description = context.getString(R.string.ShopOffer_BikeAcrobatic_Description);
                    break;
                case BEAT:
                    description = context.getString(R.string.ShopOffer_BikeBeat_Description);
                    break;
                case SPAM:
                    description = context.getString(R.string.ShopOffer_BikeFuture_Description);
                    break;
                case ULTRA:
                    description = context.getString(R.string.ShopOffer_BikeUltra_Description);
                    break;
                case ZOMBIE:
                    description = context.getString(R.string.ShopOffer_BikeZombie_Description);
                    break;
                case ARMY:
                    description = context.getString(R.string.ShopOffer_BikeArmy_Description);
                    break;
                case HALLOWEEN:
                    break;
                case THANKSGIVING:
                    break;
                case SANTA:
                    break;
                case EASTER:
                    break;
                case SUPER_BOWL:
                    break;
                case JULY_FOURTH:
                    break;
                case SANTA_HOG:
                    break;
                case VALENTINES:
                    break;
            }
            return description;
        }

        /**
         * Speed cap shown for the type. Fest types read their effects from DefaultFestCatalog and
         * get 132 with TURBO, otherwise 44, including when the catalog has no definition. Other
         * types repeat the maxSteer numbers of their factories, so both must change together.
         */
        public float getMaxSpeed() {
            float result = 44;
            if (isFest()) {
                FestRank.FestDefinition def = DefaultFestCatalog.getInstance().getFestMap().get(this);
                if (def != null) {
                    BikePower[] effect = def.getEffects();
                    if (effect != null) {
                        for (BikePower power : effect) {
                            if (power == BikePower.TURBO) {
                                result = 132;
                                break;
                            }
                        }
                    }
                }
                return result;
            }
            // SUPER 132 and ULTRA 154 match createSuper and createUltra; types with no case keep
            // 44.
            switch (this) {
                case SUPER:
                    result = 132;
                    break;
                case ULTRA:
                    result = 154;
                    break;
                case WORLDCUP_USA:
                    result = 44 * 3;
                    break;
                case WORLDCUP_ENGLAND:
                    result = 96.8f;
                    break;
                case WORLDCUP_AUSTRALIA:
                    result = 52.800003f;
                    break;
                case WORLDCUP_BRAZIL:
                    result = 57.199997f;
                    break;
                case WORLDCUP_ITALY:
                    result = 61.6f;
                    break;
            }
            return result;
        }

        /**
         * Fest icons come from FestResources; other types map to their own drawable, with REGULAR
         * and the index holder keeping bike_regular.
         */
        public int getDrawableRes() {
            int drawableResId = R.drawable.bike_regular;
            if (isFest()) {
                return FestResources.getFestItemIcon(this);
            }
            switch (this) {
                case REGULAR:
                    break;
                case SUPER:
                    drawableResId = R.drawable.bike_super;
                    break;
                case KIDS:
                    drawableResId = R.drawable.bike_kids;
                    break;
                case GHOST:
                    drawableResId = R.drawable.bike_ghost;
                    break;
                case NINJA:
                    drawableResId = R.drawable.bike_ninja;
                    break;
                case COP:
                    drawableResId = R.drawable.bike_police;
                    break;
                case RETRO:
                    drawableResId = R.drawable.bike_retro;
                    break;
                case BRONZE:
                    drawableResId = R.drawable.bike_bronze;
                    break;
                case SILVER:
                    drawableResId = R.drawable.bike_silver;
                    break;
                case GOLD:
                    drawableResId = R.drawable.bike_gold;
                    break;
                case GIRL:
                    drawableResId = R.drawable.bike_girl;
                    break;
                case ACROBATIC:
                    drawableResId = R.drawable.bike_acrobatic;
                    break;
                case BEAT:
                    drawableResId = R.drawable.bike_hog;
                    break;
                case SPAM:
                    drawableResId = R.drawable.bike_future;
                    break;
                case ULTRA:
                    drawableResId = R.drawable.bike_ultra;
                    break;
                case ZOMBIE:
                    drawableResId = R.drawable.bike_zombie;
                    break;
                case ARMY:
                    drawableResId = R.drawable.bike_army;
                    break;
                case HALLOWEEN:
                    drawableResId = R.drawable.bike_halloween;
                    break;
                case THANKSGIVING:
                    drawableResId = R.drawable.bike_thanksgiving;
                    break;
                case SANTA:
                    drawableResId = R.drawable.bike_santa;
                    break;
                case EASTER:
                    drawableResId = R.drawable.bike_easter;
                    break;
                case SUPER_BOWL:
                    drawableResId = R.drawable.bike_superbowl;
                    break;
                case JULY_FOURTH:
                    drawableResId = R.drawable.bike_julyfourth;
                    break;
                case SANTA_HOG:
                    drawableResId = R.drawable.shop_santa_hog;
                    break;
                case VALENTINES:
                    drawableResId = R.drawable.bike_valentines;
                    break;
                case DUEL_BLUE:
                    drawableResId = R.drawable.bike_duel_blue;
                    break;
                case DUEL_RED:
                    drawableResId = R.drawable.bike_duel_red;
                    break;
                case RAINBOW:
                    drawableResId = R.drawable.bike_rainbow;
                    break;
                case MOON:
                    drawableResId = R.drawable.bike_moon;
                    break;
                case WORLDCUP_USA:
                    drawableResId = R.drawable.copa_usa01_final;
                    break;
                case WORLDCUP_ENGLAND:
                    drawableResId = R.drawable.copa_inglaterra01_final;
                    break;
                case WORLDCUP_AUSTRALIA:
                    drawableResId = R.drawable.copa_australia01_final;
                    break;
                case WORLDCUP_NETHERLANDS:
                    drawableResId = R.drawable.copa_holanda01_final;
                    break;
                case WORLDCUP_FRANCE:
                    drawableResId = R.drawable.copa_franca01_final;
                    break;
                case WORLDCUP_GERMANY:
                    drawableResId = R.drawable.copa_alemanha01_final;
                    break;
                case WORLDCUP_BRAZIL:
                    drawableResId = R.drawable.copa_brasil01_final;
                    break;
                case WORLDCUP_SPAIN:
                    drawableResId = R.drawable.copa_espanha01_final;
                    break;
                case WORLDCUP_JAPAN:
                    drawableResId = R.drawable.copa_japao01_final;
                    break;
                case WORLDCUP_BELGIUM:
                    drawableResId = R.drawable.copa_belgium01_final;
                    break;
                case WORLDCUP_MEXICO:
                    drawableResId = R.drawable.copa_mexico01_final;
                    break;
                case WORLDCUP_ITALY:
                    drawableResId = R.drawable.copa_italy01_final;
                    break;
                case WORLDCUP_ARGENTINA:
                    drawableResId = R.drawable.copa_argentina01_final;
                    break;
                case NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER:
                    break;
            }
            return drawableResId;
        }

        /**
         * True for 17 types, REGULAR through ARMY in this switch; holiday, fest, world cup, duel,
         * rainbow and moon types return false.
         */
        public boolean isBasic() {
            boolean result = false;
            switch (this) {
                case REGULAR:
                case SUPER:
                case KIDS:
                case GHOST:
                case NINJA:
                case COP:
                case RETRO:
                case BRONZE:
                case SILVER:
                case GOLD:
                case GIRL:
                case ACROBATIC:
                case BEAT:
                case SPAM:
                case ULTRA:
                case ZOMBIE:
                case ARMY:
                    result = true;
                    break;
                case HALLOWEEN:
                case THANKSGIVING:
                case SANTA:
                case EASTER:
                case SUPER_BOWL:
                case JULY_FOURTH:
                case SANTA_HOG:
                case VALENTINES:
                case FEST_COMMON1:
                case FEST_PRE_REVERSE:
                case FEST_PRE_UNBREAKABLE:
                case FEST_PRE_ACROBATIC:
                case FEST_PRE_HOG:
                case FEST_PRE_ALLWHEEL:
                case FEST_PRE_GHOST:
                case FEST_PRE_EXTRACHANCE:
                case FEST_PRE_TURBO:
                case FEST_COMMON2:
                case FEST_REVERSE:
                case FEST_UNBREAKABLE:
                case FEST_ACROBATIC:
                case FEST_HOG:
                case FEST_ALLWHEEL:
                case FEST_GHOST:
                case FEST_EXTRACHANCE:
                case FEST_TURBO:
                case FEST_COMMON3:
                case FEST_ACROBATIC_TURBO:
                case FEST_REVERSE_GHOST:
                case FEST_UNBREAKABLE_ACROBATIC:
                case FEST_REVERSE_UNBREAKABLE:
                case FEST_ACROBATIC_HOG:
                case FEST_ALLWHEEL_TURBO:
                case FEST_HOG_ALLWHEEL:
                case FEST_HOG_EXTRACHANCE:
                case FEST_COMMON4:
                case FEST_REVERSE_GHOST_TURBO:
                case FEST_REVERSE_ACROBATIC_GHOST:
                case FEST_REVERSE_UNBREAKABLE_ACROBATIC:
                case FEST_UNBREAKABLE_ACROBATIC_HOG:
                case FEST_HOG_ALLWHEEL_TURBO:
                case FEST_HOG_ALLWHEEL_EXTRA_CHANCE:
                case FEST_REVERSE_ACROBATIC_GHOST_TURBO:
                case FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG:
                case FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO:
                case WORLDCUP_USA:
                case WORLDCUP_AUSTRALIA:
                case WORLDCUP_NETHERLANDS:
                case WORLDCUP_FRANCE:
                case WORLDCUP_GERMANY:
                case WORLDCUP_BRAZIL:
                case WORLDCUP_SPAIN:
                case WORLDCUP_ENGLAND:
                case WORLDCUP_JAPAN:
                case WORLDCUP_BELGIUM:
                case WORLDCUP_MEXICO:
                case WORLDCUP_ITALY:
                case WORLDCUP_ARGENTINA:
                case NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER:
                default:
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * True only for the eight holiday types; getDescription uses it to return the shared
         * special description.
         */
        public boolean isHoliday() {
            boolean result = false;
            switch (this) {
                case HALLOWEEN:
                case THANKSGIVING:
                case SANTA:
                case EASTER:
                case SUPER_BOWL:
                case JULY_FOURTH:
                case SANTA_HOG:
                case VALENTINES:
                    result = true;
                    break;
                case REGULAR:
                case SUPER:
                case KIDS:
                case GHOST:
                case NINJA:
                case COP:
                case RETRO:
                case BRONZE:
                case SILVER:
                case GOLD:
                case GIRL:
                case ACROBATIC:
                case BEAT:
                case SPAM:
                case ULTRA:
                case ZOMBIE:
                case ARMY:
                case FEST_COMMON1:
                case FEST_PRE_REVERSE:
                case FEST_PRE_UNBREAKABLE:
                case FEST_PRE_ACROBATIC:
                case FEST_PRE_HOG:
                case FEST_PRE_ALLWHEEL:
                case FEST_PRE_GHOST:
                case FEST_PRE_EXTRACHANCE:
                case FEST_PRE_TURBO:
                case FEST_COMMON2:
                case FEST_REVERSE:
                case FEST_UNBREAKABLE:
                case FEST_ACROBATIC:
                case FEST_HOG:
                case FEST_ALLWHEEL:
                case FEST_GHOST:
                case FEST_EXTRACHANCE:
                case FEST_TURBO:
                case FEST_COMMON3:
                case FEST_ACROBATIC_TURBO:
                case FEST_REVERSE_GHOST:
                case FEST_UNBREAKABLE_ACROBATIC:
                case FEST_REVERSE_UNBREAKABLE:
                case FEST_ACROBATIC_HOG:
                case FEST_ALLWHEEL_TURBO:
                case FEST_HOG_ALLWHEEL:
                case FEST_HOG_EXTRACHANCE:
                case FEST_COMMON4:
                case FEST_REVERSE_GHOST_TURBO:
                case FEST_REVERSE_ACROBATIC_GHOST:
                case FEST_REVERSE_UNBREAKABLE_ACROBATIC:
                case FEST_UNBREAKABLE_ACROBATIC_HOG:
                case FEST_HOG_ALLWHEEL_TURBO:
                case FEST_HOG_ALLWHEEL_EXTRA_CHANCE:
                case FEST_REVERSE_ACROBATIC_GHOST_TURBO:
                case FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG:
                case FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO:
                case WORLDCUP_USA:
                case WORLDCUP_AUSTRALIA:
                case WORLDCUP_NETHERLANDS:
                case WORLDCUP_FRANCE:
                case WORLDCUP_GERMANY:
                case WORLDCUP_BRAZIL:
                case WORLDCUP_SPAIN:
                case WORLDCUP_ENGLAND:
                case WORLDCUP_JAPAN:
                case WORLDCUP_BELGIUM:
                case WORLDCUP_MEXICO:
                case WORLDCUP_ITALY:
                case WORLDCUP_ARGENTINA:
                case NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER:
                default:
                    result = false;
                    break;
            }
            return result;
        }

        /**
         * True only for the 13 world cup types; the third static block in Bike collects them into
         * eventTypes.
         */
        public boolean isWorldCup() {
            boolean result = false;
            switch (this) {
                case REGULAR:
                case SUPER:
                case KIDS:
                case GHOST:
                case NINJA:
                case COP:
                case RETRO:
                case BRONZE:
                case SILVER:
                case GOLD:
                case GIRL:
                case ACROBATIC:
                case BEAT:
                case SPAM:
                case ULTRA:
                case ZOMBIE:
                case ARMY:
                case HALLOWEEN:
                case THANKSGIVING:
                case SANTA:
                case EASTER:
                case SUPER_BOWL:
                case JULY_FOURTH:
                case SANTA_HOG:
                case VALENTINES:
                case FEST_COMMON1:
                case FEST_PRE_REVERSE:
                case FEST_PRE_UNBREAKABLE:
                case FEST_PRE_ACROBATIC:
                case FEST_PRE_HOG:
                case FEST_PRE_ALLWHEEL:
                case FEST_PRE_GHOST:
                case FEST_PRE_EXTRACHANCE:
                case FEST_PRE_TURBO:
                case FEST_COMMON2:
                case FEST_REVERSE:
                case FEST_UNBREAKABLE:
                case FEST_ACROBATIC:
                case FEST_HOG:
                case FEST_ALLWHEEL:
                case FEST_GHOST:
                case FEST_EXTRACHANCE:
                case FEST_TURBO:
                case FEST_COMMON3:
                case FEST_ACROBATIC_TURBO:
                case FEST_REVERSE_GHOST:
                case FEST_UNBREAKABLE_ACROBATIC:
                case FEST_REVERSE_UNBREAKABLE:
                case FEST_ACROBATIC_HOG:
                case FEST_ALLWHEEL_TURBO:
                case FEST_HOG_ALLWHEEL:
                case FEST_HOG_EXTRACHANCE:
                case FEST_COMMON4:
                case FEST_REVERSE_GHOST_TURBO:
                case FEST_REVERSE_ACROBATIC_GHOST:
                case FEST_REVERSE_UNBREAKABLE_ACROBATIC:
                case FEST_UNBREAKABLE_ACROBATIC_HOG:
                case FEST_HOG_ALLWHEEL_TURBO:
                case FEST_HOG_ALLWHEEL_EXTRA_CHANCE:
                case FEST_REVERSE_ACROBATIC_GHOST_TURBO:
                case FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG:
                case FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO:
                    result = false;
                    break;
                case WORLDCUP_USA:
                case WORLDCUP_AUSTRALIA:
                case WORLDCUP_NETHERLANDS:
                case WORLDCUP_FRANCE:
                case WORLDCUP_GERMANY:
                case WORLDCUP_BRAZIL:
                case WORLDCUP_SPAIN:
                case WORLDCUP_ENGLAND:
                case WORLDCUP_JAPAN:
                case WORLDCUP_BELGIUM:
                case WORLDCUP_MEXICO:
                case WORLDCUP_ITALY:
                case WORLDCUP_ARGENTINA:
                    result = true;
                    break;
                default:
                    break;
            }
            return result;
        }

        /**
         * True for the FEST_ constants; types with no case, such as DUEL_BLUE, RAINBOW and MOON,
         * keep the false default. create rejects fest types, and getName, getMaxSpeed and
         * getDrawableRes branch on this.
         */
        public boolean isFest() {
            boolean result = false;
            switch (this) {
                case REGULAR:
                case SUPER:
                case KIDS:
                case GHOST:
                case NINJA:
                case COP:
                case RETRO:
                case BRONZE:
                case SILVER:
                case GOLD:
                case GIRL:
                case ACROBATIC:
                case BEAT:
                case SPAM:
                case ULTRA:
                case ZOMBIE:
                case ARMY:
                case HALLOWEEN:
                case THANKSGIVING:
                case SANTA:
                case EASTER:
                case SUPER_BOWL:
                case JULY_FOURTH:
                case SANTA_HOG:
                case VALENTINES:
                case WORLDCUP_USA:
                case WORLDCUP_AUSTRALIA:
                case WORLDCUP_NETHERLANDS:
                case WORLDCUP_FRANCE:
                case WORLDCUP_GERMANY:
                case WORLDCUP_BRAZIL:
                case WORLDCUP_SPAIN:
                case WORLDCUP_ENGLAND:
                case WORLDCUP_JAPAN:
                case WORLDCUP_BELGIUM:
                case WORLDCUP_MEXICO:
                case WORLDCUP_ITALY:
                case WORLDCUP_ARGENTINA:
                case NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER:
                    result = false;
                    break;
                case FEST_COMMON1:
                case FEST_PRE_REVERSE:
                case FEST_PRE_UNBREAKABLE:
                case FEST_PRE_ACROBATIC:
                case FEST_PRE_HOG:
                case FEST_PRE_ALLWHEEL:
                case FEST_PRE_GHOST:
                case FEST_PRE_EXTRACHANCE:
                case FEST_PRE_TURBO:
                case FEST_COMMON2:
                case FEST_REVERSE:
                case FEST_UNBREAKABLE:
                case FEST_ACROBATIC:
                case FEST_HOG:
                case FEST_ALLWHEEL:
                case FEST_GHOST:
                case FEST_EXTRACHANCE:
                case FEST_TURBO:
                case FEST_COMMON3:
                case FEST_ACROBATIC_TURBO:
                case FEST_REVERSE_GHOST:
                case FEST_UNBREAKABLE_ACROBATIC:
                case FEST_REVERSE_UNBREAKABLE:
                case FEST_ACROBATIC_HOG:
                case FEST_ALLWHEEL_TURBO:
                case FEST_HOG_ALLWHEEL:
                case FEST_HOG_EXTRACHANCE:
                case FEST_COMMON4:
                case FEST_REVERSE_GHOST_TURBO:
                case FEST_REVERSE_ACROBATIC_GHOST:
                case FEST_REVERSE_UNBREAKABLE_ACROBATIC:
                case FEST_UNBREAKABLE_ACROBATIC_HOG:
                case FEST_HOG_ALLWHEEL_TURBO:
                case FEST_HOG_ALLWHEEL_EXTRA_CHANCE:
                case FEST_REVERSE_ACROBATIC_GHOST_TURBO:
                case FEST_REVERSE_UNBREAKABLE_ACROBATIC_HOG:
                case FEST_HOG_ALLWHEEL_EXTRACHANCE_TURBO:
                    result = true;
                    break;
            }
            return result;
        }
    }
}
