/*
 * Plain holder for ad settings, an int interstitial and a float booksRate, both zero by default.
 */
package com.misarel.android.models;

public class AdSetup
{
    public int interstitial = 0;
    public float booksRate = 0f;
}
