/*
 * A purchasable subscription offer: id, cost, currency, duration, promotion flag and PayPal link.
 * It is Serializable, and isValid rejects the placeholder values that mark an unusable package.
 */
package com.meldelin.models;

import java.io.Serializable;

public final class SubscriptionPackage implements Serializable {

    private String UID;
    private double subscriptionCost;
    /**
     * The constructor always assigns this field, so "USD" applies only through the empty-string
     * fallback.
     */
    private String paymentCurrency = "USD";
    private String subscriptionDuration;
    private boolean onPromotion;
    private String paypalLink;

    public SubscriptionPackage(final String UID, final double subscriptionCost, final String paymentCurrency, final String subscriptionDuration, final boolean onPromotion, final String paypalLink) {
        this.UID = UID;
        this.subscriptionCost = subscriptionCost;
        // An empty currency becomes "USD"; a null currency fails at isEmpty.
        this.paymentCurrency = paymentCurrency.isEmpty() ? "USD" : paymentCurrency;
        this.subscriptionDuration = subscriptionDuration;
        this.onPromotion = onPromotion;
        this.paypalLink = paypalLink;
    }

    public String getUID() {
        return UID;
    }

    public double getSubscriptionCost() {
        return subscriptionCost;
    }

    public String getPaymentCurrency() {
        return paymentCurrency;
    }

    public String getSubscriptionDuration() {
        return subscriptionDuration;
    }

    public boolean isOnPromotion() {
        return onPromotion;
    }

    public String getPaypalLink() {
        return paypalLink;
    }

    public boolean isValid() {
        // Rejects an empty or "-1" id, a cost of exactly -1, and an empty duration or link; for
        // example a package with UID "-1" is invalid even when all other fields are filled, and a
        // null field fails at isEmpty or equals.
        return !UID.isEmpty() && !UID.equals("-1") && subscriptionCost != -1 && !subscriptionDuration.isEmpty() && !paypalLink.isEmpty();
    }

    @Override
    public String toString() {
        return "SubscriptionPackage{" +
                "UID='" + UID + '\'' +
                ", subscriptionCost=" + subscriptionCost +
                ", paymentCurrency='" + paymentCurrency + '\'' +
                ", subscriptionDuration='" + subscriptionDuration + '\'' +
                ", onPromotion=" + onPromotion +
                ", paypalLink='" + paypalLink + '\'' +
                '}';
    }
}
