/*
 * Supplies the billing library's custom player id hook with the device's Android ID, read from
 * secure settings through the stored context on every request.
 */
package com.dorrevo.bikerace;

import android.content.Context;
import android.provider.Settings;

import com.eldatec.libs.billing.CustomPlayerIdProvider;

public class AndroidIdProvider extends CustomPlayerIdProvider {
    private Context context = null;

    public AndroidIdProvider(Context context) {
        this.context = context;
    }

    @Override
    public String onCustomPlayerIdRequested() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
