/*
 * List of strings, with no members of its own.
 */
package com.misarel.android.models;

import java.util.ArrayList;

public class Pages extends ArrayList<String>
{
}
