// Stand-in for com.db.chart.Tools of WilliamChart 1.x.
package com.db.chart;

import android.content.res.Resources;

public final class Tools {

    private Tools() {
    }

    /** Density-independent pixels to pixels of the device's display. */
    public static float fromDpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
