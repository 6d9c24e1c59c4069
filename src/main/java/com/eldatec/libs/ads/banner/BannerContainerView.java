package com.eldatec.libs.ads.banner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The place in a screen's layout where the banner goes. */
public class BannerContainerView extends FrameLayout {
    public BannerContainerView(Context context) {
        super(context);
    }

    public BannerContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
