/*
 * Draws a half-circle gauge whose arc blends from red through orange to green, with a needle
 * pointing at a value in [0, 1]. loadData clamps the value and stores it as the target, then
 * animates mValue from where the needle is drawn now. Each animation frame invalidates the view,
 * and onDraw reads mValue to place the needle. onMeasure asks for a height of about half the
 * width, and onDraw sizes the arc and needle from whatever space is left inside the padding.
 */
package com.selvoza.feelic.common.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

/**
 * Half-dial of the feel meter: an arc from sad (left, red) through neutral (orange) to happy
 * (right, green) and a needle pointing at the value given to loadData, between 0 (all sad) and 1
 * (all happy). The needle moves to a new value with a short animation.
 */
public class GaugeView extends View {

	/**
	 * Length of the needle animation, in milliseconds.
	 */
	private static final long ANIMATION_DURATION = 800;
	private static final int SAD_COLOR = Color.rgb(0xE5, 0x4B, 0x4B);
	private static final int NEUTRAL_COLOR = Color.rgb(0xF5, 0xA6, 0x23);
	private static final int HAPPY_COLOR = Color.rgb(0x4C, 0xAF, 0x50);
	private static final int NEEDLE_COLOR = Color.DKGRAY;
	// number of coloured slices of the arc
	private static final int SLICES = 30;

	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();

	// value shown now (animated) and value asked for, both in [0, 1]
	private float mValue = 0.5f;
	/**
	 * Kept apart from mValue so that getValue reports the requested value even while the needle is
	 * still moving.
	 */
	private float mTarget = 0.5f;
	private ValueAnimator mAnimator;

	public GaugeView(Context context) {
		super(context);
		init();
	}

	public GaugeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public GaugeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		arcPaint.setStyle(Paint.Style.STROKE);
		needlePaint.setColor(NEEDLE_COLOR);
		needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		needlePaint.setStrokeCap(Paint.Cap.ROUND);
		needlePaint.setStrokeWidth(dp(3));
	}

	/**
	 * Points the needle at p, the share of happy feels between 0 and 1. Values outside are clamped.
	 */
	public void loadData(float p) {
		// NaN would pass through the clamp below, because Math.min and Math.max return NaN, so it
		// is replaced by the neutral middle first.
		if (Float.isNaN(p)) p = 0.5f;
		p = Math.max(0f, Math.min(1f, p));
		mTarget = p;

		if (mAnimator != null) {
			mAnimator.cancel();
		}
		// Starting from mValue, the value drawn now, lets a call made during a running animation
		// carry on from the needle's current place instead of jumping.
		mAnimator = ValueAnimator.ofFloat(mValue, p);
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mValue = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	/**
	 * The value last given to loadData.
	 */
	public float getValue() {
		return mTarget;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mAnimator != null) {
			mAnimator.cancel();
			// Snaps the needle to the target, since the cancelled animation would otherwise leave
			// it part-way.
			mValue = mTarget;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// An UNSPECIFIED width gives no usable size, so a 200dp default is used.
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			width = (int) dp(200);
		}
		// a half dial is about half as high as wide
		int desiredHeight = width / 2 + getPaddingTop() + getPaddingBottom() + (int) dp(8);
		// resolveSize keeps the desired height unless the parent imposes an exact size or a
		// smaller maximum.
		int height = resolveSize(desiredHeight, heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0) return;

		// Example at density 1 with a 400×208 content box: stroke = max(6, 208/8) = 26 and radius
		// = min(200, 208) - 13 - 2 = 185, so the outer edge of the band, at 198, stays inside the
		// box.
		float stroke = Math.max(dp(6), Math.min(width, height) / 8f);
		float radius = Math.min(width / 2f, height) - stroke / 2f - dp(2);
		if (radius <= 0) return;
		float cx = getPaddingLeft() + width / 2f;
		// The centre sits on the bottom of the content, raised by 4dp, so the arc drawn from 180
		// to 360 degrees is the upper half of the circle.
		float cy = getPaddingTop() + height - dp(4);

		arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
		arcPaint.setStrokeWidth(stroke);

		// arc from 180 degrees (left, sad) to 360 degrees (right, happy)
		float sweep = 180f / SLICES;
		for (int i = 0; i < SLICES; i++) {
			// Each slice takes the colour at its midpoint: with 30 slices of 6 degrees, slice 0
			// uses fraction 1/60 and slice 15 uses 31/60, just past orange.
			float fraction = (i + 0.5f) / SLICES;
			arcPaint.setColor(colorAt(fraction));
			// The extra half degree overlaps each slice with the next so that no gaps show between
			// the anti-aliased edges.
			canvas.drawArc(arcRect, 180f + i * sweep, sweep + 0.5f, false, arcPaint);
		}

		// needle
		double angle = Math.PI * (1 - mValue);
		// The needle stops at the inner edge of the coloured band.
		float needleLength = radius - stroke / 2f;
		float nx = cx + (float) (Math.cos(angle) * needleLength);
		float ny = cy - (float) (Math.sin(angle) * needleLength);
		canvas.drawLine(cx, cy, nx, ny, needlePaint);
		canvas.drawCircle(cx, cy, dp(6), needlePaint);
	}

	/**
	 * Colour of the arc at fraction f: red to orange on the first half, orange to green on the
	 * second.
	 */
	private static int colorAt(float f) {
		// t runs from 0 to 1 on each half: f = 0.25 gives t = 0.5, halfway from red to orange.
		if (f < 0.5f) return blend(SAD_COLOR, NEUTRAL_COLOR, f * 2f);
		return blend(NEUTRAL_COLOR, HAPPY_COLOR, (f - 0.5f) * 2f);
	}

	private static int blend(int from, int to, float t) {
		// Mixes each channel linearly and truncates it to an int; alpha is dropped, so the result
		// is opaque.
		int r = (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * t);
		int g = (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * t);
		int b = (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
		return Color.rgb(r, g, b);
	}

	private float dp(float value) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}
}
