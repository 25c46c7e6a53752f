package com.galvilio.strangers.ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a CircleView's angle from where it stands to the target angle.
 */
public class CircleAngleAnimation extends Animation {
    private CircleView circle;
    private float startAngle;
    private float targetAngle;

    public CircleAngleAnimation(CircleView circle, int targetAngle) {
        this.circle = circle;
        this.targetAngle = targetAngle;
    }

    public float getCurrentAngle() {
        return circle.getAngle();
    }

    public void setTargetAngle(int targetAngle) {
        this.targetAngle = targetAngle;
    }

    /**
     * Starts (or starts again) on the circle, from its current angle to the target angle.
     */
    @Override
    public void start() {
        startAngle = circle.getAngle();
        circle.startAnimation(this);
    }

    /**
     * Runs on to the target angle when the circle stands short of it and is not on its way.
     */
    public void continueAnimation() {
        if ((!hasStarted() || hasEnded()) && circle.getAngle() != targetAngle) {
            start();
        }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        circle.setAngle(startAngle + (targetAngle - startAngle) * interpolatedTime);
    }
}
