package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.imagecache.ImageRequest;
import com.dorrevo.bikerace.track.user.UserLevelLoader;
import com.dorrevo.bikerace.views.UserLevelItemView;
import com.xinggang.motofree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * World 999: the featured tracks and the player's own levels, one file each in files/userlevels
 * (read by UserLevelLoader in name order, so row i is phase i + 1 of world 999). A tap races the
 * level, a long tap offers to delete it. Opening the screen resets the world card's "new tracks"
 * badge. Below the world's star limit the screen isn't open: it goes back to the main menu, which
 * says how many stars are needed.
 */
public class CustomLevelsActivity extends BaseActivity {

    static final int WORLD_ID = 999;
    /** Shared with CustomLevelsCardHolder, whose badge counts the days since this screen opened. */
    static final String CARD_PREFS = "com.dorrevo.bikerace.customLevelsCard";
    static final String LAST_TIME_OPENED = "LAST_TIME_OPENED";

    private GameProgress progress;
    private ViewGroup list;
    private TextView emptyText;
    private final List<File> levelFiles = new ArrayList<File>();
    private int pendingDelete = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            progress = GameProgress.getInstance();

            if (progress.isBelowLimit999()) {
                Bundle extras = new ActivityIntents.ExtrasBuilder()
                        .withUserLevelsLocked()
                        .withCallingActivity(CustomLevelsActivity.class)
                        .getBundle();
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                intent.putExtras(extras);
                startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
                return;
            }

            getSharedPreferences(CARD_PREFS, MODE_PRIVATE).edit()
                    .putLong(LAST_TIME_OPENED, System.currentTimeMillis()).apply();

            setContentView(R.layout.custom_levels);
            list = (ViewGroup) findViewById(R.id.CustomLevels_List);
            emptyText = (TextView) findViewById(R.id.CustomLevels_Empty);
            findViewById(R.id.CustomLevels_Back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCurrentScreen();
                }
            });

            loadLevels();
            setDefaultLayoutFont(getRootView());
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            closeCurrentScreen();
        }
    }

    int getLevelCount() {
        return levelFiles.size();
    }

    /** Reads the level files again and rebuilds one row per level. */
    void loadLevels() {
        // UserLevelLoader also tells UserLevelManager the new count (the world's phase limit); a
        // file it can't read gets no row.
        levelFiles.clear();
        UserLevelLoader.load(this, levelFiles);

        list.removeAllViews();
        for (int i = 0; i < levelFiles.size(); i++) {
            final int phase = i + 1;
            File file = levelFiles.get(i);
            UserLevelItemView item = new UserLevelItemView(this);
            UserLevelItemView.ItemPosition position;
            if (levelFiles.size() == 1) {
                position = UserLevelItemView.ItemPosition.SINGLE;
            } else if (i == 0) {
                position = UserLevelItemView.ItemPosition.FIRST;
            } else if (i == levelFiles.size() - 1) {
                position = UserLevelItemView.ItemPosition.LAST;
            } else {
                position = UserLevelItemView.ItemPosition.MIDDLE;
            }
            item.bind(new UserLevelItemView.UserLevelData(new ImageRequest(file.toURI().toString(), UserLevelLoader.levelId(file), UserLevelLoader.levelId(file))), position);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playLevel(phase);
                }
            });
            item.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    pendingDelete = phase;
                    showDialogById(DialogId.DELETE_CONFIRMATION.ordinal());
                    return true;
                }
            });
            list.addView(item);
        }
        emptyText.setVisibility(levelFiles.isEmpty() ? View.VISIBLE : View.GONE);
    }

    void playLevel(int phase) {
        Bundle extras = new ActivityIntents.ExtrasBuilder()
                .withWorldSelected(WORLD_ID)
                .withPhaseSelected(phase)
                .withGameType(GameController.GameType.SINGLE_PLAYER)
                .withIntentCreationTimeNow()
                .withCallingActivity(CustomLevelsActivity.class)
                .getBundle();
        Intent intent = new Intent();
        intent.setClass(this, PlayActivity.class);
        intent.putExtras(extras);
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
    }

    /**
     * Deletes the level's file and its scores; the later levels move down one phase, and so do
     * their scores.
     */
    void deleteLevel(int phase) {
        if (phase < 1 || phase > levelFiles.size()) {
            return;
        }
        int count = levelFiles.size();
        if (levelFiles.get(phase - 1).delete()) {
            try {
                progress.getLevelEditor().deleteBikeAt(WORLD_ID, phase, count);
            } catch (Exception e) {
                AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "deleteLevel", e);
            }
        }
        loadLevels();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DialogId.DELETE_CONFIRMATION.ordinal()) {
            return new GenericDialog(this, getString(R.string.CustomLevels_DeleteConfirmation),
                    getString(R.string.CustomLevels_Delete), getString(R.string.CustomLevels_Keep),
                    new GenericDialog.ActionListener() {
                        @Override
                        public void onAction() {
                            // GenericDialog runs the action on a thread of its own; the list is a view
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    deleteLevel(pendingDelete);
                                    pendingDelete = -1;
                                    removeDialog(DialogId.DELETE_CONFIRMATION.ordinal());
                                }
                            });
                        }
                    },
                    new GenericDialog.ActionListener() {
                        @Override
                        public void onAction() {
                            pendingDelete = -1;
                            removeDialog(DialogId.DELETE_CONFIRMATION.ordinal());
                        }
                    });
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected BitmapCache.BackgroundId createBackground() {
        return BitmapCache.BackgroundId.DEFAULT;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.CustomLevels_Root);
    }

    /** Back goes to the world selection with the custom levels card highlighted. */
    @Override
    protected void closeCurrentScreen() {
        Bundle extras = new ActivityIntents.ExtrasBuilder()
                .withMainFragment(MainActivity.ScreenType.WORLD_SELECTION)
                .withCallingActivity(CustomLevelsActivity.class)
                .withWorldHighlight(WORLD_ID)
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
