/*
 * Holds a PaymentType and a SubscriptionPackage together as one value. Both fields are set only in
 * the constructor and have getters but no setters, so the references never change after creation.
 */
package com.meldelin.application;

import com.meldelin.models.PaymentType;
import com.meldelin.models.SubscriptionPackage;

public class PaymentData {

    private PaymentType paymentType;
    private SubscriptionPackage subscriptionPackage;

    public PaymentData(PaymentType paymentType, SubscriptionPackage subscriptionPackage){
        this.paymentType = paymentType;
        this.subscriptionPackage = subscriptionPackage;
    }

    public PaymentType getPaymentType() {
        return paymentType;
    }

    public SubscriptionPackage getSubscriptionPackage() {
        return subscriptionPackage;
    }
}
