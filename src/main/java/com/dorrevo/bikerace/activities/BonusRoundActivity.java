/*
 * Runs a bonus wheel: the player taps to spin, the wheel keeps turning until it lands on a 40 or
 * 50 percent discount, blinks, and then a discount screen offers three bikes at that price through
 * in-app billing. The spin is a Runnable that reposts itself on the wheel view every frame. The
 * click listener and lifecycle methods steer it through the shared spinState and paused fields.
 * Billing is built once in onCreate with this activity as its listener; its callbacks chain start,
 * product update and purchase update, then reconcile owned bikes with the player profile. Leaving
 * goes through a confirmation dialog to the next phase, or to level selection once the world's
 * level limit is reached.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PurchaseInfo;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.security.keys.PublicKeyProvider;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.vip.VipManager;
import com.xinggang.motofree.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implements BillingListener so the billing manager built in installHttpCache reports back here.
 * Spin and blink steps run as Runnables posted to the wheel view, and they share the fields below
 * with the click listeners and lifecycle methods.
 */
public class BonusRoundActivity extends BaseActivity implements BillingListener {

    private AnalyticsTracker logger;
    private GameProgress playerProfile;
    private int worldId;
    private int currentLevelNumber;
    /**
     * True when the current phase is at or past the world's level limit; leaveBonusRound then
     * picks level selection over the next phase.
     */
    private boolean levelSetCompleted;
    private View spinScreen;
    /**
     * The first tap starts a WheelSpinner at 480 degrees per second and swaps in the stop image. A
     * second tap asks for an early stop by moving to SEARCHING_STOP, and taps in the later states
     * do nothing.
     */
    private View.OnClickListener spinClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (spinState)
            {
            case NOT_STARTED:
                spinButton.setImageResource(R.drawable.spin_btn_stop);
                spinState = SpinState.STARTED;
                // At 480 degrees per second, a 16 ms frame turns the wheel 480 × 0.016 = 7.68
                // degrees.
                spinTask = new WheelSpinner(480.0F);
                wheelImage.post(spinTask);
                break;
            case STARTED:
                spinState = SpinState.SEARCHING_STOP;
                break;
            default:
                break;
            }
        }
    };
    private ImageView wheelImage;
    private ImageView spinButton;
    /**
     * Holds the centring translation plus every rotation applied so far. It is created at the end
     * of onCreate, before the layout listener first uses it.
     */
    private Matrix wheelMatrix;
    /**
     * Original is the decoded plain wheel and scaled is that wheel fitted to the view. Current is
     * the lit frame of the blink: the scaled plain wheel at first, and the 40 or 50 wheel after a
     * finish.
     */
    private Bitmap wheelBitmapOriginal;
    private Bitmap wheelBitmapCurrent;
    private Bitmap wheelBitmapScaled;
    /**
     * Zero means the wheel view has not been measured yet; the layout listener fills both once.
     */
    private int wheelWidth = 0;
    private int wheelHeight = 0;
    /**
     * Fractions of a turn for each value, used only by isOutcomeAligned to test whether the wheel
     * rests centred on the chosen sector.
     */
    private static final Map<Integer, PointF[]> spinSectorRanges;
    /**
     * Fractions of a turn used to pick the discount. 50 covers 0.2 + 0.3 + 0.1, six tenths of the
     * turn, and 40 the other four tenths, so every angle maps to one of them.
     */
    private static final Map<Integer, PointF[]> spinSectorRangesDiscount;
    private View ghostButton;
    private View ultraButton;
    private View superButton;
    private TextView ghostButtonText;
    private TextView ultraButtonText;
    private TextView superButtonText;
    private TextView ghostHasItText;
    private TextView ultraHasItText;
    private TextView superHasItText;
    private ImageView discountNumberImage;
    /**
     * Minus one until the spin picks 40 or 50 in SEARCHING_STOP.
     */
    private int discountPercent = -1;
    /**
     * Set once the discount screen appears; from then on closeCurrentScreen asks for confirmation.
     */
    private boolean discountScreenShown = false;
    private View discountScreen;
    /**
     * Set by onBillingStarted; requestPurchase refuses purchases while it is false.
     */
    private boolean billingAvailable;

    private BillingManager billingManager;

    /**
     * showDiscountScreen binds one of these to each bike button, so each button buys the
     * discounted product that matches the chosen percentage.
     */
    private class DiscountPurchaseClickListener implements View.OnClickListener
    {
        private String productId = null;

        public DiscountPurchaseClickListener(String productId) 
        {
            this.productId = productId;
        }

        @Override
        public void onClick(View v)
        {
            // An unavailable billing service gets its own dialog. With no manager at all the tap
            // falls through to requestPurchase, which shows the purchase-failed dialog.
            if (billingManager != null && !billingManager.checkIfBillingIsAvailable())
            {
                BonusRoundActivity.this.showDialogById(BaseActivity.DialogId.BILLING_UNAVAILABLE.ordinal());
            }
            else if (productId != null)
            {
                requestPurchase(productId);
            }
        }
    }

    static {
        // Ranges include both ends, so a boundary fraction such as 0.05 falls under two values,
        // and the map's iteration order decides between them.
        Map<Integer, PointF[]> sectorRanges_mutable = new HashMap<Integer, PointF[]>();
        sectorRanges_mutable.put(10, new PointF[] {new PointF(0.0F, 0.05F), new PointF(0.45F, 0.55F), new PointF(0.95F, 1.0F)});
        sectorRanges_mutable.put(20, new PointF[] {new PointF(0.15F, 0.25F), new PointF(0.65F, 0.75F)});
        sectorRanges_mutable.put(30, new PointF[] {new PointF(0.35F, 0.45F), new PointF(0.85F, 0.95F)});
        sectorRanges_mutable.put(40, new PointF[] {new PointF(0.25F, 0.35F), new PointF(0.75F, 0.85F)});
        sectorRanges_mutable.put(50, new PointF[] {new PointF(0.05F, 0.15F), new PointF(0.55F, 0.65F)});
        spinSectorRanges = Collections.unmodifiableMap(sectorRanges_mutable);

        Map<Integer, PointF[]> sectorRangesDiscount_mutable = new HashMap<Integer, PointF[]>();
        sectorRangesDiscount_mutable.put(50, new PointF[] {new PointF(0.0F, 0.2F), new PointF(0.4F, 0.7F), new PointF(0.9F, 1.0F)});
        sectorRangesDiscount_mutable.put(40, new PointF[] {new PointF(0.2F, 0.4F), new PointF(0.7F, 0.9F)});
        spinSectorRangesDiscount = Collections.unmodifiableMap(sectorRangesDiscount_mutable);
    }

    /**
     * Starts the play screen on the phase after currentLevelNumber in the same world as a
     * single-player game, and finishes this activity.
     */
    private void playNextPhase()
    {
        Bundle b = new ActivityIntents.ExtrasBuilder().withWorldSelected(worldId).withPhaseSelected(currentLevelNumber + 1).withGameType(GameController.GameType.SINGLE_PLAYER).withIntentCreationTimeNow().getBundle();
        Intent i = new Intent();
        i.setClass(this, PlayActivity.class);
        i.putExtras(b);

        startActivityAndFinish(i, R.anim.hold, R.anim.hold);
    }

    private void openLevelSelection()
    {
        Bundle b = new ActivityIntents.ExtrasBuilder().withWorldSelected(worldId).getBundle();
        Intent i = new Intent();
        i.setClass(this, LevelSelectionActivity.class);
        i.putExtras(b);

        startActivityAndFinish(i, R.anim.hold, R.anim.hold);
    }

    /**
     * Only the confirmation dialog's action reaches this.
     */
    private void leaveBonusRound()
    {
        if (levelSetCompleted) {
            openLevelSelection();
        } else {
            playNextPhase();
        }
    }

    /**
     * Opens a confirmation dialog. Only its action listener leaves the screen, through
     * leaveBonusRound. The view argument is never read, so closeCurrentScreen can pass null.
     */
    private View.OnClickListener discountCancelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) 
        {
            Resources res = BonusRoundActivity.this.getResources();
            GenericDialog dialog = new GenericDialog(
                        BonusRoundActivity.this,
                        res.getString(R.string.BonusRound_Discount_Dialog_Description),
                        res.getString(R.string.BonusRound_Discount_Dialog_Button1),
                        res.getString(R.string.BonusRound_Discount_Dialog_Button2),
                        null,
                        new GenericDialog.ActionListener()
                        {
                            @Override
                            public void onAction()
                            {
                                leaveBonusRound();
                            }
                        });

            dialog.show();
        }
    };

    /**
     * NOT_STARTED waits for a tap, STARTED turns freely, SEARCHING_STOP keeps turning until the
     * chosen sector is centred, and FINISHED shows the result. onPause and onResume put any state
     * but FINISHED back to NOT_STARTED.
     */
    private enum SpinState {
        NOT_STARTED,
        STARTED,
        SEARCHING_STOP,
        FINISHED
    }

    private SpinState spinState = SpinState.NOT_STARTED;
    private WheelSpinner spinTask = null;
    /**
     * Starts true and is cleared in onResume. While it is true, the spin and blink runnables
     * return without reposting, which ends their loops.
     */
    private boolean paused = true;

    private class WheelSpinner implements Runnable{
        /**
         * Varies with the clock: 30000 plus the current time modulo 2000, so the wheel spins
         * freely for 30 to 32 seconds before it starts stopping on its own.
         */
        private final long spinDurationMs = 30000L + (System.currentTimeMillis() % 2000);
        private float angularSpeed = 0.0F;
        private long spinStartTime = 0L;
        private long lastFrameTime = 0L;
        /**
         * Accumulated angle in degrees, kept from 0 up to 360 by the modulo.
         */
        private float currentAngle = 0.0F;
        private boolean bitmapPrepared = false;
        private boolean resultChosen = false;

        public WheelSpinner(final float angularSpeed)
        {
            this.angularSpeed = angularSpeed;
        }

        public void run()
        {
            if (!paused)
            {
                float diffAngle = 0.0F;
                long currentTime = 0L;
                // The first frame measures from now, so it turns by about zero degrees instead of
                // jumping from time zero.
                if (lastFrameTime == 0L) lastFrameTime = System.currentTimeMillis();
                switch(spinState)
                {
                case STARTED:
                    // The start time is recorded on the first STARTED frame; later frames compare
                    // against it to end the free spin.
                    if (spinStartTime == 0L) spinStartTime = System.currentTimeMillis();
                    else if (System.currentTimeMillis() - spinStartTime > spinDurationMs) {
                        spinState = SpinState.SEARCHING_STOP;
                    }
                    currentTime = System.currentTimeMillis();
                    // The step is speed times elapsed seconds. At 480 degrees per second and 20 ms
                    // since the last frame, that is 480 × 20 / 1000 = 9.6 degrees.
                    diffAngle = (float)angularSpeed * ((float)(currentTime - lastFrameTime)) / 1000.0f;
                    lastFrameTime = currentTime;
                    currentAngle = (currentAngle + diffAngle) % 360.0F;
                    rotateBy(diffAngle);
                    // Reposting schedules the next frame. Only STARTED and SEARCHING_STOP repost,
                    // so the loop ends after FINISHED or when paused.
                    wheelImage.post(this);
                    break;
                case SEARCHING_STOP:
                    currentTime = System.currentTimeMillis();
                    diffAngle = (float)angularSpeed * ((float)(currentTime - lastFrameTime)) / 1000.0f;
                    lastFrameTime = currentTime;
                    currentAngle = (currentAngle + diffAngle) % 360.0F;
                    if (!resultChosen)
                    {
                        // The outcome is fixed once, from the angle at the first SEARCHING_STOP
                        // frame. For example, 100 degrees is 0.278 of a turn, which lies inside
                        // 40's range of 0.2 to 0.4, so the discount is 40.
                        discountPercent = outcomeForAngleAlt(currentAngle);
                        resultChosen = true;
                    }
                    // The wheel keeps turning at full speed until isOutcomeAligned sees the chosen
                    // value centred. On that frame it is not rotated, the state becomes FINISHED,
                    // and the repost below runs the FINISHED branch.
                    if (!resultChosen || !isOutcomeAligned(discountPercent)) rotateBy(diffAngle);
                    else
                    {
                        spinState = SpinState.FINISHED;
                        angularSpeed = 0.0f;
                    }
                    wheelImage.post(this);
                    break;
                case FINISHED:
                    // The guard keeps the result bitmap from being built twice.
                    if (!bitmapPrepared)
                    {
                        Matrix m = new Matrix();
                        if (currentAngle > 180.0F) rotateBy(180.0F);
                        if (discountPercent == 40)
                            wheelBitmapCurrent = BitmapFactory.decodeResource(getResources(), R.drawable.spin_wheel_40);
                        else wheelBitmapCurrent = BitmapFactory.decodeResource(getResources(), R.drawable.spin_wheel_50);

                        // Uses the same scale as the plain wheel, computed from the original's
                        // size, so the 40 or 50 wheel swaps in at the same on-screen size. The
                        // crop below uses the original's width and height, so those resources need
                        // at least that size.
                        m.postScale(
                            (float)Math.min(wheelWidth, wheelHeight) / (float)wheelBitmapOriginal.getWidth(),
                            (float)Math.min(wheelWidth, wheelHeight) / (float)wheelBitmapOriginal.getHeight());

                        wheelBitmapCurrent = Bitmap.createBitmap(
                            wheelBitmapCurrent, 0, 0, 
                            wheelBitmapOriginal.getWidth(), wheelBitmapOriginal.getHeight(), 
                            m, false);

                        bitmapPrepared = true;
                        // The blink then alternates this result wheel with the plain one and ends
                        // on the discount screen.
                        wheelImage.post(new WheelBlinkTask());
                    }
                    break;
                }
            }
        }

        /**
         * Rotates about the view's centre, where the layout listener placed the bitmap's centre,
         * and then pushes the matrix to the view.
         */
        private void rotateBy(final float angle)
        {
            wheelMatrix.postRotate(
                        angle, 
                        wheelWidth / 2, 
                        wheelHeight / 2);

            wheelImage.setImageMatrix(wheelMatrix);
        }

        /**
         * Converts degrees to a fraction of a turn and returns the first key in the discount table
         * whose range holds it, or zero when none does.
         */
        private int outcomeForAngleAlt(final float angle)
        {
            int value = 0;
            boolean found = false;
            float a = (float)(angle % 360.0F) / 360.0F;

            for (final Integer probValue : spinSectorRangesDiscount.keySet())
            {
                PointF probRanges[] = spinSectorRangesDiscount.get(probValue);
                for (int i = 0; i < probRanges.length; ++i)
                {
                    PointF r = probRanges[i];
                    if (r.x <= a && a <= r.y)
                    {
                        found = true;
                        break;
                    }
                }
                if (found)
                {
                    value = probValue.intValue();
                    break;
                }
            }

            return value;
        }

        /**
         * Same lookup over the alignment table, used only by isOutcomeAligned. For 36 degrees, 36
         * / 360 = 0.1 lies in 50's range of 0.05 to 0.15, so it returns 50.
         */
        private int outcomeForAngle(final float angle)
        {
            int value = 0;
            boolean found = false;
            float a = (float)(angle % 360.0F) / 360.0F;

            for (final Integer probValue : spinSectorRanges.keySet())
            {
                PointF probRanges[] = spinSectorRanges.get(probValue);
                for (int i = 0; i < probRanges.length; ++i)
                {
                    PointF r = probRanges[i];
                    if (r.x <= a && a <= r.y)
                    {
                        found = true;
                        break;
                    }
                }
                if (found)
                {
                    value = probValue.intValue();
                    break;
                }
            }

            return value;
        }

        /**
         * True when the current angle maps to the same value in the alignment table and lies
         * within 23 degrees of both ends of one of its ranges. The ranges for 40 and 50 are 36
         * degrees wide, so this means 13 to 23 degrees past the range start. For 50's range of 18
         * to 54 degrees, 36 degrees is 18 from each end and counts; 25 degrees is 29 from the far
         * end and does not.
         */
        private boolean isOutcomeAligned(final int probValue)
        {
            boolean toReturn = false;

            if (probValue == outcomeForAngle(currentAngle))
            {
                PointF probRanges[] = spinSectorRanges.get(probValue);
                if (probRanges != null)
                {
                    for (int i = 0; i < probRanges.length; ++i)
                    {
                        PointF r = probRanges[i];

                        if (23.0F > Math.abs((float)(r.x * 360.0F) - currentAngle) &&
                            23.0F > Math.abs((float)(r.y * 360.0F) - currentAngle))
                        {
                            toReturn = true;
                            break;
                        }
                    }
                }
            }

            return toReturn;
        }

        /**
         * Turns by the rest of the tracked angle, bringing the total to a full turn so the wheel
         * looks as it did before the spin; onPause calls it before dropping the task.
         */
        public void stopWheel()
        {
            rotateBy((float)(360.0f - currentAngle));
        }
    }

    /**
     * Alternates the result wheel and the plain scaled wheel for 500, 400, 500, 400 and 500 ms,
     * 2.3 seconds in all. On step 5 it shows the discount screen and does not repost, so the task
     * ends there.
     */
    private class WheelBlinkTask implements Runnable
    {
        private long[] blinkDurations = new long[] {500L, 400L, 500L, 400L, 500L};
        private int blinkStep = 0;

        public void run()
        {
            // A pause stops the sequence without advancing; onResume starts a new task from step 0
            // instead of continuing this one.
            if (!paused && blinkStep <= blinkDurations.length && blinkStep >= 0)
            {
                if (blinkStep == 0)
                {
                    wheelImage.setImageBitmap(wheelBitmapCurrent);
                    wheelImage.postDelayed(this, blinkDurations[0]);
                }
                else if (blinkStep == 1)
                {
                    wheelImage.setImageBitmap(wheelBitmapScaled);
                    wheelImage.postDelayed(this, blinkDurations[1]);
                }
                else if (blinkStep == 2)
                {
                    wheelImage.setImageBitmap(wheelBitmapCurrent);
                    wheelImage.postDelayed(this, blinkDurations[2]);
                }
                else if (blinkStep == 3)
                {
                    wheelImage.setImageBitmap(wheelBitmapScaled);
                    wheelImage.postDelayed(this, blinkDurations[3]);
                }
                else if (blinkStep == 4)
                {
                    wheelImage.setImageBitmap(wheelBitmapCurrent);
                    wheelImage.postDelayed(this, blinkDurations[4]);
                }
                else if (blinkStep == 5)
                {
                    showDiscountScreen();
                }
                ++blinkStep;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
            try {
                    super.onCreate(savedInstanceState);

                    playerProfile = GameProgress.getInstance();

                    logger = AnalyticsTracker.getInstance();

                    Bundle extras = getIntent().getExtras();
                    ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(extras);
                    worldId = reader.getWorldSelected();
                    currentLevelNumber = reader.getPhaseSelected();
                    // A phase at or above the world's level limit marks the level set as done.
                    levelSetCompleted = (currentLevelNumber >= WorldRegistry.getUserLevelLimit(worldId));

                    // User Interface is created here.
                    setContentView(R.layout.bonus_round);

                    // Billing is set up before the views are found, but flushHttpCache further
                    // down must wait until the bike buttons and their texts exist.
                    installHttpCache();

                    // Add background view
                    ImageView spinBackground = findViewById(R.id.Bonus_Round_Spin_Background);
                    spinBackground.setImageDrawable(BitmapCache.getInstance().acquire(BitmapCache.BackgroundId.SPIN_ROULLETE));

                    wheelBitmapOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.spin_wheel);
                    wheelImage = findViewById(R.id.bonusround_wheel);
                    // The view's size is known only after layout, so the wheel is scaled and
                    // centred here. The zero check makes this run once even though the listener
                    // stays registered.
                    wheelImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout()
                        {
                            if (wheelHeight == 0 || wheelWidth == 0)
                            {
                                wheelHeight = wheelImage.getHeight();
                                wheelWidth = wheelImage.getWidth();

                                Matrix m = new Matrix();
                                // Each axis divides the smaller view side by its own bitmap side,
                                // which makes the bitmap a square of that side. For a 600 × 800
                                // view and a 1000 × 1000 bitmap the factor is 0.6, giving 600 ×
                                // 600.
                                m.postScale(
                                    (float)Math.min(wheelWidth, wheelHeight) / (float)wheelBitmapOriginal.getWidth(),
                                    (float)Math.min(wheelWidth, wheelHeight) / (float)wheelBitmapOriginal.getHeight());

                                wheelBitmapScaled = Bitmap.createBitmap(wheelBitmapOriginal, 0, 0, wheelBitmapOriginal.getWidth(), wheelBitmapOriginal.getHeight(), m, false);
                                wheelBitmapCurrent = wheelBitmapScaled;

                                // Centres the bitmap. With the 600 × 800 view and the 600 × 600
                                // bitmap, dx = 300 − 300 = 0 and dy = 400 − 300 = 100.
                                float dx = (float)(wheelWidth / 2 - wheelBitmapScaled.getWidth() / 2);
                                float dy = (float)(wheelHeight / 2 - wheelBitmapScaled.getHeight() / 2);
                                wheelMatrix.postTranslate(dx, dy);
                                wheelImage.setImageBitmap(wheelBitmapScaled);
                                wheelImage.setImageMatrix(wheelMatrix);
                            }
                        }
                    });

                    spinButton = findViewById(R.id.bonusround_button);
                    spinButton.setOnClickListener(spinClickListener);

                    spinScreen = findViewById(R.id.Bonus_Round_Spin_Screen);

                    discountScreen = findViewById(R.id.Bonus_Round_Discount_Screen);
                    findViewById(R.id.Bonus_Round_Discount_Cancel_Button).setOnClickListener(discountCancelListener);
                    discountNumberImage = findViewById(R.id.Bonus_Round_Discount_Number);

                    ghostButton = findViewById(R.id.Bonus_Round_Discount_Ghost_Button);
                    ultraButton = findViewById(R.id.Bonus_Round_Discount_Ultra_Button);
                    superButton = findViewById(R.id.Bonus_Round_Discount_Super_Button);
    
                    ghostButtonText = findViewById(R.id.Bonus_Round_Discount_Ghost_Button_Text);
                    ultraButtonText = findViewById(R.id.Bonus_Round_Discount_Ultra_Button_Text);
                    superButtonText = findViewById(R.id.Bonus_Round_Discount_Super_Button_Text);

                    ghostHasItText = findViewById(R.id.Bonus_Round_Discount_Ghost_HasIt_Text);
                    ultraHasItText = findViewById(R.id.Bonus_Round_Discount_Ultra_HasIt_Text);
                    superHasItText = findViewById(R.id.Bonus_Round_Discount_Super_HasIt_Text);

                    flushHttpCache();

                    // This runs before the layout listener fires, and that listener needs the
                    // matrix; an existing matrix is reset instead.
                    if (wheelMatrix == null) wheelMatrix = new Matrix();
                    else wheelMatrix.reset();

                    setDefaultLayoutFont(getRootView());
            } catch (Exception e) {
                    // A failure is logged and the screen backs out; Errors are logged and
                    // rethrown.
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onCreate", e);
                    onBackPressed();
            } catch (Error e) {
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onCreate", e);
                    throw e;
            }
    }

    /**
     * Any unfinished spin is reset, so the user must tap again. After a finish, the whole blink
     * sequence replays and calls showDiscountScreen again.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        paused = false;
        if (spinState != SpinState.FINISHED)
        {
            spinState = SpinState.NOT_STARTED;
            spinButton.setVisibility(View.VISIBLE);
            spinButton.setImageResource(R.drawable.spin_btn_spin);
        }
        else if (wheelImage != null) wheelImage.post(new WheelBlinkTask());
    }

    /**
     * Pausing mid-spin rewinds the wheel and drops the task, so the next spin starts from a fresh
     * WheelSpinner. A finished spin is kept so that onResume can replay its blink.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        paused = true;
        if (spinState != SpinState.FINISHED)
        {
            spinState = SpinState.NOT_STARTED;
            if (spinTask != null)
            {
                spinTask.stopWheel();
                spinTask = null;
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
                super.onDestroy();

                // Releases the billing manager and the three backgrounds this screen uses: the
                // roulette image, the default one from the discount screen, and the spin one.
                if (billingManager != null) {
                	billingManager.onDestroy();
                }
                
                BitmapCache bc = BitmapCache.getInstance();
                bc.release(BitmapCache.BackgroundId.SPIN_ROULLETE);
                bc.release(BitmapCache.BackgroundId.DEFAULT);
                bc.release(BitmapCache.BackgroundId.SPIN);

        } catch (Exception e) {
                AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onDestroy", e);
        } catch (Error e) {
                AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onDestroy", e);
                throw e;
        }
    }

    /**
     * Called at the last blink step. It swaps the spin background for the default one, hides the
     * wheel, and binds each bike button to the product id for the chosen percentage. Buttons
     * hidden by flushHttpCache still get listeners but stay gone.
     */
    private void showDiscountScreen() {
            getRootView().setBackgroundDrawable( BitmapCache.getInstance().acquire(BitmapCache.BackgroundId.DEFAULT));
            BitmapCache.getInstance().release(BitmapCache.BackgroundId.SPIN);
            discountScreenShown = true;
            spinScreen.setVisibility(View.INVISIBLE);
            discountScreen.setVisibility(View.VISIBLE);

            if (discountPercent == 40)
            {
		discountNumberImage.setImageResource(R.drawable.spin_txt_40);
		ghostButton.setOnClickListener(new DiscountPurchaseClickListener(getString(R.string.Shop_Item_BikeGhostID_Discount40)));
		ultraButton.setOnClickListener(new DiscountPurchaseClickListener(getString(R.string.Shop_Item_BikeUltraID_Discount40)));
		superButton.setOnClickListener(new DiscountPurchaseClickListener(getString(R.string.Shop_Item_BikeSuperID_Discount40)));
            }
            else if (discountPercent == 50)
            {
                discountNumberImage.setImageResource(R.drawable.spin_txt_50);
                ghostButton.setOnClickListener(new DiscountPurchaseClickListener(getString(R.string.Shop_Item_BikeGhostID_Discount50)));
                ultraButton.setOnClickListener(new DiscountPurchaseClickListener(getString(R.string.Shop_Item_BikeUltraID_Discount50)));
                superButton.setOnClickListener(new DiscountPurchaseClickListener(getString(R.string.Shop_Item_BikeSuperID_Discount50)));
            }
		
            // The button text takes the percentage, 40 or 50, through the resource's format
            // string.
            String formattedString = String.format(getResources().getString(R.string.BonusRound_Discount_Button), discountPercent);

		ghostButtonText.setText(formattedString);
		ultraButtonText.setText(formattedString);
		superButtonText.setText(formattedString);
    }
        
    @Override
    protected BitmapCache.BackgroundId createBackground() {
        return BitmapCache.BackgroundId.SPIN;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.Bonus_Round_Root);
    }

    /**
     * Before the discount screen appears this does nothing. Afterwards it opens the same
     * confirmation as the cancel button.
     */
    @Override
    protected void closeCurrentScreen() {
        if (discountScreenShown)
        {
            discountCancelListener.onClick(null);
        }
    }

    /**
     * Returns false for every link.
     */
    @Override
    protected boolean onLinkSelected(String url) {
        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the GDPR dialog comes from the base class; every other id, including the billing
        // and purchase dialogs, is built by ShopActivity.
        if (id == BaseActivity.DialogId.GDPR.ordinal())
        {
            return super.onCreateDialog(id);
        }
        else
        {
            return ShopActivity.createDialog(this, id, null);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // The GDPR case calls the one-argument overload, so the bundle is not passed on.
        if (id == BaseActivity.DialogId.GDPR.ordinal())
        {
            return super.onCreateDialog(id);
        }
        else
        {
            return ShopActivity.createDialog(this, id, args);
        }
    }

    /**
     * Builds the billing manager once, and only when the shop is enabled. It registers every id of
     * every bike type as a product, marks the user as not paying while a trial is active, and
     * registers this activity for callbacks. When BuildFlags.isGooglePlay is false it throws, the
     * catch logs it, and billingManager stays null, so purchases show the failed dialog.
     */
    private void installHttpCache()
    {
        try
        {
            if (billingManager == null && BuildFlags.isShopEnabled())
            {
                List<String> googleOnlyItems = new LinkedList<String>();
                for( Bike.BikeType type : Bike.BikeType.values())
                {
                    String[] items = type.getIds(BonusRoundActivity.this);
                    for (String s : items) googleOnlyItems.add(s);
                }

                if (BuildFlags.isGooglePlay())
                {
                    boolean isPaying = true;
                    if (GameProgress.getInstance().isTrialActive())
                    {
                        isPaying = false;
                    }

                    billingManager = BillingManager.init(BonusRoundActivity.this)
                        .withGoogle(PublicKeyProvider.getPublicKey(), googleOnlyItems)
                        .withProducts(googleOnlyItems)
                        .withAnalytics(AnalyticsTracker.getInstance().getAnalytics())
                        .withListener(BonusRoundActivity.this)
                        .withPayingUser(isPaying).withCustomPlayerId(getDialogHelper()).withDebug(BuildFlags.isDebug()).build();
                }
                else
                {
                    throw new IllegalStateException("Check the profile config");
                }
            }
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "initShopData", e);
        }
        catch (Error e)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "initShopData", e);
            throw e;
        }
    }
    
    /**
     * For each of the three bikes, when isBikeAvailable returns false, this hides its discount
     * button and shows its has-it text. It never turns a button back on, so later calls can only
     * hide more.
     */
    private void flushHttpCache()
    {
        if (playerProfile.isBikeAvailable(BikeType.GHOST) == false)
        {
            ghostButton.setVisibility(View.GONE);
            ghostHasItText.setVisibility(View.VISIBLE);
        }

        if (playerProfile.isBikeAvailable(BikeType.ULTRA) == false)
        {
            ultraButton.setVisibility(View.GONE);
            ultraHasItText.setVisibility(View.VISIBLE);
        }

        if (playerProfile.isBikeAvailable(BikeType.SUPER) == false)
        {
            superButton.setVisibility(View.GONE);
            superHasItText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Second step of the billing chain: once products are loaded, the purchases are fetched,
     * whether or not the product update succeeded.
     */
    @Override
    public void onProductsUpdateFinished(boolean success) {
        if (billingManager != null) {
                billingManager.updatePurchasesList();
        }
    }

    /**
     * Last step of the chain: every purchase update reconciles the profile through goToMainMenu,
     * and no screen change happens.
     */
    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        goToMainMenu();
    }

    /**
     * First step of the chain: the supported flag gates requestPurchase, and only a supported
     * service loads the products.
     */
    @Override
    public void onBillingStarted(boolean supported) {
        this.billingAvailable = supported;
        if (supported && billingManager != null) {
               billingManager.updateProductsList();
        }
    }

    /**
     * A failed or invalid product shows the failed dialog, with the product id when one is known.
     * An already owned product shows the canceled-by-user dialog. Only SUCCESS grants, and other
     * results are ignored.
     */
    @Override
    public void onPurchaseFinished(PurchaseInfo info, PurchaseResult result) {
        switch (result) {
        case SKU_INVALID:
        case FAILED:
                Bundle args = null;
                if (info.getSku() != null) {
                        args = new Bundle();
                        args.putString("productId", info.getSku());
                }
                this.showDialogWithArgs(BaseActivity.DialogId.PURCHASE_FAILED.ordinal(), args);
                break;
        case PRODUCT_ALREADY_OWNED:
            this.showDialogById(BaseActivity.DialogId.PURCHASE_CANCELED_BY_USER.ordinal());
            break;
        case SUCCESS:
                grantPurchasedProduct(info.getSku());
                break;
        default:
                break;
        }

    }

    @Override
    public void onConsumeFinished(String productId, boolean success) {
    }

    /**
     * Cancellation and refund take the same path.
     */
    @Override
    public void onCancelProduct(String sku) {
            revokeProduct(sku);
    }

    @Override
    public void onRefundProduct(String sku) {
            revokeProduct(sku);
    }

    @Override
    public void onException(Exception ex) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "Billing Exception", ex);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
            VipManager.getInstance().setExpirationTime(purchaseInfo.getSubscriptionExpireTime());
    }

    /**
     * Matches the sku against the full-price, 40 and 50 ids of each bike, so a discounted purchase
     * grants the same bike as a full-price one. An unknown sku only logs a warning, and a null sku
     * throws at equals and lands in the catch. After a match or a warning, the buttons and the
     * shop's purchase list are refreshed.
     */
    private void grantPurchasedProduct(String sku) {
            try {
                    Resources res = getResources();
                    if (sku.equals(res.getString(R.string.Shop_Item_BikeGhostID)) || sku.equals(res.getString(R.string.Shop_Item_BikeGhostID_Discount40)) || sku.equals(res.getString(R.string.Shop_Item_BikeGhostID_Discount50))) {
                        grantBike(sku, BikeType.GHOST);
                    } else if (sku.equals(res.getString(R.string.Shop_Item_BikeUltraID)) || sku.equals(res.getString(R.string.Shop_Item_BikeUltraID_Discount40)) || sku.equals(res.getString(R.string.Shop_Item_BikeUltraID_Discount50))) {
                        grantBike(sku, BikeType.ULTRA);
                    } else if (sku.equals(res.getString(R.string.Shop_Item_BikeSuperID)) || sku.equals(res.getString(R.string.Shop_Item_BikeSuperID_Discount40)) || sku.equals(res.getString(R.string.Shop_Item_BikeSuperID_Discount50))) {
                        grantBike(sku, BikeType.SUPER);
                    } else {
                            logger.logWarning("onProductPurchase", "Invalid product: " + sku);
                    }
    
                    flushHttpCache();
                    ShopActivity.refreshPurchases();
            } catch (Exception e) {
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onProductPurchased", e);
            } catch (Error e) {
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onProductPurchased", e);
                    throw e;
            }
    }

    /**
     * Uses the same sku matching as grantPurchasedProduct. If the matched bike is the one
     * currently selected, REGULAR replaces it before unlockBike is called with its type. Only the
     * ghost bike also clears the achievement in the group AchievGroupBike.
     */
    private void revokeProduct(String sku) {
            try {
                    BikeType bikeType = null;
                    String achievGroup = null;
                    Resources res = getResources();
                    BikeType currentBike = playerProfile.getCurrentBike();
                    if (sku.equals(res.getString(R.string.Shop_Item_BikeGhostID)) || sku.equals(res.getString(R.string.Shop_Item_BikeGhostID_Discount40)) || sku.equals(res.getString(R.string.Shop_Item_BikeGhostID_Discount50))) {
                            bikeType = BikeType.GHOST;
                            achievGroup = "AchievGroupBike";
                    
                    } else if (sku.equals(res.getString(R.string.Shop_Item_BikeUltraID)) || sku.equals(res.getString(R.string.Shop_Item_BikeUltraID_Discount40)) || sku.equals(res.getString(R.string.Shop_Item_BikeUltraID_Discount50))) {
                            bikeType = BikeType.ULTRA;
                    } else if (sku.equals(res.getString(R.string.Shop_Item_BikeSuperID)) || sku.equals(res.getString(R.string.Shop_Item_BikeSuperID_Discount40)) || sku.equals(res.getString(R.string.Shop_Item_BikeSuperID_Discount50))) {
                            bikeType = BikeType.SUPER;
                    } else {
                            logger.logWarning("onProductPurchase", "Invalid product: " + sku);
                    }
    
                    if (bikeType != null) {
                            if (currentBike == bikeType) {
                                    playerProfile.setCurrentBike(BikeType.REGULAR);
                            }
                    
                            playerProfile.unlockBike(bikeType);
                    
                            if (achievGroup != null) {
                                    AchievementTracker achTracker = AchievementTracker.getInstance(getApplicationContext());
                                    achTracker.setAchieved(achTracker.getAchievement(achievGroup), false);
                            }
                    }
            } catch (Exception e) {
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onProductPurchased", e);
            } catch (Error e) {
                    AnalyticsTracker.getInstance().logErrorWithMessage(this.getClass().getName(), "onProductPurchased", e);
                    throw e;
            }
    }
    
    /**
     * Acts only when isBikeAvailable returns true for the type. It then calls unlockBike, selects
     * the bike, resets the bike flags and shows the completed dialog with the product id;
     * otherwise nothing is shown.
     */
    private void grantBike(String productId, BikeType bikeType) {
            if (playerProfile.isBikeAvailable(bikeType)) {
                    playerProfile.unlockBike(bikeType);
                    playerProfile.setCurrentBike(bikeType);
                    playerProfile.resetBikeFlags();
           
                    Bundle args = new Bundle();
                    args.putString("productId", productId);
                    this.showDialogWithArgs(BaseActivity.DialogId.PURCHASE_COMPLETED.ordinal(), args);
            }
    }

    /**
     * Without a manager or a supported service, the failed dialog shows with no product id.
     * Otherwise the purchase is requested with the tag BonusRound and no extra parameters.
     */
    private void requestPurchase(final String productId)
    {

        if (billingManager == null || !billingAvailable)
        {
            this.showDialogById(BaseActivity.DialogId.PURCHASE_FAILED.ordinal());
        }
        else
        {
            Map<String, String> extraParams = new HashMap<String, String>();
            billingManager.requestPurchase(productId, BonusRoundActivity.this, "BonusRound", extraParams);
        }
    }

    /**
     * Hands purchase-flow results to the billing manager; the base class's handler is not called.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        if (billingManager != null)
        {
            billingManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Starts no activity. It walks the stored purchases, maps each sku to a bike type, and calls
     * unlockBike for each one where isBikeAvailable is true, then refreshes the buttons if any
     * matched.
     */
    private void goToMainMenu()
    {
        // Cycle through the purchases in order to check if they are valid
        if (billingManager != null)
        {
            List<PurchaseInfo> purchaseHistory = billingManager.getPurchases();
            boolean atLeastOnePurchaseOK = false;
            
            for (PurchaseInfo info : purchaseHistory)
            {
                BikeType bikeType = BikeType.findByBikeId(this, info.getSku());
                if (bikeType != null && playerProfile.isBikeAvailable(bikeType))
                {
                    playerProfile.unlockBike(bikeType);
                    atLeastOnePurchaseOK = true;
                }
            }

            if (atLeastOnePurchaseOK)
            {
                flushHttpCache();
            }

            // When any purchase is on record while a trial is active, the bike flags are reset.
            if (purchaseHistory != null && purchaseHistory.size() > 0 && (playerProfile.isTrialActive()))
            {
                playerProfile.resetBikeFlags();
            }
        }
    }
}
