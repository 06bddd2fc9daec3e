/*
 * Drives the purchase step of a subscription flow. On start it reads the chosen package and
 * payment type from the fragment arguments, or else from the PaymentData held by
 * ApplicationManager. It then starts a Google Play billing flow, or opens an external PayPal link
 * and finishes the activity, or just finishes. From onStart, a background timer asks
 * ApplicationManager to refresh user and subscription info every five seconds, and a registered
 * listener waits for the refreshed user data to show premium status before confirming payment and
 * advancing the flow. Billing results arrive through a purchase listener that either pops back
 * with a message or sends the single returned purchase to the API server, while polling waits for
 * verification.
 */
package com.meldelin.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.meldelin.R;
import com.meldelin.api.APICommunicator;
import com.meldelin.application.ApplicationManager;
import com.meldelin.application.PaymentData;
import com.meldelin.helper.APIAsyncTask;
import com.meldelin.helper.Base64Utils;
import com.meldelin.helper.DialogHelper;
import com.meldelin.interfaces.IPaymentBehaviour;
import com.meldelin.interfaces.OnAsyncTaskCallback;
import com.meldelin.listeners.OnPurchaseUpdateListener;
import com.meldelin.listeners.UserInformationUpdaterListener;
import com.meldelin.models.PaymentType;
import com.meldelin.models.SubscriptionPackage;
import com.meldelin.models.UserData;
import com.meldelin.vending.IABClient;
import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.Nullable;

public class LaunchPaymentFragment extends PaymentFragment {

    /**
     * Used as the Crashlytics log tag and returned by getTAG.
     */
    private final static String TAG = "LaunchPaymentFragment";
    /**
     * Fixed step number this fragment reports through getStep.
     */
    private final static int STEP = 2;
    /**
     * Static, so one value is shared by every instance; it is reset to false each time a view is
     * created.
     */
    private static boolean linkOpened = false;
    /**
     * Billing wrapper taken in the constructor; used for the readiness checks, the SKU lookup,
     * listener registration and launching the purchase.
     */
    private IABClient iabClient;

    @Override
    public int getStep() {
        return STEP;
    }

    @Override
    public String getTAG() {
        return TAG;
    }

    /**
     * Set only when billing reports OK. After that the cancel button shows a "cannot verify"
     * dialog and finishes the activity instead of returning to the previous step, because the
     * purchase went through but premium status has not been confirmed yet.
     */
    private boolean itemPurchased = false;
    /**
     * Filled in onStart from the arguments or from ApplicationManager's stored PaymentData; the
     * confirmation dialog writes this and subscriptionPackage back as a new PaymentData.
     */
    private PaymentType paymentType;
    private IPaymentBehaviour paymentBehaviour;
    private SubscriptionPackage subscriptionPackage;
    /**
     * Host activity injected by setVendingActivity; used for dialogs, back-stack pops, finish and
     * as the activity that launches the billing flow.
     */
    private AppCompatActivity vendingActivity;
    /**
     * A new timer is created on each onStart. It is cancelled on premium confirmation, by the
     * cancel button and in onDestroy. A cancelled java.util.Timer cannot be scheduled again, which
     * is why a fresh one is built each start.
     */
    private Timer timerUserInfoUpdater;
    /**
     * Period in milliseconds between refresh requests. With an initial delay of 0, the first
     * request runs at once and then every 5000 ms, which is twelve per minute.
     */
    private long timerDelay = 5000;
    //region Task needed for sending purchase token to API server
    private APIAsyncTask<Purchase, Void, Void> taskSendPurchaseData = new APIAsyncTask<>(new OnAsyncTaskCallback<Purchase, Void, Void>() {
        @Override
        public String getTaskName() {
            return "Task Send Purchase Data";
        }

        @Override
        public void onPreExecute() {

        }

        // Only params[0] is read; the caller passes a one-element array holding the single
        // purchase. The SKU details are looked up again from iabClient by the package UID, so the
        // server is notified with both the product details and the purchase.
        @Override
        public Void doWork(Purchase... params) {
            Crashlytics.log(Log.DEBUG, TAG, "Sending purchase data to remote API server");
            APICommunicator.notifySubscriptionPurchase(iabClient.getSkuDetails(subscriptionPackage.getUID()), params[0]);
            return null;
        }

        @Override
        public void onProcessUpdate(Void v) {

        }

        // Only logs. The UI does not wait on this result; it waits for the user-info polling to
        // report premium status.
        @Override
        public void onPostExecute(Void result) {
            Crashlytics.log(Log.DEBUG, TAG, "Purchase Data sent");
        }

        @Override
        public void onCancelled() {

        }
    });
    //endregion

    //region InformationUpdaterListener
    private UserInformationUpdaterListener informationUpdaterListener = new UserInformationUpdaterListener() {
        // A failed refresh is ignored, so the timer simply tries again on its next tick. Only a
        // successful refresh whose user data is premium leads to the confirmation.
        @Override
        public void onInformationUpdate(boolean success, UserData userData) {
            if (!success)
                return ;
            if (userData.isPremium()) {
                Crashlytics.log(Log.DEBUG, TAG, "Notified of user premium membership!");
                // Dialog work is posted to the activity's UI thread, and the dialog's button runs
                // the next step only when the user taps it.
                vendingActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (vendingActivity != null)
                            DialogHelper.buildNotifyDialogWithAction(vendingActivity, getString(R.string.payment_confirmed),
                                    getString(R.string.payment_confirmed_desc), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The package and payment type are stored in
                                            // ApplicationManager before advancing, so later steps
                                            // can read them from there.
                                            ApplicationManager.getInstance().setPaymentData(new PaymentData(paymentType, subscriptionPackage));
                                            paymentBehaviour.nextStep();
                                        }
                                    }).show();
                    }
                });

                // Stopping the timer and unregistering here makes a premium result show the
                // confirmation dialog only once. onDestroy repeats both calls; cancelling a Timer
                // a second time has no effect.
                timerUserInfoUpdater.cancel();
                ApplicationManager.getInstance().unregisterUserInformationMonitorCallback(informationUpdaterListener);
            }
        }
    };
    //endregion

    //region OnPurchaseUpdateListener handles Responses received by the Google Play Services library
    private OnPurchaseUpdateListener onPurchaseUpdateListener = new OnPurchaseUpdateListener() {
        // Receives a billing response code and the purchases it returned. Each listed error code
        // shows a toast or dialog and pops back to the previous step. The pop is guarded by a
        // non-null activity and an attached fragment, except for ERROR. OK sets itemPurchased and
        // falls through to the purchase handling below. A code matching no case also reaches that
        // handling, but without setting itemPurchased.
        @Override
        public void onPurchasesChange(int responseCode, @Nullable List<Purchase> purchases) {
            switch (responseCode) {
                case BillingClient.BillingResponse.DEVELOPER_ERROR: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.development_error) + responseCode + "]", Toast.LENGTH_SHORT).show();
                    // isAdded keeps a detached fragment from popping the host's back stack.
                    if (vendingActivity != null && isAdded())
                        vendingActivity.getSupportFragmentManager().popBackStack();
                    return;
                }
                // A user cancel shows a dialog instead of a toast, and shows nothing at all when
                // the fragment is not attached.
                case BillingClient.BillingResponse.USER_CANCELED: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    if (vendingActivity != null && isAdded()) {
                        if (vendingActivity != null)
                            DialogHelper.buildNotifyDialog(vendingActivity, getString(R.string.payment_cancelled),
                                    getString(R.string.payment_cancelled_data)).show();
                        vendingActivity.getSupportFragmentManager().popBackStack();
                    }
                    return;
                }
                case BillingClient.BillingResponse.ITEM_ALREADY_OWNED: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.item_already_owned), Toast.LENGTH_SHORT).show();
                    if (vendingActivity != null && isAdded())
                        vendingActivity.getSupportFragmentManager().popBackStack();
                    return;
                }
                case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.feature_not_supported), Toast.LENGTH_SHORT).show();
                    if (vendingActivity != null && isAdded())
                        vendingActivity.getSupportFragmentManager().popBackStack();
                    return;
                }
                case BillingClient.BillingResponse.ITEM_NOT_OWNED: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.error_not_owned), Toast.LENGTH_SHORT).show();
                    if (vendingActivity != null && isAdded())
                        vendingActivity.getSupportFragmentManager().popBackStack();
                    return;
                }
                case BillingClient.BillingResponse.ITEM_UNAVAILABLE: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.error_item_unavailable), Toast.LENGTH_SHORT).show();
                    if (vendingActivity != null && isAdded())
                        vendingActivity.getSupportFragmentManager().popBackStack();
                    return;
                }
                case BillingClient.BillingResponse.BILLING_UNAVAILABLE: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.billing_unavailable) + responseCode + "]", Toast.LENGTH_SHORT).show();
                    if (vendingActivity != null && isAdded())
                        vendingActivity.getSupportFragmentManager().popBackStack();
                    return;
                }
                case BillingClient.BillingResponse.SERVICE_UNAVAILABLE: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.payment_service_unavailable) + responseCode + "]", Toast.LENGTH_SHORT).show();
                    if (vendingActivity != null && isAdded())
                        vendingActivity.getSupportFragmentManager().popBackStack();
                    return;
                }
                case BillingClient.BillingResponse.SERVICE_DISCONNECTED: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.payment_service_disconnected) + responseCode + "]", Toast.LENGTH_SHORT).show();
                    if (vendingActivity != null && isAdded())
                        vendingActivity.getSupportFragmentManager().popBackStack();
                    return;
                }
                case BillingClient.BillingResponse.ERROR: {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment not ok with code " + responseCode);
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.unknown_error_transaction_cancelled) + responseCode + "]", Toast.LENGTH_SHORT).show();
                    vendingActivity.getSupportFragmentManager().popBackStack();
                    return;
                }
                // itemPurchased is set before the purchase list is checked. The cancel button
                // therefore treats the purchase as made even when the list turns out to be null,
                // empty or holds several entries.
                case BillingClient.BillingResponse.OK : {
                    Crashlytics.log(Log.DEBUG, TAG, "Payment ok");
                    itemPurchased = true ;
                    break;
                }
            }

            // A null, empty or multi-entry list each ends with a toast and no server notification.
            // The fragment stays on screen and the polling timer keeps running, so premium status
            // can still be picked up.
            if (purchases == null) {
                Crashlytics.log(Log.WARN, TAG, "Payment success, but purchases is null");
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.payment_complete_no_data), Toast.LENGTH_SHORT).show();
                return;
            }

            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.payment_success), Toast.LENGTH_SHORT).show();

            if (purchases.isEmpty()) {
                Crashlytics.log(Log.WARN, TAG, "Payment success, but no purchases returned");
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.payment_complete_multiple_purchases), Toast.LENGTH_SHORT).show();
                return;
            }

            if (purchases.size() != 1) {
                Crashlytics.log(Log.WARN, TAG, "Payment success, but multiple purchases returned");
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.payment_complete), Toast.LENGTH_SHORT).show();
                return;
            }

            // With exactly one purchase, it is handed to the background task for the API server.
            // The label then switches to a verifying message while polling waits for premium
            // status.
            taskSendPurchaseData.runTask(new Purchase[]{purchases.get(0)});

            lblAwaitingPayment.setText(getString(R.string.payment_success_verifying_purchase));
            // The completion dialog formats the package's subscription duration into its message.
            if (vendingActivity != null && isAdded())
                if (vendingActivity != null)
                    DialogHelper.buildNotifyDialog(vendingActivity, getString(R.string.payment_complete),
                            getString(R.string.payment_complete_data, subscriptionPackage.getSubscriptionDuration())).show();
        }
    };
    //endregion

    //region Views
    private TextView lblAwaitingPayment;
    //endregion

    public LaunchPaymentFragment() {
        // The billing client is fetched in the constructor, so it is set before any lifecycle
        // callback runs.
        iabClient = IABClient.getInstance();
    }

    @Override
    public void onCreate(@android.support.annotation.Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @android.support.annotation.Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @android.support.annotation.Nullable ViewGroup container, @android.support.annotation.Nullable Bundle savedInstanceState) {
        linkOpened = false;
        View view = inflater.inflate(R.layout.fragment_launch_payment, container, false);

        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel button always stops polling first. If billing has already reported
                // OK, it shows a dialog whose button finishes the whole activity. Otherwise it
                // shows a toast and pops back one step.
                timerUserInfoUpdater.cancel();
                if (itemPurchased) {
                    if (vendingActivity != null)
                        DialogHelper.buildNotifyDialogWithAction(vendingActivity, getString(R.string.cannot_verify),
                                getString(R.string.unable_to_verify_purchase),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        vendingActivity.finish();
                                    }
                                }).show();
                    return ;
                }
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.transaction_cancelled), Toast.LENGTH_SHORT).show();
                vendingActivity.getSupportFragmentManager().popBackStack();
            }
        });

        lblAwaitingPayment = view.findViewById(R.id.lblAwaitingPayment);
        return view;
    }

    /**
     * Must be called before onStart, because onStart and the billing paths call vendingActivity,
     * often without a null check.
     */
    public void setVendingActivity(AppCompatActivity vendingActivity) {
        this.vendingActivity = vendingActivity;
    }

    /**
     * Used only by the premium confirmation dialog to move the flow to its next step.
     */
    public void setPaymentBehaviour(IPaymentBehaviour paymentBehaviour) {
        this.paymentBehaviour = paymentBehaviour;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Arguments take priority over stored payment data. The SUBSCRIPTION and PAYMENT_TYPE
        // values are read with get and cast, so they must hold a SubscriptionPackage and a
        // PaymentType.
        if (getArguments() != null) {
            if (getArguments().containsKey("SUBSCRIPTION"))
                subscriptionPackage = (SubscriptionPackage) getArguments().get("SUBSCRIPTION");
            if (getArguments().containsKey("PAYMENT_TYPE"))
                paymentType = (PaymentType) getArguments().get("PAYMENT_TYPE");
        }

        // Polling starts and the listener registers on every onStart, before the payment branch,
        // so premium status is watched whichever way payment proceeds.
        startUserInfoUpdateTimer();

        ApplicationManager.getInstance().registerUserInformationMonitorCallback(informationUpdaterListener);

        // With no payment type in the arguments, the stored PaymentData supplies both fields, and
        // no payment flow is launched from this branch; the fragment only waits for polling to
        // report premium. If no PaymentData is stored either, it shows an error toast and pops
        // back.
        if (paymentType == null) {
            if (ApplicationManager.getInstance().getPaymentData() == null) {
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.an_error_occurred_try_again), Toast.LENGTH_SHORT).show();
                vendingActivity.getSupportFragmentManager().popBackStack();
            } else {
                subscriptionPackage = ApplicationManager.getInstance().getPaymentData().getSubscriptionPackage();
                paymentType = ApplicationManager.getInstance().getPaymentData().getPaymentType();
            }
        } else {
            switch (paymentType) {
                case GooglePay:
                    launchGooglePaymentProcedure();
                    break;
                case Paypal:
                    // For PayPal, the payment data is stored before leaving, and the link is
                    // converted with Base64Utils.toUTF8 and opened. FLAG_ACTIVITY_NEW_TASK is
                    // needed because the activity is started from the ApplicationManager context
                    // rather than from an activity. The stored data is what the no-argument branch
                    // above reads on a later start.
                    ApplicationManager.getInstance().setPaymentData(new PaymentData(paymentType, subscriptionPackage));
                    ApplicationManager.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Base64Utils.toUTF8(subscriptionPackage.getPaypalLink()))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) ;
                    vendingActivity.finish();
                    break;
                // With no payment method chosen, the host activity is simply finished.
                case None:
                    vendingActivity.finish();
                    break;
            }
        }
    }


    /**
     * The second Timer argument makes its thread a daemon, so it does not keep the process alive.
     * Each tick only asks ApplicationManager to start its user-info and subscription update tasks.
     * The results come back through informationUpdaterListener, not through this timer.
     */
    private void startUserInfoUpdateTimer() {
        timerUserInfoUpdater = new Timer("Timer Task Update UserInfo", true);
        timerUserInfoUpdater.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                ApplicationManager.getInstance().startUserInfoUpdaterTask();
                ApplicationManager.getInstance().startSubscriptionUpdaterTask();
            }
        }, 0, timerDelay);
    }

    /**
     * Builds a three-button dialog. Check shows a toast and starts one user-info refresh. Cancel
     * dismisses the dialog and pops back. Retry opens the package's PayPal link again in a new
     * task.
     */
    private void showChoiceDialog() {
        if (vendingActivity != null)
            DialogHelper.buildMultiChoiceDialog(vendingActivity, getString(R.string.payment_incomplete),
                    getString(R.string.payment_incomplete_desc), getString(R.string.check),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.updating_user_info), Toast.LENGTH_SHORT).show();
                            ApplicationManager.getInstance().startUserInfoUpdaterTask();
                        }
                    }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss() ;
                            vendingActivity.getSupportFragmentManager().popBackStack();
                        }
                    }, getString(R.string.retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ApplicationManager.getInstance().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Base64Utils.toUTF8(subscriptionPackage.getPaypalLink()))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) ;
                        }
                    }).show();
    }

    /**
     * The listener is unregistered and the timer cancelled before super.onDestroy, so no refresh
     * result reaches this fragment after it is destroyed.
     */
    @Override
    public void onDestroy() {
        ApplicationManager.getInstance().unregisterUserInformationMonitorCallback(informationUpdaterListener);
        timerUserInfoUpdater.cancel();
        super.onDestroy();
    }


    /**
     * Checks readiness, purchase support and the SKU details in that order. It then registers the
     * purchase listener before launching, so the outcome of this purchase reaches
     * onPurchaseUpdateListener.
     */
    private void launchGooglePaymentProcedure() {
        if (!iabClient.isAvailableAndReady()) {
            Crashlytics.log(Log.DEBUG, TAG, "Billing client not ready");
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.unable_to_purchase_at_this_time), Toast.LENGTH_SHORT).show();
            vendingActivity.getSupportFragmentManager().popBackStack();
        }

        if (!iabClient.canPurchase()) {
            Crashlytics.log(Log.DEBUG, TAG, "Billing Client purchasing subscriptions feature not supported");
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.google_pay_unavailable), Toast.LENGTH_SHORT).show();
            vendingActivity.getSupportFragmentManager().popBackStack();
        }

        // The SKU details are looked up by the package UID. A null result aborts with a toast and
        // a pop back, before any listener is registered.
        SkuDetails skuDetails = iabClient.getSkuDetails(subscriptionPackage.getUID());
        if (skuDetails == null) {
            Crashlytics.log(Log.DEBUG, TAG, "SKU Details is null while attempting to purchase");
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.unknown_error_transaction_cancelled), Toast.LENGTH_SHORT).show();
            vendingActivity.getSupportFragmentManager().popBackStack();
            return;
        }

        iabClient.registerPurchasesUpdateListener(onPurchaseUpdateListener);

        // setItemToPurchase returns the client, so setting the item and starting the flow are
        // chained. The code returned here covers only the launch; the purchase result comes later
        // through onPurchaseUpdateListener.
        int responseCode = iabClient.setItemToPurchase(skuDetails).startPurchase(vendingActivity);

        Crashlytics.log(Log.DEBUG, TAG, "Billing Flow response error [" + responseCode + "]");

        switch (responseCode) {
            // A successful launch only changes the label to prompt the user to continue in Google
            // Pay; this fragment stays on screen.
            case BillingClient.BillingResponse.OK : {
                lblAwaitingPayment.setText(getString(R.string.continue_payment_with_google_pay));
                break;
            }
            case BillingClient.BillingResponse.USER_CANCELED: {
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.transaction_cancelled), Toast.LENGTH_SHORT).show();
                vendingActivity.getSupportFragmentManager().popBackStack();
                return;
            }
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED: {
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.item_already_owned), Toast.LENGTH_SHORT).show();
                vendingActivity.getSupportFragmentManager().popBackStack();
                return;
            }
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED: {
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.feature_not_supported), Toast.LENGTH_SHORT).show();
                vendingActivity.getSupportFragmentManager().popBackStack();
                return;
            }
            case BillingClient.BillingResponse.ITEM_NOT_OWNED: {
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.error_not_owned), Toast.LENGTH_SHORT).show();
                vendingActivity.getSupportFragmentManager().popBackStack();
                return;
            }
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE: {
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.error_item_unavailable), Toast.LENGTH_SHORT).show();
                vendingActivity.getSupportFragmentManager().popBackStack();
                return;
            }
            // These five codes share one toast with the code appended; for example, a response
            // code of 6 makes the text end in "6]". The fragment then pops back.
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
            case BillingClient.BillingResponse.ERROR: {
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.unknown_error_transaction_cancelled) + responseCode + "]", Toast.LENGTH_SHORT).show();
                vendingActivity.getSupportFragmentManager().popBackStack();
                return;
            }
            // Any other code pops back without a message.
            default: {
                vendingActivity.getSupportFragmentManager().popBackStack();
                return;
            }
        }
    }


}
