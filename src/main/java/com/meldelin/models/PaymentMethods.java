/*
 * Flags for which payment methods are offered; DEFAULT allows neither PayPal nor Google.
 */
package com.meldelin.models;

public class PaymentMethods {

    public static final PaymentMethods DEFAULT = new PaymentMethods(false, false);

    private boolean paypal;
    private boolean google;

    public PaymentMethods(boolean paypal, boolean google) {
        this.paypal = paypal;
        this.google = google;
    }

    public boolean isPaypalAllowed() {
        return paypal;
    }

    public boolean isGoogleAllowed() {
        return google;
    }

    @Override
    public String toString() {
        return "PaymentMethods{" +
                "paypal=" + paypal +
                ", google=" + google +
                '}';
    }

    /**
     * True when at least one method is allowed; DEFAULT therefore gives false.
     */
    public boolean hasAvailableMethods() {
        return paypal || google;
    }
}
