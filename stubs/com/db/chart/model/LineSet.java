// Stand-in for com.db.chart.model.LineSet of WilliamChart 1.x.
package com.db.chart.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;

import com.db.chart.Tools;

import java.util.ArrayList;
import java.util.List;

/** The entries of one line and how it is drawn (the setters return the set, for chaining). */
public class LineSet {

    private final List<Point> points = new ArrayList<Point>();
    private boolean dots;
    private int dotsColor = Color.BLACK;
    private float dotsRadius = Tools.fromDpToPx(3);
    private float lineThickness = Tools.fromDpToPx(1);
    private int lineColor = Color.BLACK;
    private boolean dashed;
    private boolean smooth;

    public LineSet() {
    }

    public void addPoint(Point point) {
        if (point == null) throw new IllegalArgumentException("Point can't be null");
        points.add(point);
    }

    public LineSet setDots(boolean dots) {
        this.dots = dots;
        return this;
    }

    public LineSet setDotsColor(int color) {
        this.dotsColor = color;
        this.dots = true;
        return this;
    }

    public LineSet setDotsRadius(float radius) {
        this.dotsRadius = radius;
        this.dots = true;
        return this;
    }

    public LineSet setLineThickness(float thickness) {
        this.lineThickness = thickness;
        return this;
    }

    public LineSet setLineColor(int color) {
        this.lineColor = color;
        return this;
    }

    public LineSet setDashed(boolean dashed) {
        this.dashed = dashed;
        return this;
    }

    public LineSet setSmooth(boolean smooth) {
        this.smooth = smooth;
        return this;
    }

    public int size() {
        return points.size();
    }

    public Point getEntry(int index) {
        return points.get(index);
    }

    /** Draws the line and its dots through the given pixel positions (one per entry). */
    public void draw(Canvas canvas, float[] x, float[] y) {
        int n = Math.min(x.length, y.length);
        if (n == 0) return;
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(lineThickness);
        line.setColor(lineColor);
        if (dashed) {
            float d = Tools.fromDpToPx(8);
            line.setPathEffect(new DashPathEffect(new float[] {d, d}, 0));
        }
        Path path = new Path();
        path.moveTo(x[0], y[0]);
        for (int i = 0; i + 1 < n; i++) {
            if (smooth) {
                // Catmull-Rom through the neighbours, as a cubic Bezier segment
                int p = Math.max(0, i - 1);
                int q = Math.min(n - 1, i + 2);
                float c1x = x[i] + (x[i + 1] - x[p]) / 6f;
                float c1y = y[i] + (y[i + 1] - y[p]) / 6f;
                float c2x = x[i + 1] - (x[q] - x[i]) / 6f;
                float c2y = y[i + 1] - (y[q] - y[i]) / 6f;
                path.cubicTo(c1x, c1y, c2x, c2y, x[i + 1], y[i + 1]);
            } else {
                path.lineTo(x[i + 1], y[i + 1]);
            }
        }
        if (n > 1) canvas.drawPath(path, line);
        if (dots) {
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            dot.setStyle(Paint.Style.FILL);
            dot.setColor(dotsColor);
            for (int i = 0; i < n; i++) canvas.drawCircle(x[i], y[i], dotsRadius, dot);
        }
    }
}
