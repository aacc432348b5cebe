/*
 * Places children in rows from left to right and starts a new row when the next child would pass
 * the right padding edge. onMeasure and onLayout run the same wrapping walk and skip GONE
 * children, so the measured size matches the laid-out positions. Each row is as tall as its
 * tallest child, and rows stack with no spacing.
 */
package com.calrotor.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right, wrapping onto a new line when a child does not fit.
 */
public class FlowLayout extends ViewGroup
{
    public FlowLayout(Context context)
    {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // An UNSPECIFIED width carries no usable size, so no child wraps and all children stay on
        // one row.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
            maxWidth = Integer.MAX_VALUE;

        int x = 0, lineHeight = 0, height = 0, width = 0;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;

            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            // The x > 0 test keeps a child that starts a row on that row even when it is wider
            // than the row, so no empty row appears. For example, with maxWidth 100 and widths 60
            // then 50, the second child wraps: width is 60 and height is the sum of both row
            // heights.
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth)
            {
                height += lineHeight;
                x = 0;
                lineHeight = 0;
            }

            x += child.getMeasuredWidth();
            width = Math.max(width, x);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }

        // The loop never closes the last row, so its height is added here.
        height += lineHeight + getPaddingTop() + getPaddingBottom();
        width += getPaddingLeft() + getPaddingRight();

        // resolveSize lets an EXACTLY spec override the wanted size, or an AT_MOST spec cap it.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;

            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();

            // Positions here include the left padding, so x > getPaddingLeft() means the child is
            // not first on its row. The wrap rule matches onMeasure.
            if (x > getPaddingLeft() && x + w > maxRight)
            {
                x = getPaddingLeft();
                y += lineHeight;
                lineHeight = 0;
            }

            child.layout(x, y, x + w, y + h);
            x += w;
            lineHeight = Math.max(lineHeight, h);
        }
    }
}
