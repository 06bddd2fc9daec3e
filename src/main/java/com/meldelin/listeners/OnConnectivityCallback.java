/*
 * Callback for connectivity states: disconnected, connecting, or connected with InternetConnection
 * details.
 */
package com.meldelin.listeners;

import com.meldelin.helper.InternetConnection;

public interface OnConnectivityCallback{
    void onDisconnected();
    void onConnected(final InternetConnection info);
    void onConnecting();
}
