/*
 * Plain holder for two counters, users and books, both starting at zero.
 */
package com.misarel.android.models;

public class Stats
{
    public int users = 0;
    public int books = 0;
}
