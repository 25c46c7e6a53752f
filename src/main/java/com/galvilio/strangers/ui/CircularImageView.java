package com.galvilio.strangers.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.widget.ImageView;

/**
 * Round avatar: the image cropped to a circle inside a border ring that casts a shadow. Border
 * width and shadow radius are in dp.
 */
public class CircularImageView extends ImageView {
    private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path clipPath = new Path();
    private float borderWidth;
    private float shadowRadius;

    public CircularImageView(Context context) {
        super(context);

        setScaleType(ScaleType.CENTER_CROP);
        // Shadow layers on shapes are drawn in software only.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderWidth, getResources().getDisplayMetrics());
        invalidate();
    }

    public void setShadowRadius(float shadowRadius) {
        this.shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shadowRadius, getResources().getDisplayMetrics());
        borderPaint.setShadowLayer(this.shadowRadius, 0, this.shadowRadius / 2, 0x66000000);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The shadow needs room below the ring, so the ring stays inside the view by its radius.
        float radius = Math.min(getWidth(), getHeight()) / 2f - shadowRadius - borderWidth;

        canvas.drawCircle(cx, cy, radius + borderWidth, borderPaint);

        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
