// Stand-in for Google Play Games (com.google.android.gms.games): the current player (the local one).
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface PlayersClient {
    Task<Player> getCurrentPlayer();
}
