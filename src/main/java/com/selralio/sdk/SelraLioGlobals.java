/*
 * Shared constants and helpers for the ad SDK: the debug switch and log, the ad type codes, the
 * request URL builder, and factories for the WebView and close button that SelraLioBanner and
 * SelraLioBrowserActivity use.
 */
package com.selralio.sdk;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

public class SelraLioGlobals
{
    public static final String TAG = "SelraLioSDK";
    public static final String HOST = "srv.selralio.com";
    public static final String SDK_VERSION = "100";
    /**
     * A boxed Boolean, unboxed by log and by the debug checks in the banner and the browser.
     */
    public static final Boolean DEBUG = false;
    /**
     * A static slot, shared by every caller in the process.
     */
    public static SelraLioInterstitialListener interstitialListener = null;

    public static final class AdType
    {
        public static final String Banner = "1";
        public static final String Interstitial = "2";
    }

    public static void log(String msg)
    {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    public static String getFullUrl(String adType, String idPublisher, String idAdSlot, SelraLioDeviceData selraLioDeviceData)
    {
        // Sends w=0 and h=0; this overload does not apply the banner's 300 by 100 defaults.
        return getFullUrl(adType,idPublisher,idAdSlot,0,0,selraLioDeviceData);
    }

    public static String getFullUrl(String adType, String idPublisher, String idAdSlot, int adWidth, int adHeight, SelraLioDeviceData selraLioDeviceData)
    {
        Uri.Builder url = new Uri.Builder();
        url.scheme("https");
        url.authority(HOST);
        url.appendPath("get");
        url.appendPath(""); // /get/
        url.appendQueryParameter("v", SDK_VERSION); // version
        url.appendQueryParameter("w", String.valueOf(adWidth));
        url.appendQueryParameter("h", String.valueOf(adHeight));
        url.appendQueryParameter("t", adType); // ad type
        url.appendQueryParameter("idp", idPublisher); // idPublisher
        url.appendQueryParameter("ida", idAdSlot); // idAdslot
        url.appendQueryParameter("pkg", selraLioDeviceData.getPkgName()); // package name
        // getNetworkType reads the device's network snapshot, so the device data must hold an
        // active network, which canRequest reports.
        url.appendQueryParameter("net", selraLioDeviceData.getNetworkType());
        url.appendQueryParameter("carrier", selraLioDeviceData.getCarrier());

        // Uri.Builder percent-encodes each value, so ids or carrier names with spaces or
        // ampersands stay within their own parameters.
        String s = url.build().toString();

        log("url:" + s);

        return s;
    }

    public static WebView createWebView(Context ctxt)
    {
        WebView webView = new WebView(ctxt);

        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setDefaultTextEncodingName("utf-8");
        // JavaScript and DOM storage are on, and multiple windows are enabled so that popups reach
        // the chrome client's onCreateWindow instead of replacing the page.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);

        return webView;
    }

    public static Button createBtClose(Context ctxt)
    {
        Button bt = new Button(ctxt);
        RelativeLayout.LayoutParams btParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // These rules take effect only when the button's parent is a RelativeLayout, as it is in
        // SelraLioBrowserActivity.
        btParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        btParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bt.setLayoutParams(btParams);
        bt.setText("CLOSE");
        bt.setTextSize(14);
        bt.setTextColor(Color.WHITE);
        bt.setBackgroundColor(Color.DKGRAY);
        return bt;
    }
}
