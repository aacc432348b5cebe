/*
 * A list of Book entries that also carries a page count.
 */
package com.misarel.android.models;

import java.util.ArrayList;

public class Books extends ArrayList<Book>
{
    public int pages = 0;
}
