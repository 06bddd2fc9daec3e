/*
 * Shows a receipt for a finished payment: the plan, its cost with the currency symbol, and a logo
 * for the payment method. The three setters must be called before the view is created, because
 * onCreateView reads the package and payment type, and the finish button calls paymentBehaviour.
 * Finishing clears the stored payment data and then moves the flow to its next step.
 */
package com.meldelin.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.interfaces.IPaymentBehaviour;
import com.meldelin.models.PaymentType;
import com.meldelin.models.SubscriptionPackage;

import java.util.Currency;
import java.util.Locale;

public class PaymentReceiptFragment extends PaymentFragment {
    private static final String TAG = "PaymentReceiptFragment";
    /**
     * Position of this screen in the payment flow, returned by getStep in place of the base
     * class's -1.
     */
    private static final int STEP = 3;

    private IPaymentBehaviour paymentBehaviour;
    private SubscriptionPackage subscriptionPackage;
    private PaymentType paymentType;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_receipt, container, false);

        view.findViewById(R.id.btnFinishPayment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Reset Payment Data and continue to the next step
                ApplicationManager.getInstance().clearPaymentData();
                paymentBehaviour.nextStep();
            }
        });

        // Currency.getInstance needs an ISO 4217 code, so the stored code is upper-cased first; an
        // unknown code throws IllegalArgumentException.
        String symbol = Currency.getInstance(subscriptionPackage.getPaymentCurrency().toUpperCase()).getSymbol();
        // For example, a symbol of $ and a cost of 9.5 give $9.50, which the label below shows as
        // $9.50 (usd) when the stored code is usd.
        String cost = String.format(Locale.getDefault(), "%s%.2f", symbol, subscriptionPackage.getSubscriptionCost());

        //Setting textual data information
        ((TextView) view.findViewById(R.id.lblSubscriptionPlan)).setText(subscriptionPackage.getSubscriptionDuration());
        ((TextView) view.findViewById(R.id.lblSubscriptionCost)).setText(String.format(Locale.getDefault(), "%s (%s)", cost, subscriptionPackage.getPaymentCurrency()));

        ImageView imgPaymentType = (ImageView) view.findViewById(R.id.imgPaymentType);
        // A payment type not listed here leaves the layout's default image; a null payment type
        // throws here.
        switch (paymentType) {
            case GooglePay:
                imgPaymentType.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getInstance(), R.drawable.googlepay_button_content));
                break;
            case Paypal:
                imgPaymentType.setImageDrawable(ContextCompat.getDrawable(ApplicationManager.getInstance(), R.drawable.paypal_logo));
                break;
        }

        return view;
    }

    public void setPaymentBehaviour(IPaymentBehaviour paymentBehaviour){
        this.paymentBehaviour = paymentBehaviour;
    }

    public void setSubscriptionType(SubscriptionPackage subscriptionPackage){
        this.subscriptionPackage = subscriptionPackage;
    }

    public void setPaymentType(PaymentType paymentType) {
        this.paymentType = paymentType;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getStep() {
        return STEP;
    }
}
