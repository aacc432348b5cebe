/*
 * Plain holder for a notification result; MisaRelService shows message only when notify is true.
 */
package com.misarel.android.models;

public class AppNotification
{
    public boolean notify = false;
    public String message = "";
}
