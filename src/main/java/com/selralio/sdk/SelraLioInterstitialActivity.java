/*
 * Shows an interstitial ad page in a full-screen WebView, taking its URL from the launching intent
 * or, after recreation, from saved state. The close button appears two seconds after loading
 * starts. The page title decides the outcome: a title containing "no-ad" reports no ad and closes,
 * and any other title reports an ad received. Link navigation reports a tap, and a main-frame load
 * error reports an error. close() fires the dismissed callback, clears both the local and the
 * static listener, and finishes.
 */
package com.selralio.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

public class SelraLioInterstitialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setProgressBarVisibility(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout layout = new RelativeLayout(this);
        ViewGroup.LayoutParams layoutParams= new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        _btClose = SelraLioGlobals.createBtClose(this);
        // Hidden at first so the ad shows for a while before it can be dismissed; the delayed task
        // below reveals it.
        _btClose.setVisibility(View.GONE);
        _btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        _webView = SelraLioGlobals.createWebView(this);
        _webView.setBackgroundColor(Color.TRANSPARENT);
        _webView.setWebChromeClient(chromeClient);
        _webView.setWebViewClient(webClient);

        layout.addView(_webView);
        // Added after the WebView so that the RelativeLayout draws the button on top of the page.
        layout.addView(_btClose);

        setContentView(layout);

        // Copied into the activity so callbacks still reach this listener if the static field is
        // cleared or replaced later.
        if(SelraLioGlobals.interstitialListener!= null)
        {
            _listener = SelraLioGlobals.interstitialListener;
        }

        String url = null;
        // A fresh launch reads the intent extra, and a recreated activity reads the value stored
        // by onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            url = (extras == null) ? null : extras.getString("URL");
        } else {
            url = (String) savedInstanceState.getSerializable("URL");
        }
        _url = url;

        if (url != null) {
            _webView.loadUrl(url);

            _handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Any exception here is ignored, for example one raised after the activity
                        // has already finished.
                        _btClose.setVisibility(View.VISIBLE);
                    } catch (Exception ignore) {
                    }
                }
            }, 2000);

        } else {
            // Without a URL the activity ends at once, and the listener gets only onAdDismissed.
            close();
        }
    }

    private WebView _webView;
    private String _url;
    private Button _btClose;

    private final Handler _handler = new Handler();

    private SelraLioInterstitialListener _listener = null;

    // WebChromeClient and WebViewClient

    private final WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            boolean returnValue = false;
            // Only pop-ups opened by a user gesture get a child WebView, placed inside the ad
            // view. Returning false refuses all other window requests.
            if (isUserGesture) {
                WebView newWebView = new WebView(webView.getContext());
                webView.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                returnValue = true;
            }
            return returnValue;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            setProgress(newProgress);
            // At 100 the page has loaded, so the progress bar is hidden.
            if (newProgress == 100) {
                setProgressBarVisibility(false);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            try {
                // For example, the title "no-ad" triggers onNoAdReceived and then close(), which
                // adds onAdDismissed. A null title throws here and is only logged below.
                if (title.contains("no-ad")) {
                    SelraLioGlobals.log("NO-AD");
                    if (_listener != null) {
                        _listener.onNoAdReceived();
                    }
                    close();
                } else {
                    SelraLioGlobals.log("AD Received");
                    if (_listener != null) {
                        _listener.onAdReceived();
                    }
                }

            } catch (Exception e) {
                SelraLioGlobals.log("onPageFinished Error:" + e.getMessage());
            }
        }
    };


    private final WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            SelraLioGlobals.log("shouldOverrideUrlLoading:" + url);

            if (_listener != null) {
                _listener.onAdTapped();
            }

            // Returning false lets the WebView load the URL itself, so every navigation counts as
            // a tap but stays inside the ad view.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            SelraLioGlobals.log("onReceivedError:" + error.toString());
            // A failed image or script leaves the ad page shown; only the page itself failing
            // ends the ad.
            if (!request.isForMainFrame()) {
                return;
            }

            if (_listener != null) {
                _listener.onError("Unexpected error.");
            }

            // With DEBUG set, the page stays open after a main-frame error.
            if (!SelraLioGlobals.DEBUG) {
                close();
            }
        }
    };

    public void close() {
        if (_listener != null) {
            _listener.onAdDismissed();
        }
        // Clearing both references means a second close(), for instance from a back press, cannot
        // fire onAdDismissed again.
        _listener = null;
        SelraLioGlobals.interstitialListener = null;
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so the recreated activity reloads the same ad URL.
        outState.putSerializable("URL", _url);
    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes the activity, and close() then delivers the dismissed
        // callback.
        super.onBackPressed();
        close();
    }
}
