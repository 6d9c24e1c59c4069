// Stand-in for Google Play services GCM (com.google.android.gms.gcm): the scope constant only.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
