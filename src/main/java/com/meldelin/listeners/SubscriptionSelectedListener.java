/*
 * Callback receiving the chosen SubscriptionPackage together with the PaymentType picked to pay
 * for it.
 */
package com.meldelin.listeners;

import com.meldelin.models.PaymentType;
import com.meldelin.models.SubscriptionPackage;

public interface SubscriptionSelectedListener {
    void onSubscriptionSelected(final SubscriptionPackage selectedPackage, final PaymentType selectedPaymentType);
}
