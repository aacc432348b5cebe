/*
 * Full details of one book, including its chapter list and TextValue tags. Every field starts
 * non-null, as an empty string, zero, false or an empty list, so a partly filled object can be
 * read without null checks.
 */
package com.misarel.android.models;

import java.util.ArrayList;

public class BookDetails
{
    public String author = "";
    public String authorSlug = "";
    public ArrayList<Chapter> chapters = new ArrayList<>();
    public String cover = "";
    public String gid = "";
    public String lastChapterTitle = "";
    public String lastChapterGid = "";
    public boolean liked = false;
    public int likes = 0;
    public float rates = 0.0f;
    public float rated = 0.0f;
    public String slug = "";
    public String status = "";
    public String favoriteGid = "";
    public boolean favorited = false;
    public String summary = "";
    public ArrayList<TextValue> tags = new ArrayList<>();
    public String title = "";
    public int views = 0;
    public String dt = "";
    public String dtUpdated = "";
}
