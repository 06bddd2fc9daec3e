/*
 * Callback receiving the VPNServer chosen from a server list.
 */
package com.meldelin.listeners;

import com.meldelin.models.VPNServer;

public interface OnServerSelectedListener {
    void selectedServer(final VPNServer vpnServer);
}
