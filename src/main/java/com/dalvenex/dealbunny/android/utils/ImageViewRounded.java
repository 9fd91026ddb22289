/*
 * Clips the image view's normal drawing to the largest circle centred in the area inside its
 * padding, so any drawable it shows appears round.
 */
package com.dalvenex.dealbunny.android.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Avatar view: draws whatever drawable it holds (Picasso's placeholder, error or loaded image)
 * clipped to the largest circle that fits inside its padding.
 */
public class ImageViewRounded extends ImageView {

    private final Path circle = new Path();

    public ImageViewRounded(Context context) {
        super(context);
    }

    public ImageViewRounded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewRounded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        circle.reset();
        // Example: a 100×60 view without padding gets centre (50, 30) and radius 30, so the sides
        // beyond the circle are cut off.
        circle.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f,
                Math.min(width, height) / 2f, Path.Direction.CW);

        // Saving and restoring the canvas keeps the clip from reaching any drawing after this
        // view.
        int saveCount = canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
