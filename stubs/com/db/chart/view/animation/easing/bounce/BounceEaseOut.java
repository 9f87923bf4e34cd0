// Stand-in for com.db.chart.view.animation.easing.bounce.BounceEaseOut of WilliamChart 1.x.
package com.db.chart.view.animation.easing.bounce;

import android.animation.TimeInterpolator;

/** Ease-out with bounces: arrives at 1 after three shrinking rebounds. */
public class BounceEaseOut implements TimeInterpolator {

    @Override
    public float getInterpolation(float t) {
        final float k = 7.5625f;
        if (t < 1f / 2.75f) {
            return k * t * t;
        } else if (t < 2f / 2.75f) {
            t -= 1.5f / 2.75f;
            return k * t * t + 0.75f;
        } else if (t < 2.5f / 2.75f) {
            t -= 2.25f / 2.75f;
            return k * t * t + 0.9375f;
        } else {
            t -= 2.625f / 2.75f;
            return k * t * t + 0.984375f;
        }
    }
}
