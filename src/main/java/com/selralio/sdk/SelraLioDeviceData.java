/*
 * A process-wide singleton holding a one-time snapshot of the device's network, its carrier name
 * and the app package name, used to gate and label ad requests. The first getInstance call reads
 * these values. Later calls return the same object, whatever Context they pass.
 */
package com.selralio.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class SelraLioDeviceData
{
    private static SelraLioDeviceData _instance;
    private NetworkInfo _netInfo;
    private boolean _canRequest = true;
    private String _pkg = "";
    private String _carrier = "";

    /**
     * Constructors
     */
    private SelraLioDeviceData(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        _netInfo = cm.getActiveNetworkInfo();
        // With no active network, carrier and package stay empty and canRequest is false;
        // getNetworkType and isConnected then have no info to read.
        if (_netInfo == null)
            _canRequest = false;
        else
        {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            _carrier = manager.getNetworkOperatorName();
            _pkg = context.getApplicationContext().getPackageName();
        }
    }

    public static SelraLioDeviceData getInstance(Context context)
    {
        if (_instance == null)
            _instance = new SelraLioDeviceData(context);

        return _instance;
    }

    public String getNetworkType()
    {
        return _netInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }

    public boolean isConnected()
    {
        return _netInfo.isConnected();
    }

    public String getPkgName()
    {
        return _pkg;
    }

    public String getCarrier()
    {
        return _carrier;
    }

    public boolean canRequest()
    {
        return _canRequest;
    }
}
