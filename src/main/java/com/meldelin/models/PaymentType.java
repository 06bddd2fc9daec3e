/*
 * Payment choices a subscription can use: GooglePay, Paypal, or None.
 */
package com.meldelin.models;

import java.io.Serializable;

public enum PaymentType implements Serializable {GooglePay, Paypal, None}
