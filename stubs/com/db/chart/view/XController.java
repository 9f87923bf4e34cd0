// Stand-in for com.db.chart.view.XController of WilliamChart 1.x (only its LabelPosition).
package com.db.chart.view;

public final class XController {

    /** Where the x labels go: not drawn, or below the x axis. */
    public enum LabelPosition {
        /**
         * WilliamChart also has INSIDE, which is missing here.
         */
        NONE, OUTSIDE
    }

    private XController() {
    }
}
