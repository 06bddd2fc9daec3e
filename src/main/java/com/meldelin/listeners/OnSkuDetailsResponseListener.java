package com.meldelin.listeners;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * Interface used to notify the parent of Sku Details load
 */
public interface OnSkuDetailsResponseListener {
    /**
     * responseCode comes with the list, so check it before using skuDetails.
     */
    void onSkuDetailsResponse(final int responseCode, final List<SkuDetails> skuDetails);
}
