/*
 * List of Favorite entries, with no members of its own.
 */
package com.misarel.android.models;

import java.util.ArrayList;

public class Favorites extends ArrayList<Favorite>
{
}
