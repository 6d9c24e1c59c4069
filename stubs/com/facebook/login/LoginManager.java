// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: no real sign-in. Logging in signs
// the local user of this machine in at once (see com.facebook.LocalGraph) and reports success to
// the registered callback on the caller's thread (LocalGraph keeps them among this machine's
// players); logging out clears the token.
package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.LocalGraph;

import java.util.Collection;

public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public synchronized void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccessToken token = new AccessToken(AccessToken.localToken(), LocalGraph.userId());
        AccessToken.setCurrentAccessToken(token);
        LocalGraph.signedIn();
        FacebookCallback<LoginResult> cb;
        synchronized (this) {
            cb = callback;
        }
        if (cb != null) {
            cb.onSuccess(new LoginResult(token));
        }
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
