// Stand-in for com.db.chart.model.Point of WilliamChart 1.x.
package com.db.chart.model;

/** One labelled entry of a line. */
public class Point {

    private final String label;
    private final float value;

    public Point(String label, float value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public float getValue() {
        return value;
    }
}
