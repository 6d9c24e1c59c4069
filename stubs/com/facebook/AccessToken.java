// Stand-in for the Facebook SDK's com.facebook.AccessToken: the local user's token once the
// stand-in LoginManager has "signed in" (see LocalGraph).
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static String localToken() {
        return "local-token-" + LocalGraph.userId();
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        current = token;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }
}
