/*
 * List of Tag entries, with no members of its own.
 */
package com.misarel.android.models;

import java.util.ArrayList;

public class Tags extends ArrayList<Tag>
{
}
