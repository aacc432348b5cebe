/*
 * Checks device state, builds an interstitial ad URL from the publisher and slot ids, and starts
 * SelraLioInterstitialActivity with it as the "URL" extra. The listener passes through a static
 * field that the activity reads in onCreate, so setListener must come before getAd.
 */
package com.selralio.sdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;

public class SelraLioInterstitial {
    /**
     * Held weakly so this object does not keep an Activity alive; getAd does nothing once the
     * context has been collected.
     */
    private WeakReference<Context> _context;
    private String _idPublisher;
    private String _idAdSlot;
    private SelraLioDeviceData _deviceData;

    public SelraLioInterstitial(Context context) {
        _idPublisher = "";
        _idAdSlot = "";
        _context = new WeakReference<>(context);
        _deviceData = SelraLioDeviceData.getInstance(context);
    }

    public void setIdPublisher(String idPublisher) {
        _idPublisher = idPublisher;
    }

    public void setIdAdSlot(String idAdSlot) {
        _idAdSlot = idAdSlot;
    }

    public void setListener(SelraLioInterstitialListener listener) {
        SelraLioGlobals.interstitialListener = listener;
    }

    public void getAd() {
        if (!_deviceData.canRequest()) {
            Log.e(SelraLioGlobals.TAG, "Can't request ad due missing required integration permissions. Check documentation.");
            return;
        }

        Context context = _context.get();
        if (context == null) {
            return;
        }

        if (!_deviceData.isConnected()) {
            SelraLioGlobals.log("No connection found");
            return;
        }

        String url = SelraLioGlobals.getFullUrl(SelraLioGlobals.AdType.Interstitial, _idPublisher, _idAdSlot, _deviceData);

        Intent intent = new Intent(_context.get(), SelraLioInterstitialActivity.class);
        // Needed when the context is not an Activity, because Android requires a new task to start
        // an activity from such a context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("URL", url);
        _context.get().startActivity(intent);
    }
}
