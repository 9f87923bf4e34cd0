package com.selvoza.feelic.common.fragments.quotes.classes;

import android.view.View;

/**
 * Custom transformer for implement the FlipVertical animation effect for every fragment (quote)
 */
public class FlipVerticalTransformer extends ABaseTransformer {
    @Override
    protected void onTransform(View view, float position) {
        float rotation = -180f * position;
        // Past ±90 degrees the back of the page would face the viewer, so it is hidden. Position
        // 0.6 gives -108, alpha 0.
        view.setAlpha(rotation > 90f || rotation < -90f ? 0f : 1f);
        view.setPivotX(view.getWidth() * 0.5f);
        view.setPivotY(view.getHeight() * 0.5f);
        view.setRotationX(rotation);
    }
}
