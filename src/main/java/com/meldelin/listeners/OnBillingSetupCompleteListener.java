package com.meldelin.listeners;

/**
 * Interface used to notify the parent (activity or service) when the setup of the Billing Client has been completed.
 */
public interface OnBillingSetupCompleteListener {
    /**
     *
     * @param success If successful we have valid data stored in the Data Class.
     * @param responseCode If there is an error, this variable will reveal the error response;
     *                     otherwise, it will not be used.
     */
    void onSetupComplete(final boolean success, final int responseCode);
}
