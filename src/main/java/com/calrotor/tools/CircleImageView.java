/*
 * Draws the image clipped to a circle centred in the view, with the smaller side as its diameter.
 * onSizeChanged rebuilds the circle whenever the size changes, and onDraw clips to it around the
 * normal drawing.
 */
package com.calrotor.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn inside the largest circle that fits its bounds.
 */
public class CircleImageView extends ImageView
{
    private final Path _clip = new Path();

    public CircleImageView(Context context)
    {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reset keeps a single circle after a resize. For example, a 200x100 view gets centre
        // (100, 50) and radius 50.
        _clip.reset();
        _clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // save and restore keep the clip to this view's own drawing.
        canvas.save();
        canvas.clipPath(_clip);
        super.onDraw(canvas);
        canvas.restore();
    }
}
