package com.meldelin.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.SkuDetails;
import com.meldelin.R;
import com.meldelin.activities.VendingActivity;
import com.meldelin.adapters.SubscriptionPackageAdapter;
import com.meldelin.application.ApplicationManager;
import com.meldelin.helper.APIAsyncTask;
import com.meldelin.interfaces.IPaymentBehaviour;
import com.meldelin.interfaces.OnAsyncTaskCallback;
import com.meldelin.listeners.OnSkuDetailsResponseListener;
import com.meldelin.listeners.SubscriptionSelectedListener;
import com.meldelin.models.PaymentType;
import com.meldelin.models.SubscriptionPackage;
import com.meldelin.vending.IABClient;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Select a subscription during the payment process
 * Sets the selected subscription
 * Called back when data is available to be retrieved
 */
public class SubscriptionSelectFragment extends PaymentFragment {
    private static final String TAG = "SubscriptionSelectFragment";
    private static final int STEP = 1;
    private SubscriptionPackageAdapter subscriptionAdapter;
    private ListView listview;
    private IPaymentBehaviour paymentBehaviour;
    private TextView lblNoSubscriptions;
    //what was the selected subscription selected
    private SubscriptionPackage subscriptionPackage;
    //what was the payment type
    private PaymentType paymentType;
    private VendingActivity vendingActivity;
    private RelativeLayout loadingLayout, contentLayout;
    private APIAsyncTask<Void, Void, List<SubscriptionPackage>> taskSubscriptionPackages;
    /**
     * Stores the chosen package and payment type before advancing. The next step reads them
     * through getSubscriptionPackage and getPaymentType.
     */
    private SubscriptionSelectedListener subscriptionSelectedListener = new SubscriptionSelectedListener() {
        @Override
        public void onSubscriptionSelected(SubscriptionPackage selectedPackage, PaymentType paymentType) {
            subscriptionPackage = selectedPackage;
            SubscriptionSelectFragment.this.paymentType = paymentType;
            paymentBehaviour.nextStep();
        }
    };

    /**
     * Set vending activity reference to current activity
     *
     * @param vendingActivity reference
     * @return this fragment
     */
    public SubscriptionSelectFragment setVendingActivity(VendingActivity vendingActivity) {
        this.vendingActivity = vendingActivity;
        return this;
    }

    /**
     * Register the sku details listener.
     *
     * @param savedInstanceState Saved instance state
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and removed in onDestroy, so the listener spans the fragment's
        // whole lifetime rather than its view's.
        IABClient.getInstance().registerSkuDetailsResponseListener(onSkuDetailsResponseListener);
    }

    /**
     * On create view, inflate the layout, set up the list and prepare the task loading the subscription packages
     *
     * @param inflater           layout inflater
     * @param container          container view to inflate into
     * @param savedInstanceState instance state
     * @return inflated layout view
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription_selector, container, false);

        loadingLayout = (RelativeLayout) view.findViewById(R.id.layout_loading);
        lblNoSubscriptions = (TextView) view.findViewById(R.id.no_subscriptions);
        listview = (ListView) view.findViewById(R.id.subscriptions_list);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.layout_loading);
        contentLayout = (RelativeLayout) view.findViewById(R.id.layout_content);

        subscriptionAdapter = new SubscriptionPackageAdapter(vendingActivity, new ArrayList<SubscriptionPackage>());
        subscriptionAdapter.setSubscriptionSelectedListener(subscriptionSelectedListener);
        listview.setAdapter(subscriptionAdapter);

        // The task is only built here. It runs in onStart, so packages are reloaded each time the
        // fragment comes back to the foreground.
        taskSubscriptionPackages = new APIAsyncTask<>(new OnAsyncTaskCallback<Void, Void, List<SubscriptionPackage>>() {
            @Override
            public List<SubscriptionPackage> doWork(Void... voids) {
                Crashlytics.log(Log.DEBUG, TAG, "doWork: retrieving subscription packages");
                List<SubscriptionPackage> packages = ApplicationManager.getInstance().getSubscriptionPackages();

                // A null result becomes an empty list, so onPostExecute always receives a list and
                // shows the no-subscriptions label instead.
                if (packages == null) {
                    Crashlytics.log(Log.ERROR, TAG, "Subscription plans returned is null");
                    packages = new ArrayList<>();
                } else Crashlytics.log(Log.ERROR, TAG, "Found " + packages.size() + " subscription plans");

                // Package UIDs are passed to the billing client as SKU ids. When the client is not
                // ready, no SKU details are requested, but the packages are still returned and
                // listed.
                List<String> subscription_uids = new ArrayList<>();
                for (SubscriptionPackage p : packages) {
                    subscription_uids.add(p.getUID());
                }

                if (IABClient.getInstance().isAvailableAndReady())
                    IABClient.getInstance().updateSkuItems(subscription_uids);

                return packages;
            }

            @Override
            public void onPreExecute() {
                Crashlytics.log(Log.DEBUG, TAG, "onPreExecute: Starting get subscription packages");
            }

            @Override
            public void onPostExecute(List<SubscriptionPackage> packages) {
                Crashlytics.log(Log.DEBUG, TAG, "onPostExecute: Finished get subscription packages");
                subscriptionAdapter.updateList(packages);
                subscriptionAdapter.notifyDataSetChanged();

                // The loading view is hidden whatever the result. Only the list versus the empty
                // label depends on the package count.
                loadingLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

                if (packages.isEmpty()) {
                    lblNoSubscriptions.setVisibility(View.VISIBLE);
                    listview.setVisibility(View.GONE);
                } else {
                    lblNoSubscriptions.setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProcessUpdate(Void voids) {
                Crashlytics.log(Log.DEBUG, TAG, "onPostExecute: Finished get subscription packages");
            }

            @Override
            public void onCancelled() {
                Crashlytics.log(Log.DEBUG, TAG, "onPostExecute: Finished get subscription packages");
            }

            @Override
            public String getTaskName() {
                return "Task Retrieve Subscription Packages";
            }
        });

        return view;
    }

    /**
     * When fragment is in the foreground, start loading the subscription packages
     */
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, not just the first.
        taskSubscriptionPackages.runTask();
    }

    /**
     * On resume, page is moved to foreground again. Check if user made a valid purchase already or not
     */
    @Override
    public void onResume() {
        super.onResume();
        // If payment data already exists, the flow skips straight to the next step. Precondition:
        // setPaymentBehaviour must have been called before the fragment resumes.
        if (ApplicationManager.getInstance().getPaymentData() != null)
            paymentBehaviour.nextStep();
    }

    /**
     * Unregister listener to not create duplicates for current payment
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate. Otherwise each new instance would add another
        // listener to the shared IABClient.
        IABClient.getInstance().unregisterSkuDetailsResponseListener(onSkuDetailsResponseListener);
    }

    /**
     * Get the fragment's tag
     *
     * @return fragment's tag
     */
    @Override
    public String getTAG() {
        return TAG;
    }

    @Override
    public int getStep() {
        return STEP;
    }

    /**
     * Get the selected package
     *
     * @return the selected subscription package
     */
    public SubscriptionPackage getSubscriptionPackage() {
        return subscriptionPackage;
    }

    /**
     * Get the payment type chosen with the selected package
     *
     * @return payment type
     */
    public PaymentType getPaymentType() {
        return paymentType;
    }

    /**
     * Set the parent fragment implementing the behaviour between fragments
     *
     * @param paymentBehaviour parent fragment
     * @return this
     */
    public SubscriptionSelectFragment setPaymentBehaviour(IPaymentBehaviour paymentBehaviour) {
        this.paymentBehaviour = paymentBehaviour;
        return this;
    }

    /**
     * Only logs. The SKU details themselves stay with the billing client.
     */
    private OnSkuDetailsResponseListener onSkuDetailsResponseListener = new OnSkuDetailsResponseListener() {
        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails) {
            Crashlytics.log(Log.DEBUG, TAG, "Sku Details Updated");
        }
    };
}
