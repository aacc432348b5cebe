/*
 * Plain text and value string pair, used for the tags in BookDetails.
 */
package com.misarel.android.models;

public class TextValue
{
    public String text = "";
    public String value = "";
}
