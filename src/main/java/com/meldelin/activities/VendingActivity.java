/*
 * Runs the subscription purchase as a three-step fragment flow in one holder view: choose a
 * package and payment type, launch the payment, then show a receipt. On create it connects the
 * IABClient billing singleton and listens for setup, disconnect and purchase events. On destroy it
 * removes those listeners and destroys the client instance. Each step's IPaymentBehaviour.nextStep
 * swaps in the next fragment. The receipt step refreshes subscription and user data and relaunches
 * the app's start screen in a new task. Opened with PAYMENT_COMPLETE, it goes straight to the
 * receipt using the stored payment data.
 */
package com.meldelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.application.PaymentData;
import com.meldelin.fragments.LaunchPaymentFragment;
import com.meldelin.fragments.PaymentReceiptFragment;
import com.meldelin.fragments.SubscriptionSelectFragment;
import com.meldelin.interfaces.IPaymentBehaviour;
import com.meldelin.listeners.OnBillingClientDisconnectedListener;
import com.meldelin.listeners.OnBillingSetupCompleteListener;
import com.meldelin.listeners.OnPurchaseUpdateListener;
import com.meldelin.models.PaymentType;
import com.meldelin.vending.IABClient;
import com.crashlytics.android.Crashlytics;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class VendingActivity extends TaggedActivity {

    /**
     * Intent action that TaggedActivity.onCreate sets when payment data is pending; onStart checks
     * it to pick the first step.
     */
    public static final String PAYMENT_COMPLETE = "PAYMENT_COMPLETE";
    private static final String TAG = "VendingActivity";

    /**
     * Taken from the IABClient singleton when the activity is constructed. onDestroy nulls it and
     * calls IABClient.destroyInstance.
     */
    private IABClient iabClient = IABClient.getInstance();

    /**
     * All three steps are built once per activity in createPaymentFragments and reused; onStart
     * adds the first one shown.
     */
    private SubscriptionSelectFragment subscriptionSelectFragment;
    private LaunchPaymentFragment launchPaymentFragment;
    private PaymentReceiptFragment paymentReceiptFragment;

    @Override
    protected void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Creating Vending Activity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vending_activity);


        //Set up fragments
        ApplicationManager.getInstance().startPaymentMethodsUpdaterTask();
        // The fragments must exist before onStart, which adds one of them to the holder.
        createPaymentFragments();

        // Listeners are registered before connect() below, so the setup result can reach
        // onBillingSetupCompleteListener.
        iabClient.registerBillingSetupCompleteListener(onBillingSetupCompleteListener);
        iabClient.registerBillingDisconnectedListener(onBillingClientDisconnectedListener);
        iabClient.registerPurchasesUpdateListener(onPurchaseUpdateListener);

        // Either way this only logs; the flow continues and connect() is still called.
        if(ApplicationManager.getInstance().getPaymentMethods().isGoogleAllowed()) {
            Crashlytics.log(Log.DEBUG, TAG, "Google Payment allowed via API");
        }
        else
        {
            Crashlytics.log(Log.DEBUG, TAG, "Google Payment disabled via API");
        }
        iabClient.connect();

    }

    @Override
    public int getId() {
        return 0;
    }

    /**
     * Chains the steps through their nextStep callbacks: select goes to launch, launch to receipt,
     * and receipt leaves the activity.
     */
    private void createPaymentFragments() {
        subscriptionSelectFragment = new SubscriptionSelectFragment();
        subscriptionSelectFragment.setVendingActivity(this);
        subscriptionSelectFragment.setPaymentBehaviour(new IPaymentBehaviour() {
            @Override
            public void nextStep() {
                Bundle bundle = new Bundle();
               // The chosen payment type and package go to the launch step as arguments. They are
               // set before the None check, but the launch step is only shown when the type is not
               // None.
               bundle.putSerializable("PAYMENT_TYPE", subscriptionSelectFragment.getPaymentType());
               bundle.putSerializable("SUBSCRIPTION", subscriptionSelectFragment.getSubscriptionPackage());
               launchPaymentFragment.setArguments(bundle);

                // PaymentType.None ends the step with a cancelled toast and leaves the select
                // screen in place.
                if(subscriptionSelectFragment.getPaymentType() == PaymentType.None)
                {
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.transaction_cancelled), Toast.LENGTH_SHORT).show();
                }
                else {
                    // The back-stack entry lets Back return from the launch step to the select
                    // step.
                    getSupportFragmentManager().beginTransaction().replace(R.id.paymentFragmentHolder, launchPaymentFragment).addToBackStack(subscriptionSelectFragment.getTag()).commit();
                }
            }
        });

        launchPaymentFragment = new LaunchPaymentFragment();
        launchPaymentFragment.setVendingActivity(this);
        launchPaymentFragment.setPaymentBehaviour(new IPaymentBehaviour() {
            @Override
            public void nextStep() {
                // Reads the payment data held by ApplicationManager, so the data must be non-null
                // by the time the launch step calls nextStep.
                paymentReceiptFragment.setSubscriptionType(ApplicationManager.getInstance().getPaymentData().getSubscriptionPackage());
                paymentReceiptFragment.setPaymentType(ApplicationManager.getInstance().getPaymentData().getPaymentType());
                // Replaced without a back-stack entry, so Back cannot return from the receipt to
                // the launch step.
                getSupportFragmentManager().beginTransaction().replace(R.id.paymentFragmentHolder, paymentReceiptFragment).commit();
            }
        });

        paymentReceiptFragment = new PaymentReceiptFragment();
        paymentReceiptFragment.setPaymentBehaviour(new IPaymentBehaviour() {
            @Override
            public void nextStep() {

                // Subscription and user info are refreshed after the purchase. The start intent is
                // launched from the application context, which needs NEW_TASK; CLEAR_TASK drops
                // the payment screens.
                ApplicationManager.getInstance().startSubscriptionUpdaterTask();
                ApplicationManager.getInstance().startUserInfoUpdaterTask();
                startActivity(
                        ApplicationManager.getInstance().getStartIntent(ApplicationManager.getInstance())
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                );
                finish();
            }
        });

    }

    @Override
    protected void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: Destroy Vending Activity");
        iabClient.unregisterBillingDisconnectedListener(onBillingClientDisconnectedListener);
        iabClient.unregisterBillingSetupCompleteListener(onBillingSetupCompleteListener);
        iabClient.unregisterPurchasesUpdateListener(onPurchaseUpdateListener);
        // The reference is dropped and the singleton destroyed after the listeners are removed
        // from it.
        iabClient = null;
        IABClient.destroyInstance();
        super.onDestroy();

    }

    @Override
    protected void onStart() {
        Crashlytics.log(Log.DEBUG, TAG, "onStart: Starting Vending Activity");
        super.onStart();
        // PAYMENT_COMPLETE comes from TaggedActivity.onCreate, which sends it only while payment
        // data is non-null. A step is added only once: a later start keeps the step shown.
        if (getSupportFragmentManager().findFragmentById(R.id.paymentFragmentHolder) != null) {
            // A step already in the holder stays as it is, so starting the activity again adds no
            // second fragment.
            Crashlytics.log(Log.DEBUG, TAG, "onStart: Payment step already shown");
        } else if (getIntent().getAction() != null && getIntent().getAction().equals(PAYMENT_COMPLETE)) {
            // The local reference is kept so the receipt can be filled in after the stored payment
            // data is cleared.
            PaymentData paymentData = ApplicationManager.getInstance().getPaymentData();
            ApplicationManager.getInstance().clearPaymentData();
            paymentReceiptFragment.setPaymentType(paymentData.getPaymentType());
            paymentReceiptFragment.setSubscriptionType(paymentData.getSubscriptionPackage());
            // Added without a back-stack entry, so the receipt is the first and only step shown.
            getSupportFragmentManager().beginTransaction().add(R.id.paymentFragmentHolder, paymentReceiptFragment).commit();
        }else
        {
            // A normal entry starts at the select step.
            getSupportFragmentManager().beginTransaction().add(R.id.paymentFragmentHolder, subscriptionSelectFragment).commit();
        }
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @android.support.annotation.Nullable Intent data) {
        Crashlytics.log(Log.DEBUG, TAG, "Received feedback from Google Payment");
    }

    /**
     * Losing the billing connection shows a toast and closes the payment screen.
     */
    private OnBillingClientDisconnectedListener onBillingClientDisconnectedListener = new OnBillingClientDisconnectedListener() {
        @Override
        public void onDisconnected() {
            Crashlytics.log(Log.DEBUG, TAG, "SKU Billing Client closed");
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.google_pay_disconnected), Toast.LENGTH_SHORT).show();
            finish();
        }
    };

    private OnBillingSetupCompleteListener onBillingSetupCompleteListener = new OnBillingSetupCompleteListener() {
        @Override
        public void onSetupComplete(boolean state, int responseCode) {
            // Only a non-OK response code is reported, the state flag is not read, and the
            // activity stays open.
            if(responseCode != BillingClient.BillingResponse.OK){
                Crashlytics.log(Log.DEBUG, TAG, "Billing Client setup incomplete");
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.google_pay_unavailable), Toast.LENGTH_SHORT).show();
            }
        }
    };

    private OnPurchaseUpdateListener onPurchaseUpdateListener = new OnPurchaseUpdateListener() {
        @Override
        public void onPurchasesChange(int responseCode, @Nullable List<Purchase> purchases) {
            Crashlytics.log(Log.DEBUG, TAG, "Purchase received");
        }
    };
}
