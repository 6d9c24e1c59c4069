package com.dorrevo.bikerace;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The menu music: one looping track from a raw resource, played while the music setting is on
 * (GameProgress keeps it under shouldShowTutorial/setTutorialShown). With no track (resource id 0)
 * there is nothing to play and the calls only keep the state.
 */
public class MusicManager {
    private final Context context;
    private final int musicResId;
    private MediaPlayer player;

    /** @param musicResId the raw resource of the track, or 0 for none */
    public MusicManager(Context context, int musicResId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.musicResId = musicResId;
    }

    /** Starts (or goes on with) the track when the music setting is on; stops it otherwise. */
    public synchronized void resumeMusic() {
        if (!isMusicOn()) {
            pauseMusic();
            return;
        }
        if (musicResId != 0 && player == null) {
            player = MediaPlayer.create(context, musicResId);
            if (player != null) {
                player.setLooping(true);
            }
        }
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    public synchronized void pauseMusic() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    private static boolean isMusicOn() {
        GameProgress progress = GameProgress.getInstance();
        return progress == null || progress.shouldShowTutorial();
    }
}
