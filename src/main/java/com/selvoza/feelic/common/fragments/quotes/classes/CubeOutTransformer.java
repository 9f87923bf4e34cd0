package com.selvoza.feelic.common.fragments.quotes.classes;

import android.view.View;

/**
 * Custom transformer for implement the CubeOut animation effect for every fragment (quote)
 */
public class CubeOutTransformer extends ABaseTransformer {

    @Override
    protected void onTransform(View view, float position) {
        // Pages left of centre pivot on their right edge and others on their left, so neighbours
        // turn about the shared edge.
        view.setPivotX(position < 0f ? view.getWidth() : 0f);
        view.setPivotY(view.getHeight() * 0.5f);
        // Position 1 or -1 gives 90 degrees, so a page fully off screen is edge-on.
        view.setRotationY(90f * position);
    }

    @Override
    public boolean isPagingEnabled() {
        return true;
    }
}
