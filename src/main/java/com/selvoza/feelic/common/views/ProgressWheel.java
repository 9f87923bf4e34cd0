/*
 * An indeterminate ProgressBar that is shown and hidden by visibility: spin makes it visible,
 * stopSpinning makes it invisible, and isSpinning reports which of the two was called last.
 */
package com.selvoza.feelic.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Spinning wheel shown while a page loads (Twitter sign-in). A circular indeterminate ProgressBar
 * like the other screens' spinners, driven by spin() / stopSpinning().
 */
public class ProgressWheel extends ProgressBar {

	private boolean isSpinning = false;

	public ProgressWheel(Context context) {
		super(context);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setIndeterminate(true);
	}

	/**
	 * Shows the wheel and starts turning it.
	 */
	public void spin() {
		isSpinning = true;
		setVisibility(VISIBLE);
	}

	/**
	 * Stops the wheel; a stopped wheel is hidden (its space is kept).
	 */
	public void stopSpinning() {
		isSpinning = false;
		// INVISIBLE rather than GONE keeps the layout from shifting when the wheel stops; a wheel
		// that is already GONE stays GONE.
		if (getVisibility() == VISIBLE) {
			setVisibility(INVISIBLE);
		}
	}

	public boolean isSpinning() {
		return isSpinning;
	}
}
