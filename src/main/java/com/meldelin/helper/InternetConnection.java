package com.meldelin.helper;

import android.net.NetworkInfo;

/**
 * The network that came up, as handed to OnConnectivityCallback.onConnected.
 */
public class InternetConnection
{
    private final int type;
    private final String typeName;

    InternetConnection(NetworkInfo info)
    {
        this.type = info.getType();
        this.typeName = info.getTypeName();
    }

    /**
     * @return a ConnectivityManager.TYPE_* constant, e.g. TYPE_WIFI or TYPE_MOBILE
     */
    public int getType()
    {
        return type;
    }

    public String getTypeName()
    {
        return typeName;
    }

    @Override
    public String toString()
    {
        return typeName;
    }
}
