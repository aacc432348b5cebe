/*
 * Plain holder for one favorite, with its own gid and the book's gidBook.
 */
package com.misarel.android.models;

public class Favorite
{
    public String gid = "";
    public String gidBook = "";
    public String cover = "";
    public String title = "";
}
