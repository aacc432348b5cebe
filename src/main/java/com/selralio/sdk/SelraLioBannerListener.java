/*
 * Callbacks a SelraLioBanner makes as its ad loads, fails, is absent or is tapped.
 */
package com.selralio.sdk;

public interface SelraLioBannerListener
{
    public void onAdReceived(SelraLioBanner selraLioBanner);

    public void onNoAdReceived();

    public void onAdTapped(SelraLioBanner selraLioBanner);

    public void onError(SelraLioBanner selraLioBanner, String error);
}
