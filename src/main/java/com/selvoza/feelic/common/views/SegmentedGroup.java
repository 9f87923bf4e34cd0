/*
 * Restyles the RadioButton children of a RadioGroup as one segmented bar. updateBackground gives
 * each button a state drawable and text colours built from the tint, with rounded corners only on
 * the first and last button. It runs after inflation, after each child is added and after any tint
 * change. Children that are not RadioButtons are skipped and count as neither first nor last.
 */
package com.selvoza.feelic.common.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/**
 * A RadioGroup drawn as a segmented control: its RadioButtons become adjoining segments with a
 * border in the tint colour; the checked segment is filled with the tint colour and shows its text
 * in white, the others show the tint colour on a transparent background.
 */
public class SegmentedGroup extends RadioGroup {

	private int mTintColor = Color.DKGRAY;
	private int mCheckedTextColor = Color.WHITE;
	private float mCornerRadius;
	private int mStrokeWidth;

	public SegmentedGroup(Context context) {
		super(context);
		init();
	}

	public SegmentedGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mCornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
				getResources().getDisplayMetrics());
		// At least one pixel, so the border does not vanish on low densities where 1dp truncates
		// to 0.
		mStrokeWidth = Math.max(1, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
				getResources().getDisplayMetrics()));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		updateBackground();
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		// Restyles every button, so the rounded end moves to a newly added last button.
		updateBackground();
	}

	/**
	 * Sets the colour of the borders, of the checked segment and of the unchecked texts.
	 */
	public void setTintColor(int tintColor) {
		mTintColor = tintColor;
		updateBackground();
	}

	/**
	 * Sets the tint colour and the text colour of the checked segment.
	 */
	public void setTintColor(int tintColor, int checkedTextColor) {
		// Set before setTintColor(int), which rebuilds the drawables that use it.
		mCheckedTextColor = checkedTextColor;
		setTintColor(tintColor);
	}

	/**
	 * Styles every RadioButton child as a segment; the first and last get the rounded corners.
	 */
	public void updateBackground() {
		int count = getChildCount();
		int buttons = 0;
		// Buttons are counted first because the last segment is found by its index among the
		// buttons only.
		for (int i = 0; i < count; i++) {
			if (getChildAt(i) instanceof RadioButton) buttons++;
		}
		int index = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (!(child instanceof RadioButton)) continue;
			RadioButton button = (RadioButton) child;
			float[] radii = cornerRadii(index, buttons);

			StateListDrawable background = new StateListDrawable();
			// The checked state is added first because a StateListDrawable uses the first state
			// that matches, and the empty state matches everything.
			background.addState(new int[] {android.R.attr.state_checked}, segment(mTintColor, radii));
			background.addState(new int[] {}, segment(Color.TRANSPARENT, radii));
			button.setBackgroundDrawable(background);
			// no radio circle: the segment itself shows the state
			button.setButtonDrawable(new StateListDrawable());
			button.setGravity(android.view.Gravity.CENTER);

			ColorStateList textColors = new ColorStateList(
					new int[][] {{android.R.attr.state_checked}, {}},
					new int[] {mCheckedTextColor, mTintColor});
			button.setTextColor(textColors);
			index++;
		}
	}

	private GradientDrawable segment(int fillColor, float[] radii) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fillColor);
		// Both fills share the tint border, so unchecked segments are still outlined.
		drawable.setStroke(mStrokeWidth, mTintColor);
		drawable.setCornerRadii(radii);
		return drawable;
	}

	/**
	 * Corner radii (top-left, top-right, bottom-right, bottom-left, two values each) of the segment
	 * at index among count segments, for a horizontal or a vertical group.
	 */
	private float[] cornerRadii(int index, int count) {
		float r = mCornerRadius;
		boolean first = index == 0;
		boolean last = index == count - 1;
		// The orientation is read at styling time; after setOrientation, updateBackground must be
		// called again for the corners to follow.
		if (getOrientation() == HORIZONTAL) {
			float left = first ? r : 0;
			float right = last ? r : 0;
			// Example with three horizontal buttons: index 0 rounds top-left and bottom-left,
			// index 2 rounds top-right and bottom-right, and index 1 keeps square corners. A
			// single button is both first and last, so it rounds all four.
			return new float[] {left, left, right, right, right, right, left, left};
		} else {
			float top = first ? r : 0;
			float bottom = last ? r : 0;
			return new float[] {top, top, top, top, bottom, bottom, bottom, bottom};
		}
	}
}
