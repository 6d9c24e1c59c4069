package com.eldatec.libs.ads.banner;

import android.app.Activity;

/** Makes one network's banner views. */
public interface BannerFactory {
    Banner create(Activity activity, BannerEventListener listener);

    void destroy();
}
