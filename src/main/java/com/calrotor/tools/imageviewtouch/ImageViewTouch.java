/*
 * Shows a drawable fitted and centred in the view. A pinch zooms it between 1x and 4x around the
 * fingers, and a drag pans it while it is zoomed. The image matrix is a base fit matrix, which
 * fitToView rebuilds when the drawable or the size changes, followed by a zoom matrix that the
 * gestures change; updateMatrix combines the two. onTouchEvent feeds each event to a scale
 * detector and a gesture detector, which pass pinch start and end and confirmed single taps to
 * optional listeners.
 */
package com.calrotor.tools.imageviewtouch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView whose picture fits the view and is zoomed by pinch (1x to 4x) and panned by drag
 * while zoomed. Reports pinch start and end, with the resulting scale, and confirmed single taps.
 */
public class ImageViewTouch extends ImageView
{
    public interface OnScaleListener
    {
        void onScaleBegin();

        void onScaleEnd(float scale);
    }

    public interface OnImageViewTouchSingleTapListener
    {
        void onSingleTapConfirmed();
    }

    private static final float MAX_SCALE = 4f;

    /**
     * Stays null until init. This lets fitToView return early when the superclass constructor
     * reaches it through setImageDrawable.
     */
    private Matrix _base;
    private final Matrix _zoom = new Matrix();
    /**
     * Absolute zoom factor, kept between 1 and MAX_SCALE by zoomTo.
     */
    private float _scale = 1f;
    private OnScaleListener _scaleListener;
    private OnImageViewTouchSingleTapListener _singleTapListener;
    private ScaleGestureDetector _scaleDetector;
    private GestureDetector _gestureDetector;

    public ImageViewTouch(Context context)
    {
        super(context);
        init();
    }

    public ImageViewTouch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {
        _base = new Matrix();
        // With the MATRIX scale type the view draws through the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);

        _scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector)
            {
                if (_scaleListener != null)
                    _scaleListener.onScaleBegin();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                // The detector's factor is relative to the previous step, so it is multiplied into
                // _scale. For example, 2 * 1.1 gives 2.2.
                zoomTo(_scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                if (_scaleListener != null)
                    _scaleListener.onScaleEnd(_scale);
            }
        });

        _gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                if (_singleTapListener != null)
                    _singleTapListener.onSingleTapConfirmed();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
            {
                // At 1x the picture fits the view, so the drag is not consumed.
                if (_scale <= 1f)
                    return false;
                // distanceX and distanceY are the old position minus the new one, so they are
                // negated to make the picture follow the finger.
                _zoom.postTranslate(-distanceX, -distanceY);
                updateMatrix();
                return true;
            }
        });
    }

    public void setOnScaleListener(OnScaleListener onScaleListener)
    {
        _scaleListener = onScaleListener;
    }

    public void setSingleTapListener(OnImageViewTouchSingleTapListener singleTapListener)
    {
        _singleTapListener = singleTapListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Both detectors see every event. Returning true claims the gesture, so later moves and
        // the up event reach this view.
        _scaleDetector.onTouchEvent(event);
        _gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    private void zoomTo(float scale, float focusX, float focusY)
    {
        scale = Math.max(1f, Math.min(MAX_SCALE, scale));
        // Posting the ratio of the new scale to the old keeps the matrix's total zoom equal to
        // scale. For example, going from 2 to 3 posts 1.5 about the focus point; at the 4x cap the
        // ratio is 1 and nothing changes.
        _zoom.postScale(scale / _scale, scale / _scale, focusX, focusY);
        _scale = scale;
        // Back at 1x the picture returns to its fitted place.
        if (scale == 1f)
            _zoom.reset();
        updateMatrix();
    }

    private void fitToView()
    {
        Drawable d = getDrawable();
        // Called from the superclass constructor too, before init has run.
        if (_base == null || d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0)
            return;

        // CENTER scales the drawable uniformly to fit and centres it. For example, a 400x200 image
        // in a 200x200 view gets scale 0.5 and is moved 50 down.
        _base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        updateMatrix();
    }

    private void updateMatrix()
    {
        // Works on a copy of _base, so zoom is applied in view coordinates on top of the fit.
        Matrix m = new Matrix(_base);
        m.postConcat(_zoom);
        setImageMatrix(m);
    }
}
