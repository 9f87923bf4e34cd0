/*
 * Splits page animation into three steps that the ViewPager calls for each attached page as the
 * pages scroll: a reset, the subclass's effect, and a final hook. Subclasses override
 * hideOffscreenPages and isPagingEnabled to choose the alpha and translation that the reset
 * applies.
 */
package com.selvoza.feelic.common.fragments.quotes.classes;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Base of the quote page animations. transformPage first resets the page (onPreTransform), then
 * lets the subclass apply its effect (onTransform), then runs onPostTransform.
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {

	/**
	 * Applies the effect to a page.
	 *
	 * @param page the page to transform
	 * @param position position of the page relative to the centre: 0 is the current page, -1 one
	 *            page to the left, 1 one page to the right
	 */
	protected abstract void onTransform(View page, float position);

	@Override
	public void transformPage(View page, float position) {
		// The reset must run first so the effect starts from identity values and not from a
		// previous frame's transform.
		onPreTransform(page, position);
		onTransform(page, position);
		onPostTransform(page, position);
	}

	/**
	 * Whether pages outside [-1, 1] are made transparent. Defaults to true.
	 */
	protected boolean hideOffscreenPages() {
		return true;
	}

	/**
	 * Whether the pages keep the ViewPager's own sliding. When false, each page is translated back
	 * so that all pages stay on top of each other and only the effect moves them. Defaults to
	 * false.
	 */
	protected boolean isPagingEnabled() {
		return false;
	}

	/**
	 * Resets what a previous transformation may have left on a recycled page: rotation, scale,
	 * pivot and translation, and sets alpha for offscreen pages.
	 */
	protected void onPreTransform(View page, float position) {
		final float width = page.getWidth();

		page.setRotationX(0);
		page.setRotationY(0);
		page.setRotation(0);
		page.setScaleX(1);
		page.setScaleY(1);
		// The pivot is reset to the top-left corner; effects that rotate or scale around another
		// point set their own pivot in onTransform.
		page.setPivotX(0);
		page.setPivotY(0);
		page.setTranslationY(0);
		// Cancels the pager's slide. A page at position 0.5 in a 400-pixel-wide pager gets
		// translationX -200, which undoes the 200 pixels it has slid right, so every page sits in
		// the same spot.
		page.setTranslationX(isPagingEnabled() ? 0f : -width * position);

		if (hideOffscreenPages()) {
			// Pages exactly at -1 or 1 are hidden too; only pages strictly between them are
			// visible.
			page.setAlpha(position <= -1f || position >= 1f ? 0f : 1f);
		} else {
			page.setAlpha(1f);
		}
	}

	/**
	 * Called after onTransform; nothing by default.
	 */
	protected void onPostTransform(View page, float position) {
	}
}
