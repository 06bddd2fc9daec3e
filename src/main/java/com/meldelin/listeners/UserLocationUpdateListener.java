/*
 * Callback delivering a UserLocation together with a flag marking an error.
 */
package com.meldelin.listeners;

import com.meldelin.models.UserLocation;

public interface UserLocationUpdateListener {
    public void onLocationUpdate(final boolean error, final UserLocation userLocation);
}
