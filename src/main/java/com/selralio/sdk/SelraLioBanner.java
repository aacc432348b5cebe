/*
 * A layout that shows a web-based ad. getAd checks permissions, connectivity and ids, then loads
 * an ad URL built by SelraLioGlobals into a fresh WebView inside the banner. The banner stays GONE
 * until the page title marks an ad; it then becomes visible and the listener hears onAdReceived,
 * while any other title empties it and reports onNoAdReceived. Touches on the WebView arm
 * BannerWebClient, after which any navigation the page starts goes to an external app and a new ad
 * is requested. Each getAd first removes all child views, so only the latest ad WebView, plus any
 * popup, is shown.
 */
package com.selralio.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class SelraLioBanner extends RelativeLayout
{
    /**
     * May be null; every call site checks it before use.
     */
    private SelraLioBannerListener _listener;
    private SelraLioDeviceData _deviceData;
    private String _idPublisher = "";
    private String _idAdSlot = "";
    /**
     * Zero means unset; getAd replaces a zero width with 300 and a zero height with 100 before
     * building the URL.
     */
    private int _width = 0;
    private int _height = 0;

    /**
     * The listener is captured when getAd creates this client, so a setListener call made
     * afterwards only affects error reports from the next getAd.
     */
    private static class BannerWebClient extends WebViewClient
    {
        private SelraLioBanner banner;
        private SelraLioBannerListener listener;
        /**
         * Starts false for each ad, since getAd makes a new client, and is never reset once a
         * touch arrives.
         */
        private boolean touched = false;

        public BannerWebClient(SelraLioBanner banner, SelraLioBannerListener listener)
        {
            this.banner = banner;
            this.listener = listener;
        }

        public void setTouched(boolean touched)
        {
            this.touched = touched;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            SelraLioGlobals.log("shouldOverrideUrlLoading:" + url);

            if (touched)
            {
                view.stopLoading();
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // A link that no installed app opens is dropped, and the next ad still loads.
                try
                {
                    banner.getContext().startActivity(browserIntent);
                }
                catch (ActivityNotFoundException e)
                {
                    SelraLioGlobals.log("No app for:" + url);
                }
                banner.getAd(); // next ad
            }

            // Returning true keeps the WebView from loading the URL itself in every case, so
            // before any touch, navigations the ad page starts go nowhere.
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            super.onReceivedError(view, request, error);

            SelraLioGlobals.log("onReceivedError:" + error.toString());

            // A failed image or script leaves the loaded ad in place.
            if (!request.isForMainFrame())
                return;

            if (listener != null)
                listener.onError(banner, "Unexpected error");

            // Outside debug builds the failed WebView is removed, while the banner keeps its
            // current visibility.
            if (!SelraLioGlobals.DEBUG)
                banner.removeView(view);
        }
    }

    /**
     * Constructors
     */
    public SelraLioBanner(Context context)
    {
        super(context);
        init();
    }

    public SelraLioBanner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SelraLioBanner(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Shared singleton whose network state is read once, when it is first created.
        _deviceData = SelraLioDeviceData.getInstance(getContext());

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.setGravity(Gravity.CENTER);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setHorizontalScrollBarEnabled(false);
        this.setVerticalScrollBarEnabled(false);
        // Hidden until onReceivedTitle sees an ad title.
        this.setVisibility(GONE);
    }

    /**
     * Setters
     */
    public void setIdPublisher(String idPublisher)
    {
        _idPublisher = idPublisher;
    }

    public void setIdAdSlot(String idAdSlot)
    {
        _idAdSlot = idAdSlot;
    }

    public void setAdWidthAndHeight(int width, int height)
    {
        _width = width;
        _height = height;
    }

    public void setListener(SelraLioBannerListener selraLioBannerListener)
    {
        _listener = selraLioBannerListener;
    }

    /**
     * Make ad request
     */
    public void getAd()
    {
        // Drops any earlier ad or popup WebView, even when one of the checks below then stops the
        // request, leaving the banner empty.
        this.removeAllViews();
        // This check also covers a missing active network, so the isConnected call below always
        // has network info to read.
        if (!_deviceData.canRequest())
        {
            Log.e(SelraLioGlobals.TAG, "Can't request ad due missing required integration permissions. Check documentation.");
            return;
        }

        if (!_deviceData.isConnected())
        {
            SelraLioGlobals.log("No connection found");
            return;
        }

        if (_idPublisher.isEmpty() || _idAdSlot.isEmpty())
        {
            Log.e(SelraLioGlobals.TAG, "Id Publisher or Id AdSlot are empty. Check documentation.");
            return;
        }

        if (_width==0) _width = 300;
        if (_height==0) _height = 100;

        final WebView webView = SelraLioGlobals.createWebView(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);

        webView.setLayoutParams(params);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(chromeClient);

        final BannerWebClient bannerWebClient = new BannerWebClient(this, _listener);
        webView.setWebViewClient(bannerWebClient);

        webView.setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    // Both press and release count as a tap, so one tap normally reports
                    // onAdTapped twice. Returning false lets the WebView still receive the touch.
                    case MotionEvent.ACTION_UP:
                        bannerWebClient.setTouched(true);

                        if (_listener != null)
                            _listener.onAdTapped(SelraLioBanner.this);

                        break;
                }

                return false;
            }
        });

        this.addView(webView);

        // The Banner type string, both ids and the current size go into the query that getFullUrl
        // builds.
        String path = SelraLioGlobals.getFullUrl(SelraLioGlobals.AdType.Banner, _idPublisher, _idAdSlot, _width, _height, _deviceData);
        webView.loadUrl(path);
    }

    /**
     * Detect ad received or not
     */
    private final WebChromeClient chromeClient = new WebChromeClient()
    {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            SelraLioGlobals.log("onCreateWindow");

            boolean result = false;
            // Only popups opened by a user gesture are allowed; returning false refuses the rest.
            if (isUserGesture)
            {
                view.stopLoading();
                WebView newWebView = SelraLioGlobals.createWebView(getContext());
                // The popup shows in the banner in place of the stopped page, and the next getAd
                // removes it with the rest.
                addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                // Sending the message, with the new WebView set in the transport, lets the pending
                // window load into that WebView.
                resultMsg.sendToTarget();
                result = true;
            }

            return result;
        }

        /**
         * Detect if ad is received or not
         */
        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);

            SelraLioGlobals.log("onReceivedTitle:" + title);
            // A title containing "SelraLio" signals an ad. Any other title, or null, counts as no
            // ad.
            if (title != null && title.contains("SelraLio"))
            {
                setVisibility(VISIBLE);

                if (_listener != null)
                    _listener.onAdReceived(SelraLioBanner.this);

                SelraLioGlobals.log("AD Received");
            }
            else
            {
                // requestLayout lets the parent re-measure now that the banner has no content.
                removeAllViews();
                requestLayout();

                if (_listener != null)
                    _listener.onNoAdReceived();

                SelraLioGlobals.log("NO-AD");
            }
        }

        /**
         * Disable all javascript alert messages
         */
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result)
        {
            // Cancelling and returning true dismisses each dialog without showing it, for alert,
            // confirm and prompt alike.
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result)
        {
            result.cancel();
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result)
        {
            result.cancel();
            return true;
        }
    };
}
