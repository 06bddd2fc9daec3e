/*
 * Callback reporting a subscription update as an error flag plus old and new SubscriptionData.
 */
package com.meldelin.listeners;

import com.meldelin.models.SubscriptionData;

public interface SubscriptionUpdateListener {
     void onSubscriptionUpdate(final boolean error, final SubscriptionData oldSubData, final SubscriptionData newSubData);
}
