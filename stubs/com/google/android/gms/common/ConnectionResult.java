// Stand-in for Google Play services (com.google.android.gms.common), not served by any registry:
// only the members the notification library calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
