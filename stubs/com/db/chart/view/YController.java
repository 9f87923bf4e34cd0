// Stand-in for com.db.chart.view.YController of WilliamChart 1.x (only its LabelPosition).
package com.db.chart.view;

public final class YController {

    /** Where the y labels go: not drawn, or left of the y axis. */
    public enum LabelPosition {
        /**
         * WilliamChart also has INSIDE, which is missing here.
         */
        NONE, OUTSIDE
    }

    private YController() {
    }
}
