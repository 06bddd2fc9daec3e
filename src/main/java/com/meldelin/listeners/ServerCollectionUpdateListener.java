package com.meldelin.listeners;

import com.meldelin.models.ServerCollection;
import com.meldelin.models.ServerType;

import java.util.Map;

/**
 * Interface for the Listener that will tell us if an update to any of the Server collections
 * occurred properly.
 */
public interface ServerCollectionUpdateListener {
    /**
     * Responds to the updates send by the update of supplied collections.
     * @param success       Whether all the connected updates succeeded.
     *
     * @param serverMap     The HashMap with the requested collections
     */
    void onCollectionUpdate(final boolean success, final Map<ServerType, ServerCollection> serverMap);
}
