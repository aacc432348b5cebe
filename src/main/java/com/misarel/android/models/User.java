/*
 * Plain user record; subscribed starts true, while every string starts empty.
 */
package com.misarel.android.models;

public class User
{
    public String gid = "";
    public String nick = "";
    public String email = "";
    public String pass = "";
    public boolean subscribed = true;
}
