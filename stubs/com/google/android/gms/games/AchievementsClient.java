// Stand-in for Google Play Games (com.google.android.gms.games): achievements, kept in a local list.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public interface AchievementsClient {
    void unlock(String id);

    /** Sets the steps of an incremental achievement; a lower count than the stored one is ignored. */
    void setSteps(String id, int numSteps);

    /** An intent for the Play Games achievements screen; nothing on this machine answers it. */
    Task<Intent> getAchievementsIntent();
}
