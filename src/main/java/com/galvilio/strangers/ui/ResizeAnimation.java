/*
 * Animates a view's real layout height rather than its drawn image: each frame rewrites the layout
 * params and asks for a new layout, so neighbouring views move with it.
 */
package com.galvilio.strangers.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes a view's height, from the height it has when the animation starts to the target height
 * (pixels).
 */
public class ResizeAnimation extends Animation {
    private View view;
    private int startHeight;
    private int targetHeight;

    public ResizeAnimation(View view, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The start height is the size Animation passes to initialize when the animation is set
        // up, not the height at construction.
        startHeight = height;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Linear in interpolated time: from 100 to 300 px at 0.5 gives 200; Math.round keeps the
        // int height whole.
        view.getLayoutParams().height = Math.round(startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
