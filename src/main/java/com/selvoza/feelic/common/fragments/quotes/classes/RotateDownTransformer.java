/*
 * Rotates each pager page about a point near its bottom-left corner, by an angle proportional to
 * its offset from the centre.
 */
package com.selvoza.feelic.common.fragments.quotes.classes;

import android.view.View;

/**
 * Custom transformer for implement the RotateDown animation effect for every fragment (quote)
 */
public class RotateDownTransformer extends ABaseTransformer {
    private static final float ROT_MOD = -15f;

    @Override
    protected void onTransform(View view, float position) {

        final float width = view.getWidth();
        final float height = view.getHeight();
        // This is 37.5 times position, so a page one width away (position 1 or -1) turns 37.5 or
        // -37.5 degrees, and the centred page not at all.
        final float rotation = ROT_MOD * position * -2.5f;

        view.setPivotX(width * 0.1f);
        view.setPivotY(height);
        view.setRotation(rotation);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

}
