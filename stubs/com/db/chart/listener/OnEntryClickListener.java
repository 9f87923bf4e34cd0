// Stand-in for com.db.chart.listener.OnEntryClickListener of WilliamChart 1.x.
package com.db.chart.listener;

import android.graphics.Rect;

public interface OnEntryClickListener {

    /** setIndex: which data set; entryIndex: which entry of it; rect: the touched area around the entry. */
    void onClick(int setIndex, int entryIndex, Rect rect);
}
