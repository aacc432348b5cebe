/*
 * Book list entry; with no defaults, its strings stay null until set.
 */
package com.misarel.android.models;

public class Book
{
    public String gid;
    public String title;
    public String cover;
    public String lastChapter;
    public String lastChapterGid;
    public String dtUpdated;
    public float rates;
}
