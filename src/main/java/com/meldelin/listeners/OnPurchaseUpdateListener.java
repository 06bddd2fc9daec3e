package com.meldelin.listeners;

import com.android.billingclient.api.Purchase;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Interface used to notify the parent of a purchase event has been received.
 */
public interface OnPurchaseUpdateListener {
    /**
     * purchases may be null, so check it before reading, whatever responseCode says.
     */
    void onPurchasesChange(final int responseCode, @Nullable final List<Purchase> purchases);
}
