/*
 * Callback receiving a UserDataUsage together with a flag marking an error.
 */
package com.meldelin.listeners;

import com.meldelin.models.UserDataUsage;

public interface DataUsageUpdateListener {
    void onDataUsageUpdate(final boolean error, final UserDataUsage userDataUsage);
}
