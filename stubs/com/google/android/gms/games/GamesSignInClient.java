// Stand-in for Google Play Games (com.google.android.gms.games): sign-in. signIn() always succeeds with
// the local player; isAuthenticated() tells whether signIn() ran in this process.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public interface GamesSignInClient {
    Task<AuthenticationResult> isAuthenticated();

    Task<AuthenticationResult> signIn();
}
