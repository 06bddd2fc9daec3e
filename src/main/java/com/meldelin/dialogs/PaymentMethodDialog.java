/*
 * Shows a dialog where the user picks PayPal or Google Pay and stores that choice for the caller
 * to read once it closes. enableGooglePay and enablePaypal must be called before the dialog is
 * first shown, because onCreate reads both flags once to hide disabled options and attach
 * handlers. Both flags default to false, so calling neither hides both options. Google Pay closes
 * the dialog at once, while PayPal first shows a redirect notice whose OK closes both dialogs.
 */
package com.meldelin.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.helper.DialogHelper;
import com.meldelin.models.PaymentType;
import com.crashlytics.android.Crashlytics;

public class PaymentMethodDialog extends Dialog
{

    private RelativeLayout googlePay;
    private RelativeLayout paypalPay;
    /**
     * Stays None if the user leaves without picking, so read it through getPaymentType after the
     * dialog closes.
     */
    private PaymentType paymentType = PaymentType.None;
    private Context context;
    private static final String TAG = PaymentMethodDialog.class.getSimpleName();

    private boolean googlePayEnabled = false;
    private boolean paypalEnabled = false;

    public PaymentMethodDialog(@NonNull Context context)
    {
        super(context);
        this.context = context;
    }


    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_dialog);

        googlePay = (RelativeLayout) findViewById(R.id.googlePayButton);
        paypalPay = (RelativeLayout) findViewById(R.id.paypalButton);

        if(!paypalEnabled) {
            paypalPay.setVisibility(View.GONE);
        }
        else {
            paypalPay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no context no notice is shown, but paymentType is still set to Paypal
                    // below.
                    if (context != null) {
                        DialogHelper.buildChoiceDialog(
                                context,
                                context.getString(R.string.redirect_notification),
                                context.getString(R.string.redirect_notification_paypal),
                                context.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The notice is dismissed first, then this payment dialog,
                                        // so both close on OK.
                                        dialog.dismiss();
                                        PaymentMethodDialog.this.dismiss();
                                    }
                                    }, null, null).show();
                        }

                        // Set as soon as the option is tapped, not when OK is pressed.
                        paymentType = PaymentType.Paypal;
                    }
            });
        }

        if(!googlePayEnabled) {
            googlePay.setVisibility(View.GONE);
        }
        else {
            googlePay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaymentMethodDialog.this.dismiss();

                    paymentType = PaymentType.GooglePay;
                }
            });
        }
    }



    /**
     * Back shows a cancellation toast and closes the dialog without changing paymentType, which
     * remains None unless an option was tapped earlier.
     */
    @Override
    public void onBackPressed()
    {
        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
        Toast.makeText(ApplicationManager.getInstance(), ApplicationManager.getInstance().getString(R.string.toast_transaction_cancelled), Toast.LENGTH_SHORT).show();
        dismiss();
        super.onBackPressed();
    }
    
    public PaymentType getPaymentType()
    {
        return paymentType;
    }
    /**
     * Has effect only before the first show, since onCreate reads the flag just once.
     */
    public void enableGooglePay(boolean isEnabled) {
        googlePayEnabled = isEnabled;
    }

    /**
     * Has effect only before the first show, since onCreate reads the flag just once.
     */
    public void enablePaypal(boolean isEnabled) {
        paypalEnabled = isEnabled;
    }
}
