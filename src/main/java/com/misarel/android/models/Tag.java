/*
 * Plain holder for one tag, with title, tag and pic strings.
 */
package com.misarel.android.models;

public class Tag
{
    public String title = "";
    public String tag = "";
    public String pic = "";
}
