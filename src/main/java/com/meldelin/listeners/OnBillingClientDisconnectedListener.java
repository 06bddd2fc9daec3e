package com.meldelin.listeners;

/**
 * Interface used to notify the parent when the Billing Client has been disconnected.
 */
public interface OnBillingClientDisconnectedListener {
    /**
     * We assume that the service was disconnected prematurely.
     */
    void onDisconnected();
}
