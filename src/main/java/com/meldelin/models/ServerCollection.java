/*
 * Groups VPNServer entries under one ServerType together with a status message. The list can be
 * absent, empty or supplied, depending on the constructor used, and findById scans it in order to
 * return the first server whose id matches, or null.
 */
package com.meldelin.models;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Server Collection object to hold various queries of servers on a Collection object which allows
 * easier manipulation of said collections.
 *
 */
public class ServerCollection {
    private static final String TAG = ServerCollection.class.getSimpleName();

    private ServerType category;
    private List<VPNServer> vpnServers;
    private String message = "";

    /**
     * Creates a ServerCollection with the default settings inserted, a full server list needs to be set
     * at a later date if necessary.
     * @param category
     */
    public ServerCollection(final ServerType category) {
        // vpnServers stays null here, so setVpnServers must be called before findById, which reads
        // the list's size.
        this.category = category;
    }

    public ServerCollection(final ServerType category, final String message) {
        this.category = category;
        this.message = message;
        // An empty list means findById returns null straight away.
        vpnServers = new ArrayList<>();
    }

    public ServerCollection(final ServerType category, final List<VPNServer> serverList, final String message) {
        this.category = category;
        // The list is kept by reference, so later changes by the caller show up in lookups.
        this.vpnServers = serverList;
        this.message = message;
    }

    public ServerType getCategory() {
        return category;
    }

    public List<VPNServer> getVpnServers() {
        return vpnServers;
    }

    public void setVpnServers(List<VPNServer> vpnServers) {
        this.vpnServers = vpnServers;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public VPNServer findById(final String serverID) {
        VPNServer server = null;

        Crashlytics.log(Log.DEBUG, TAG, "findById: trying to find server #" + serverID + " [Type: " + category.name() + "]");
        // Returns early on an empty list, skipping the scan.
        if (vpnServers.size() == 0) {
            Crashlytics.log(Log.DEBUG, TAG, "findById: No servers in list");
            return null;
        }

        // The first server whose id equals serverID wins; later entries with the same id are never
        // reached.
        for (final VPNServer currentServer : vpnServers) {
            if (currentServer.getServerId().equals(serverID)) {
                server = currentServer;
                Crashlytics.log(Log.DEBUG, TAG, "findById: Server Found: [" + currentServer.getHostname() + "] in " + currentServer.getCity() + ", " + currentServer.getCountry());
                break;
            }
        }

        // Not found yields null, so callers must check the result.
        if (server == null) {
            Crashlytics.log(Log.DEBUG, TAG, "findById: Server with #" + serverID + " [Type: " + category.name() + "] NOT FOUND");
        }
        return server;
    }
}
