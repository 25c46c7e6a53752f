package com.galvilio.strangers.ui;

import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Grows a view by a number of dp on each side (0 is its own size), from the current growth to the
 * target one, and keeps it there.
 */
public class PulseAnimation extends Animation {
    private View view;
    private float startValue;
    private float currentValue;
    private float targetValue;

    public PulseAnimation(View view, int targetValue) {
        this.view = view;
        this.targetValue = targetValue;
        setFillAfter(true);
    }

    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
    }

    /**
     * Starts (or starts again) on the view, from its current growth to the target one.
     */
    @Override
    public void start() {
        startValue = currentValue;
        view.startAnimation(this);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        currentValue = startValue + (targetValue - startValue) * interpolatedTime;

        float grow = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, currentValue, view.getResources().getDisplayMetrics());
        float scale = (view.getWidth() + 2 * grow) / view.getWidth();
        t.getMatrix().setScale(scale, scale, view.getWidth() / 2f, view.getHeight() / 2f);
    }
}
