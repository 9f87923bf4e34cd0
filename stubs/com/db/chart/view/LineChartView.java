// Stand-in for com.db.chart.view.LineChartView (and its ChartView base) of WilliamChart 1.x: a
// RelativeLayout that draws its line sets in onDraw and holds tooltip views as children.
package com.db.chart.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.db.chart.Tools;
import com.db.chart.listener.OnEntryClickListener;
import com.db.chart.model.LineSet;
import com.db.chart.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries are spread evenly over the width (half a step of margin at each side) and placed
 * between the axis' minimum (0) and maximum (setMaxAxisValue, or the largest value). A tap near an
 * entry calls the OnEntryClickListener with a square around the entry; any other tap is a plain
 * click (View.OnClickListener). Settings return the view, for chaining.
 */
public class LineChartView extends RelativeLayout {

    private final List<LineSet> data = new ArrayList<LineSet>();
    private final List<View> tooltips = new ArrayList<View>();

    private Paint verticalGrid;
    private Paint horizontalGrid;
    private YController.LabelPosition yLabels = YController.LabelPosition.OUTSIDE;
    private XController.LabelPosition xLabels = XController.LabelPosition.OUTSIDE;
    private boolean yAxis = true;
    private boolean xAxis = true;
    private int maxAxisValue = -1;
    private int axisStep = 1;

    private OnEntryClickListener entryListener;
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Animation animation;
    private ValueAnimator animator;
    private float animationFraction = 1f;

    private float downX, downY;

    public LineChartView(Context context) {
        super(context);
        init();
    }

    public LineChartView(Context context, AttributeSet attrs) {
        // The attributes go only to RelativeLayout, so chart styling set in XML, which
        // WilliamChart reads in its constructor, has no effect here; init fixes dark grey axes and
        // 12 dp labels instead.
        super(context, attrs);
        init();
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        axisPaint.setColor(Color.DKGRAY);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(Tools.fromDpToPx(1));
        labelPaint.setColor(Color.DKGRAY);
        labelPaint.setTextSize(Tools.fromDpToPx(12));
    }

    // ---- data ----

    public void addData(LineSet set) {
        if (set == null) throw new IllegalArgumentException("Chart data set can't be null");
        if (!data.isEmpty() && data.get(0).size() != set.size()) {
            throw new IllegalArgumentException("The number of entries must be the same in every set");
        }
        data.add(set);
        invalidate();
    }

    /** Drops the data (the settings stay) and any running animation. */
    public void reset() {
        stopAnimate();
        data.clear();
        animationFraction = 1f;
        invalidate();
    }

    // ---- settings ----

    public LineChartView setGrid(Paint paint) {
        verticalGrid = paint;
        horizontalGrid = paint;
        invalidate();
        return this;
    }

    public LineChartView setVerticalGrid(Paint paint) {
        verticalGrid = paint;
        invalidate();
        return this;
    }

    public LineChartView setHorizontalGrid(Paint paint) {
        horizontalGrid = paint;
        invalidate();
        return this;
    }

    public LineChartView setYLabels(YController.LabelPosition position) {
        yLabels = position;
        invalidate();
        return this;
    }

    public LineChartView setXLabels(XController.LabelPosition position) {
        xLabels = position;
        invalidate();
        return this;
    }

    public LineChartView setYAxis(boolean visible) {
        yAxis = visible;
        invalidate();
        return this;
    }

    public LineChartView setXAxis(boolean visible) {
        xAxis = visible;
        invalidate();
        return this;
    }

    /** The top of the y axis (its bottom is 0) and the step between horizontal grid lines. */
    public LineChartView setMaxAxisValue(int maxValue, int step) {
        if (maxValue <= 0 || step <= 0 || maxValue % step != 0) {
            throw new IllegalArgumentException("Step value must be a divisor of the maximum value");
        }
        maxAxisValue = maxValue;
        axisStep = step;
        invalidate();
        return this;
    }

    public void setOnEntryClickListener(OnEntryClickListener listener) {
        entryListener = listener;
    }

    // ---- animation ----

    /** Shows the data with the animation; the entries rise from the bottom. */
    public void animate(final Animation anim) {
        stopAnimate();
        animation = anim;
        if (anim == null) {
            animationFraction = 1f;
            invalidate();
            return;
        }
        animationFraction = 0f;
        final ValueAnimator a = ValueAnimator.ofFloat(0f, 1f);
        a.setDuration(anim.getDuration());
        a.setInterpolator(new LinearInterpolator());
        a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator va) {
                animationFraction = (Float) va.getAnimatedValue();
                invalidate();
            }
        });
        a.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (LineChartView.this.animator == a) LineChartView.this.animator = null;
                animationFraction = 1f;
                invalidate();
                if (!cancelled && anim.getEndAction() != null) anim.getEndAction().run();
            }
        });
        animator = a;
        a.start();
    }

    /** Stops a running animation; the data is then shown in full. */
    public void stopAnimate() {
        ValueAnimator a = animator;
        animator = null;
        if (a != null) a.cancel();
        animationFraction = 1f;
    }

    // ---- tooltips ----

    /** Adds the view (with its RelativeLayout.LayoutParams) over the chart. */
    public void showTooltip(View tooltip) {
        if (tooltip.getParent() == null) addView(tooltip);
        if (!tooltips.contains(tooltip)) tooltips.add(tooltip);
    }

    public void dismissTooltip(View tooltip) {
        tooltips.remove(tooltip);
        if (tooltip.getParent() == this) removeView(tooltip);
    }

    public void dismissAllTooltips() {
        for (View v : new ArrayList<View>(tooltips)) dismissTooltip(v);
        tooltips.clear();
    }

    // ---- geometry ----

    private int entryCount() {
        return data.isEmpty() ? 0 : data.get(0).size();
    }

    private float axisMax() {
        if (maxAxisValue > 0) return maxAxisValue;
        float max = 0;
        for (LineSet set : data) {
            for (int i = 0; i < set.size(); i++) max = Math.max(max, set.getEntry(i).getValue());
        }
        return max > 0 ? (float) Math.ceil(max) : 1f;
    }

    private float innerLeft() {
        float left = getPaddingLeft();
        if (yLabels == YController.LabelPosition.OUTSIDE) {
            left += labelPaint.measureText(label(axisMax())) + Tools.fromDpToPx(6);
        }
        return left;
    }

    private float innerRight() {
        return getWidth() - getPaddingRight();
    }

    private float innerTop() {
        return getPaddingTop() + Tools.fromDpToPx(10);
    }

    private float innerBottom() {
        float bottom = getHeight() - getPaddingBottom();
        if (xLabels == XController.LabelPosition.OUTSIDE) {
            bottom -= labelPaint.getFontSpacing() + Tools.fromDpToPx(6);
        }
        return bottom;
    }

    private float xOf(int entry, int count) {
        float step = (innerRight() - innerLeft()) / Math.max(1, count);
        return innerLeft() + step * (entry + 0.5f);
    }

    private float yOf(float value) {
        float max = axisMax();
        float top = innerTop();
        float bottom = innerBottom();
        return bottom - (value / max) * (bottom - top);
    }

    private static String label(float v) {
        return v == Math.round(v) ? String.valueOf(Math.round(v)) : String.valueOf(v);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int n = entryCount();
        float left = innerLeft(), right = innerRight(), top = innerTop(), bottom = innerBottom();
        if (right <= left || bottom <= top) return;

        float max = axisMax();
        int step = maxAxisValue > 0 ? axisStep : Math.max(1, (int) Math.ceil(max / 10f));
        if (horizontalGrid != null) {
            for (float v = step; v <= max; v += step) canvas.drawLine(left, yOf(v), right, yOf(v), horizontalGrid);
        }
        if (verticalGrid != null) {
            for (int i = 0; i < n; i++) canvas.drawLine(xOf(i, n), top, xOf(i, n), bottom, verticalGrid);
        }
        if (xAxis) canvas.drawLine(left, bottom, right, bottom, axisPaint);
        if (yAxis) canvas.drawLine(left, top, left, bottom, axisPaint);

        if (yLabels == YController.LabelPosition.OUTSIDE) {
            labelPaint.setTextAlign(Paint.Align.RIGHT);
            for (float v = 0; v <= max; v += step) {
                canvas.drawText(label(v), left - Tools.fromDpToPx(4), yOf(v) + labelPaint.getTextSize() / 3, labelPaint);
            }
        }
        if (xLabels == XController.LabelPosition.OUTSIDE && n > 0) {
            labelPaint.setTextAlign(Paint.Align.CENTER);
            LineSet first = data.get(0);
            float y = bottom + Tools.fromDpToPx(4) - labelPaint.ascent();
            for (int i = 0; i < n; i++) {
                String text = first.getEntry(i).getLabel();
                if (text != null) canvas.drawText(text, xOf(i, n), y, labelPaint);
            }
        }

        for (LineSet set : data) {
            float[] xs = new float[set.size()];
            float[] ys = new float[set.size()];
            for (int i = 0; i < set.size(); i++) {
                float progress = animation != null && animationFraction < 1f
                        ? animation.entryProgress(i, set.size(), animationFraction) : 1f;
                xs[i] = xOf(i, n);
                ys[i] = bottom + (yOf(set.getEntry(i).getValue()) - bottom) * progress;
            }
            set.draw(canvas, xs, ys);
        }
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float slop = Tools.fromDpToPx(10);
                if (Math.abs(event.getX() - downX) > slop || Math.abs(event.getY() - downY) > slop) return true;
                if (!entryClick(event.getX(), event.getY())) performClick();
                return true;
            default:
                return true;
        }
    }

    /** Finds the entry nearest to (x, y) within the touch radius and reports it; false if none. */
    private boolean entryClick(float x, float y) {
        int n = entryCount();
        if (entryListener == null || n == 0 || getWidth() == 0 || getHeight() == 0) return false;
        float radius = Tools.fromDpToPx(24);
        int bestSet = -1, bestEntry = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int s = 0; s < data.size(); s++) {
            LineSet set = data.get(s);
            for (int i = 0; i < set.size(); i++) {
                float dx = x - xOf(i, n);
                float dy = y - yOf(set.getEntry(i).getValue());
                float d = (float) Math.sqrt(dx * dx + dy * dy);
                if (d <= radius && d < bestDistance) {
                    bestDistance = d;
                    bestSet = s;
                    bestEntry = i;
                }
            }
        }
        if (bestSet < 0) return false;
        float cx = xOf(bestEntry, n);
        float cy = yOf(data.get(bestSet).getEntry(bestEntry).getValue());
        Rect rect = new Rect((int) (cx - radius), (int) (cy - radius), (int) (cx + radius), (int) (cy + radius));
        entryListener.onClick(bestSet, bestEntry, rect);
        return true;
    }
}
