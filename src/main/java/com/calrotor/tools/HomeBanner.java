package com.calrotor.tools;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Home screen banner: a WebView that shows the banner page given to loadUrl.
 */
public class HomeBanner extends WebView
{
    public HomeBanner(Context context)
    {
        super(context);
    }

    public HomeBanner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
}
