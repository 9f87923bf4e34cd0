/*
 * Keeps a TextView's text inside its box by choosing the font size at layout time. A change of
 * text, typeface, view size or size set from code raises mNeedsResize. onLayout then measures the
 * box minus the compound padding, and resizeText bisects between the minimum and maximum sizes,
 * laying the text out with StaticLayout at each try. The chosen size is applied through the
 * superclass so that it does not become the new maximum.
 */
package com.selvoza.feelic.core.autoResizeTextView;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits its bounds (quote cards: a long quote gets a smaller
 * font than a short one). The size set in the layout is the largest size used; the text never goes
 * below MIN_TEXT_SIZE_SP. The size is computed again whenever the text, the typeface or the view
 * size changes.
 */
public class AutoResizeTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 12f;

	// Largest size, in pixels: the size the view was created with.
	private float mMaxTextSize;
	private float mMinTextSize;
	private boolean mNeedsResize = false;

	public AutoResizeTextView(Context context) {
		super(context);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Captures the size from the layout or style before any shrinking has happened.
		mMaxTextSize = getTextSize();
		mMinTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		// When the layout size is below 12sp, both limits are equal and the text is never shrunk.
		if (mMinTextSize > mMaxTextSize) {
			mMinTextSize = mMaxTextSize;
		}
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		mNeedsResize = true;
		requestLayout();
	}

	@Override
	public void setTypeface(Typeface tf) {
		super.setTypeface(tf);
		mNeedsResize = true;
		requestLayout();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// No requestLayout here: a size change comes within a layout pass, and that pass's
		// onLayout does the resize.
		if (w != oldw || h != oldh) {
			mNeedsResize = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || mNeedsResize) {
			int widthLimit = (right - left) - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int heightLimit = (bottom - top) - getCompoundPaddingBottom() - getCompoundPaddingTop();
			resizeText(widthLimit, heightLimit);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Finds the largest size between the minimum and the maximum at which the text fits, by
	 * bisection on the height of the laid out text.
	 */
	private void resizeText(int width, int height) {
		CharSequence text = getText();
		// Returning before the flag is cleared keeps a resize pending for a later layout when the
		// view has no room or no text yet.
		if (text == null || text.length() == 0 || width <= 0 || height <= 0 || mMaxTextSize <= 0) {
			return;
		}
		mNeedsResize = false;

		TextPaint paint = new TextPaint(getPaint());
		float low = mMinTextSize;
		float high = mMaxTextSize;
		float best = low;

		// The maximum is tried first, so text that already fits costs only one layout.
		if (fits(text, paint, high, width, height)) {
			best = high;
		} else {
			// Example with limits of 12 and 40 px, where 26 fits and 33 does not: mid 26 fits, so
			// low = 26; mid 33 fails, so high = 33. The loop goes on until the range is at most
			// 0.5 px, about six tries in all, and best is the last size that fitted. If no size
			// fits, best stays at the minimum.
			while (high - low > 0.5f) {
				float mid = (low + high) / 2f;
				if (fits(text, paint, mid, width, height)) {
					best = mid;
					low = mid;
				} else {
					high = mid;
				}
			}
		}

		if (best != getTextSize()) {
			// setTextSize on the superclass does not touch the text, so no new resize is asked.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX, best);
		}
	}

	private boolean fits(CharSequence text, TextPaint paint, float size, int width, int height) {
		paint.setTextSize(size);
		// Uses the view's own paint and line spacing, so the measured height follows the view's
		// settings.
		StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), true);
		return layout.getHeight() <= height;
	}

	/**
	 * A size set from code becomes the new largest size.
	 */
	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// Read back in pixels, whatever unit was given.
		mMaxTextSize = getTextSize();
		if (mMinTextSize > mMaxTextSize) {
			mMinTextSize = mMaxTextSize;
		}
		mNeedsResize = true;
		requestLayout();
	}
}
