/*
 * Callbacks the interstitial activity fires across one ad's lifecycle.
 */
package com.selralio.sdk;

public interface SelraLioInterstitialListener {
    void onAdDismissed();
    void onAdReceived();
    void onAdTapped();
    void onError(String errorMessage);
    void onNoAdReceived();
}
