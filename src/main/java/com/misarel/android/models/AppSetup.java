/*
 * Plain holder for app setup values, with empty strings, zero and false as defaults.
 */
package com.misarel.android.models;

public class AppSetup
{
    public String hostPics = "";
    public String name = "";
    public int code = 0;
    public String msg = "";
    public boolean forceUpdate = false;
}
