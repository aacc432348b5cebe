/*
 * Plain holder for one chapter, as listed in BookDetails.chapters.
 */
package com.misarel.android.models;

public class Chapter
{
    public String gid = "";
    public String title = "";
    public String dt = "";
}
