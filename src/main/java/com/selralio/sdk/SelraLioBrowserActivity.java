/*
 * A full-screen activity that opens one URL in a WebView, with a close button that appears after
 * three seconds. The URL comes from the "URL" intent extra on first launch and from saved state on
 * recreation, and onSaveInstanceState writes it back under the same key. With no URL the activity
 * finishes at once. The page's load progress drives the window progress bar, and a page titled
 * "invalid-click" closes the activity outside debug builds.
 */
package com.selralio.sdk;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

public class SelraLioBrowserActivity extends Activity
{
    private final Handler _handler = new Handler();
    private String _url;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setProgressBarVisibility(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        RelativeLayout layout = new RelativeLayout(this);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Button btClose = SelraLioGlobals.createBtClose(this);
        btClose.setVisibility(View.GONE);
        btClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        final WebView webView = SelraLioGlobals.createWebView(this);
        // Overrides the wide viewport that createWebView turns on, for this browser only.
        webView.getSettings().setUseWideViewPort(false);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(chromeClient);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());

        layout.addView(webView);
        // Added after the WebView, so the button draws above it at the bottom right.
        layout.addView(btClose);

        setContentView(layout);

        String url = null;
        if (savedInstanceState == null)
        {
            Bundle extras = getIntent().getExtras();
            if (extras != null)
                url = extras.getString("URL");
        }
        else
            url = (String) savedInstanceState.getSerializable("URL");
        _url = url;

        if (url != null)
        {
            webView.loadUrl(url);

            // The button is shown 3000 ms after loading starts; if the activity finishes before
            // then, the posted runnable still runs on this Handler.
            _handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        btClose.setVisibility(View.VISIBLE);
                    }
                    catch (Exception ex)
                    {
                        SelraLioGlobals.log("Error:" + ex.getMessage());
                    }
                }
            }, 3000);
        }
        else
            close(null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable("URL", _url);
    }

    public void close(View v)
    {
        finish();
    }

    private final WebChromeClient chromeClient = new WebChromeClient()
    {
        public void onProgressChanged(WebView view, int progress)
        {
            super.onProgressChanged(view, progress);

            SelraLioBrowserActivity.this.setProgress(progress);
            // At 100 the load is done and the bar is hidden; nothing shows it again on later
            // loads.
            if (progress == 100)
                SelraLioBrowserActivity.this.setProgressBarVisibility(false);
        }

        @Override
        public void onReceivedTitle(WebView view, String title)
        {
            super.onReceivedTitle(view, title);

            if (title.equalsIgnoreCase("invalid-click") && !SelraLioGlobals.DEBUG)
                close(null);
        }
    };
}
