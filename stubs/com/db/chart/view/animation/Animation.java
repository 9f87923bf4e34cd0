// Stand-in for com.db.chart.view.animation.Animation of WilliamChart 1.x.
package com.db.chart.view.animation;

import android.animation.TimeInterpolator;

/**
 * How a chart's entries come in: each rises from the bottom with the easing; with overlap o each
 * entry starts when the previous one is (1 - o) through its own rise. Lasts 1000 ms; the end action
 * runs when it has finished.
 */
public class Animation {

    private static final long DURATION = 1000;

    private TimeInterpolator easing;
    private float overlap = 1f;
    private Runnable endAction;

    public Animation setEasing(TimeInterpolator easing) {
        this.easing = easing;
        return this;
    }

    public Animation setOverlap(float factor) {
        this.overlap = Math.max(0f, Math.min(1f, factor));
        return this;
    }

    public Animation setEndAction(Runnable endAction) {
        this.endAction = endAction;
        return this;
    }

    public long getDuration() {
        // The duration is always 1000 ms here because nothing sets it, while WilliamChart takes it
        // in the Animation constructor.
        return DURATION;
    }

    public Runnable getEndAction() {
        return endAction;
    }

    /** The eased progress (0..1, may overshoot with some easings) of one entry at time fraction t. */
    public float entryProgress(int index, int count, float t) {
        float gap = 1f - overlap;
        float length = 1f / (1f + Math.max(0, count - 1) * gap);
        float start = index * length * gap;
        float local = length <= 0 ? 1f : (t - start) / length;
        local = Math.max(0f, Math.min(1f, local));
        return easing != null ? easing.getInterpolation(local) : local;
    }
}
