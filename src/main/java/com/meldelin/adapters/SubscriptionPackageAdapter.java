package com.meldelin.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.dialogs.PaymentMethodDialog;
import com.meldelin.listeners.SubscriptionSelectedListener;
import com.meldelin.models.PaymentMethods;
import com.meldelin.models.PaymentType;
import com.meldelin.models.SubscriptionPackage;
import com.meldelin.vending.IABClient;
import com.crashlytics.android.Crashlytics;

import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Meant for displaying subscription packages in a list
 */
public class SubscriptionPackageAdapter extends BaseAdapter {

    private static final String TAG = "SubscriptionPackageAdapter";

    // Package data list
    private List<SubscriptionPackage> subscriptionPackages;
    private Context context;

    private LayoutInflater inflater;
    private SubscriptionSelectedListener subscriptionSelectedListener;
    /**
     * Payment permissions are read once when the adapter is created, not on each click.
     */
    private PaymentMethods paymentMethods = ApplicationManager.getInstance().getPaymentMethods();

    public SubscriptionPackageAdapter(Context context, List<SubscriptionPackage> subscriptionPackages) {
        this.context = context;
        this.subscriptionPackages = subscriptionPackages;

        /*
        Since the app is going to just show a simple view we are going to instantiate it with the inflater.
         */
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Sets the listener for when a subscription and payment type are selected
     *
     * @param subscriptionSelectedListener listener
     */
    public void setSubscriptionSelectedListener(SubscriptionSelectedListener subscriptionSelectedListener) {
        this.subscriptionSelectedListener = subscriptionSelectedListener;
    }

    @Override
    public int getCount() {
        return subscriptionPackages.size();
    }

    @Override
    public SubscriptionPackage getItem(int position) {
        return subscriptionPackages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell packages apart.
        return 0;
    }

    /**
     * This method is fired when the listview invokes getView() on View Change.
     *
     * @param position    index of list item
     * @param convertView layout
     * @param parent      ViewGroup
     * @return modified view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // Rows are inflated once and then recycled. The holder caches child views so findViewById
        // runs only on inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.subscription_item, parent, false);
            viewHolder = new ViewHolder();

            // Fetch layout view item references
            viewHolder.duration = (TextView) convertView.findViewById(R.id.subscriptionDuration);
            viewHolder.currency = (TextView) convertView.findViewById(R.id.currency);
            viewHolder.cost = (TextView) convertView.findViewById(R.id.subscriptionCost);
            viewHolder.buyButton = (Button) convertView.findViewById(R.id.buyButton);

            // Store holder in view
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Fetch Model
        final SubscriptionPackage subscriptionPackage = getItem(position);

        // Get the currency symbol and format the cost
        final String currencySymbol = Currency.getInstance(subscriptionPackage.getPaymentCurrency().toUpperCase()).getSymbol();
        // The currency code is upper-cased before lookup, and an unknown code makes
        // Currency.getInstance throw. Example: code "usd" with cost 9.5 gives "$9.50" in a US
        // locale; a German locale uses a comma, "$9,50".
        String cost = String.format(Locale.getDefault(), "%s%.2f", currencySymbol, subscriptionPackage.getSubscriptionCost());

        // Set data on layout fields
        viewHolder.duration.setText(subscriptionPackage.getSubscriptionDuration());
        viewHolder.cost.setText(cost);
        viewHolder.currency.setText(subscriptionPackage.getPaymentCurrency());
        /*
            Keep original data for reference
         */
        viewHolder.promotional = subscriptionPackage.isOnPromotion();
        // The click listener below is attached on every call, not only on inflation, so a recycled
        // row always acts on the package now at its position.
        viewHolder.uid = subscriptionPackage.getUID();

        // Add listener
        viewHolder.buyButton.setOnClickListener(new View.OnClickListener() {

            /*
                Buy button clicked: offer the usable payment methods
             */
            @Override
            public void onClick(View v) {
                /*
                    Determine which payment methods exist
                 */
                // Show the dialog only if Google Pay or PayPal can be used
                if (((IABClient.getInstance().isAvailableAndReady() && paymentMethods.isGoogleAllowed()) || (!subscriptionPackage.getPaypalLink().isEmpty() && paymentMethods.isPaypalAllowed()))) {
                    // Show selection dialog
                    final PaymentMethodDialog dialog = new PaymentMethodDialog(context) ;

                    /*
                        Log a missing paypal link
                     */
                    if(subscriptionPackage.getPaypalLink().isEmpty()){
                        // The dialog can open with PayPal disabled when only Google Pay passes the
                        // check. The missing link is logged together with the package details.
                        Crashlytics.log(Log.ERROR, TAG, "Paypal link is empty for subscription plan: \n" + subscriptionPackage.toString());
                    }

                    // Set if paypal be available
                    dialog.enablePaypal(!(subscriptionPackage.getPaypalLink().isEmpty()) && paymentMethods.isPaypalAllowed());
                    // Set if google pay will be available
                    dialog.enableGooglePay(IABClient.getInstance().canPurchase() && skuDetailsExist(subscriptionPackage) && paymentMethods.isGoogleAllowed());

                    // When dialog is closed pass the chosen payment type back to the listener
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // The chosen type is read before dismiss() and passed on whatever
                            // getPaymentType returns. The listener is not null-checked, so
                            // setSubscriptionSelectedListener must be called before any buy click.
                            PaymentType type = dialog.getPaymentType();
                            dialog.dismiss();
                            // Pass Payment Type choice with Subscription package to listener
                            subscriptionSelectedListener.onSubscriptionSelected(subscriptionPackage, type);
                        }
                    });

                    // The dialog opens when either method passes the outer check, but Google Pay
                    // is enabled inside only if canPurchase holds and SKU details exist. The
                    // dialog can therefore show with both options disabled.
                    dialog.show();
                } else {
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), ApplicationManager.getInstance().getString(R.string.no_payment_methods_available), Toast.LENGTH_SHORT).show();
                }
            }

        });

        return convertView;
    }

    private boolean skuDetailsExist(SubscriptionPackage pkg) {
        // Google Pay needs store SKU details for the package UID. Null means none are available
        // for it.
        return IABClient.getInstance().getSkuDetails(pkg.getUID()) != null;
    }

    /**
     * Replaces the contents of the package list
     *
     * @param subscriptionPackages new list
     */
    public void updateList(List<SubscriptionPackage> subscriptionPackages) {
        // Clears and refills the list given to the constructor, so the caller's list changes too.
        // The adapter does not call notifyDataSetChanged itself.
        this.subscriptionPackages.clear();
        this.subscriptionPackages.addAll(subscriptionPackages);
    }

    static class ViewHolder {
        TextView duration, currency, cost;
        Button buyButton;
        // Fields for reference
        String uid;
        boolean promotional;
    }

}
