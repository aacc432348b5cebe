/*
 * A ViewPager whose paging can be switched off, and which reports drags that push past the first
 * or last page to an optional listener. activate and deactivate flip one flag that both touch
 * methods read. While the flag is false the pager neither intercepts nor handles touches, so they
 * pass to its children or parents. onInterceptTouchEvent records the x position when the finger
 * goes down. On each move it compares that position with the current x and the current page, then
 * hands the event on to ViewPager.
 */
package com.calrotor.tools;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NineViewPager extends ViewPager
{
    private boolean activated = true;

    private float _startDragX = 0;
    /**
     * Only when this is set do the edge checks run; otherwise intercepting is plain ViewPager
     * behaviour.
     */
    private OnSwipeOutListener _onSwipeOutListener = null;

    public interface OnSwipeOutListener
    {
        public void onSwipeOutAtStart();

        public void onSwipeOutAtEnd();
    }

    /**
     * Constructor
     */
    public NineViewPager(Context context)
    {
        super(context);
    }

    public NineViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /* Use to activate scroll */
    public void activate()
    {
        this.activated = true;
    }

    /* Use to deactivate scroll */
    public void deactivate()
    {
        this.activated = false;
    }

    /* Use to activate a listener to detect swipeout */
    public void setOnSwipeOutListener(OnSwipeOutListener onSwipeOutListener)
    {
        _onSwipeOutListener = onSwipeOutListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        boolean ret = true;

        // Any exception leaves ret at true, so the event is then treated as intercepted.
        try
        {
            if (this.activated)
            {
                if (_onSwipeOutListener != null)
                {
                    float currentX = ev.getX();

                    switch (ev.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                        {
                            _startDragX = currentX;
                            break;
                        }

                        case MotionEvent.ACTION_MOVE:
                        {
                            // A rightward drag on page 0 fires the start callback, and a leftward
                            // drag on the last page fires the end callback. For example, with a
                            // start of 100 and moves to 120 and 140 on page 0, the start callback
                            // fires twice, once per move event.
                            if (_startDragX < currentX && super.getCurrentItem() == 0)
                                _onSwipeOutListener.onSwipeOutAtStart();
                            else if (_startDragX > currentX && super.getCurrentItem() == super.getAdapter().getCount() - 1)
                                _onSwipeOutListener.onSwipeOutAtEnd();

                            break;
                        }

                    }
                }

                ret = super.onInterceptTouchEvent(ev);
            }
            else
                ret = false;
        }
        catch (Exception e)
        {
        }

        return ret;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Exceptions from ViewPager are swallowed, and the event is then reported as handled.
        // While deactivated the pager does not page, and the touch is left unhandled.
        boolean ret = true;

        try
        {
            ret = this.activated && super.onTouchEvent(event);
        }
        catch (Exception e)
        {
        }

        return ret;
    }
}
