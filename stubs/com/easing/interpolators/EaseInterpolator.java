/*
 * Stand-in for the outside easing library's interpolator (obfuscated as com.b.a.b_2): maps
 * animation time 0..1 through the standard easing curve of its EaseType.
 */
package com.easing.interpolators;

import android.view.animation.Interpolator;

public class EaseInterpolator implements Interpolator {
    private final EaseType type;

    public EaseInterpolator(EaseType type) {
        this.type = type;
    }

    @Override
    public float getInterpolation(float t) {
        switch (type) {
            case QUAD_IN:
                return t * t;
            case QUAD_OUT:
                return -t * (t - 2);
            case QUAD_IN_OUT:
                return t < 0.5f ? 2 * t * t : -2 * t * t + 4 * t - 1;
            case CUBIC_IN:
                return t * t * t;
            case CUBIC_OUT:
                t -= 1;
                return t * t * t + 1;
            case CUBIC_IN_OUT:
                if (t < 0.5f) {
                    return 4 * t * t * t;
                }
                t = 2 * t - 2;
                return 0.5f * t * t * t + 1;
            case BACK_IN_OUT: {
                float s = 1.70158f * 1.525f;
                t *= 2;
                if (t < 1) {
                    return 0.5f * (t * t * ((s + 1) * t - s));
                }
                t -= 2;
                return 0.5f * (t * t * ((s + 1) * t + s) + 2);
            }
            case ELASTIC_OUT:
                if (t == 0 || t == 1) {
                    return t;
                }
                return (float) (Math.pow(2, -10 * t) * Math.sin((t - 0.075f) * (2 * Math.PI) / 0.3f) + 1);
            default:
                return t;
        }
    }
}
