package com.dorrevo.bikerace.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.bikeunlock.BikeUnlockManager;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.views.SpRoadBoxView;
import com.dorrevo.bikerace.views.ThreeStarsView;
import com.xinggang.motofree.R;

/**
 * The levels (phases) of one world, each with its best stars. Phase 1 is always open; a later
 * phase opens once the phase before it has a star or the progress marks it open. A tap on an open
 * phase starts the race (PlayActivity); a locked phase stays locked. Extras: WorldSelected (the
 * world) and CallingActivity.
 */
public class LevelSelectionActivity extends BaseActivity {

    private GameProgress progress;
    private int worldId;
    private int phaseCount;
    private ViewGroup grid;
    private TextView starsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            progress = GameProgress.getInstance();

            ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(getIntent().getExtras());
            worldId = reader.getWorldSelected();
            phaseCount = WorldRegistry.getUserLevelLimit(worldId);

            setContentView(R.layout.level_selection);
            grid = (ViewGroup) findViewById(R.id.Levels_Grid);
            starsText = (TextView) findViewById(R.id.Levels_Stars);
            ((TextView) findViewById(R.id.Levels_Title)).setText(" " + WorldRegistry.getWorldName(this, worldId) + " ");
            findViewById(R.id.Levels_Back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCurrentScreen();
                }
            });

            buildLevels();
            showRoad();
            setDefaultLayoutFont(getRootView());
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            closeCurrentScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (grid != null) {
            refreshLevels();
        }
    }

    /** The best stars of a phase, 0 to 3. */
    int getPhaseStars(int phase) {
        return Math.max(0, Math.min(3, progress.getBikeBestScore(worldId, phase)));
    }

    /**
     * Phase 1 is never locked. A later phase is locked while the progress keeps its lock flag
     * (isLevelAvailable reports that flag) and neither it nor the phase before it has a star.
     */
    boolean isPhaseLocked(int phase) {
        if (phase <= 1) {
            return false;
        }
        if (getPhaseStars(phase) > 0 || getPhaseStars(phase - 1) > 0) {
            return false;
        }
        return progress.isLevelAvailable(worldId, phase);
    }

    private void buildLevels() {
        LayoutInflater inflater = LayoutInflater.from(this);
        grid.removeAllViews();
        for (int phase = 1; phase <= phaseCount; phase++) {
            View item = inflater.inflate(R.layout.level_selection_item, grid, false);
            item.setTag(phase);
            ((TextView) item.findViewById(R.id.LevelItem_Number)).setText(" " + phase + " ");
            final int selected = phase;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPhaseClicked(selected);
                }
            });
            grid.addView(item);
        }
        refreshLevels();
    }

    private void refreshLevels() {
        int total = 0;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            int phase = (Integer) item.getTag();
            boolean locked = isPhaseLocked(phase);
            int stars = getPhaseStars(phase);
            total += stars;
            ThreeStarsView starsView = (ThreeStarsView) item.findViewById(R.id.LevelItem_Stars);
            starsView.setStarCount(stars);
            starsView.setVisibility(locked ? View.INVISIBLE : View.VISIBLE);
            item.findViewById(R.id.LevelItem_Lock).setVisibility(locked ? View.VISIBLE : View.GONE);
            item.setEnabled(!locked);
        }
        starsText.setText(" " + total + "/" + (phaseCount * 3) + " ");
    }

    /** The single-player road: the next bike it gives and how far along the player is. */
    private void showRoad() {
        SpRoadBoxView road = (SpRoadBoxView) findViewById(R.id.Levels_SpRoad);
        try {
            BikeUnlockManager unlockManager = BikeUnlockManager.getInstance();
            BikeType bike = unlockManager.getCurrentBike();
            if (bike == null || unlockManager.allBikesUnlocked()) {
                road.setVisibility(View.GONE);
            } else {
                road.setBike(this, bike, unlockManager.getProgress(), unlockManager.getCurrentBikeLevel());
            }
        } catch (Exception e) {
            road.setVisibility(View.GONE);
        }
    }

    /** Starts the race on an open phase; a tap on a locked phase does nothing. */
    void onPhaseClicked(int phase) {
        if (isPhaseLocked(phase)) {
            return;
        }
        Bundle extras = new ActivityIntents.ExtrasBuilder()
                .withWorldSelected(worldId)
                .withPhaseSelected(phase)
                .withGameType(GameController.GameType.SINGLE_PLAYER)
                .withIntentCreationTimeNow()
                .withCallingActivity(LevelSelectionActivity.class)
                .getBundle();
        Intent intent = new Intent();
        intent.setClass(this, PlayActivity.class);
        intent.putExtras(extras);
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
    }

    @Override
    protected BitmapCache.BackgroundId createBackground() {
        return BitmapCache.BackgroundId.DEFAULT;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.Levels_Root);
    }

    /** Back goes to the world selection with this world highlighted. */
    @Override
    protected void closeCurrentScreen() {
        Bundle extras = new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.WORLD_SELECTION)
                .withCallingActivity(LevelSelectionActivity.class)
                .withWorldSelected(worldId)
                .withWorldHighlight(worldId)
                .getBundle();
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtras(extras);
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
    }

    @Override
    protected boolean onLinkSelected(String link) {
        return false;
    }
}
