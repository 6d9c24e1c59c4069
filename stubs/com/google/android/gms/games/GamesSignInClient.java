// Stand-in for Google Play Games (com.google.android.gms.games): sign-in. signIn() always succeeds with
// the local player.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface GamesSignInClient {
    Task<AuthenticationResult> signIn();
}
