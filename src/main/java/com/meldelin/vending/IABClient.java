package com.meldelin.vending;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.meldelin.application.ApplicationManager;
import com.meldelin.listeners.OnBillingClientDisconnectedListener;
import com.meldelin.listeners.OnBillingSetupCompleteListener;
import com.meldelin.listeners.OnPurchaseUpdateListener;
import com.meldelin.listeners.OnSkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton wrapper around one BillingClient for subscription purchases. It keeps the latest
 * purchase list and SKU details list, and forwards billing events to the registered listeners.
 */
public class IABClient implements OnPurchaseUpdateListener, BillingClientStateListener
{
    private final static String TAG = "IABClient";
    private static IABClient instance = null;
    private boolean isAvailable = false;

    /**
     * Both builders are reused for every call and fixed to subscriptions, so only subscription
     * SKUs are queried and bought. billingFlowParamsBuilder keeps the SKU from the last
     * setItemToPurchase until the next one.
     */
    private SkuDetailsParams.Builder skuDetailsParamsBuilder = SkuDetailsParams.newBuilder().setType(BillingClient.SkuType.SUBS);
    private BillingFlowParams.Builder billingFlowParamsBuilder = BillingFlowParams.newBuilder().setType(BillingClient.SkuType.SUBS);

    private List<Purchase> clientPurchaseList = new ArrayList<>();
    private List<SkuDetails> skuDetailsList = new ArrayList<>();

    private final BillingClient billingClient;

    private List<OnPurchaseUpdateListener> purchaseUpdateListeners = new CopyOnWriteArrayList<>();
    private List<OnBillingSetupCompleteListener> billingSetupCompleteListeners = new CopyOnWriteArrayList<>();
    private List<OnBillingClientDisconnectedListener> billingClientDisconnectedListeners = new CopyOnWriteArrayList<>();
    private List<OnSkuDetailsResponseListener> skuDetailsResponseListeners = new CopyOnWriteArrayList<>();

    /**
     * Passes the billing library's SKU callback to every registered OnSkuDetailsResponseListener,
     * including onSkuDetailsResponseListener, which stores the result.
     */
    private SkuDetailsResponseListener skuDetailsResponseListener =
            new SkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse(int responseCode,
                        List<SkuDetails> skuDetailsList)
                {
                    Crashlytics.log(Log.INFO, TAG, "SKU Details List Response notification");
                    for(OnSkuDetailsResponseListener skuDetailsListener : skuDetailsResponseListeners)
                    {
                        skuDetailsListener.onSkuDetailsResponse(responseCode, skuDetailsList);
                    }
                }
            };

    /**
     * The billing client is built with this listener, not with the IABClient itself. It fans out
     * to purchaseUpdateListeners, including purchaseUpdateListener, which stores the purchases.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener =
            new PurchasesUpdatedListener()
            {
                @Override
                public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases)
                {
                    Crashlytics.log(Log.INFO, TAG, "Purchase List Update notification");
                    for (OnPurchaseUpdateListener listener : purchaseUpdateListeners)
                    {
                        listener.onPurchasesChange(responseCode, purchases);
                    }
                }
            };

    private OnBillingClientDisconnectedListener onBillingClientDisconnectedListener =
            new OnBillingClientDisconnectedListener()
            {
                @Override
                public void onDisconnected()
                {
                    Crashlytics.log(Log.INFO, TAG, "Billing disconnected");
                }
            };

    private OnBillingSetupCompleteListener onBillingSetupCompleteListener =
            new OnBillingSetupCompleteListener()
            {
                @Override
                public void onSetupComplete(boolean isSuccess, int responseCode)
                {
                    if (isSuccess)
                    {
                        Crashlytics.log(Log.INFO, TAG, "Billing Setup Success");
                    }
                    else
                    {
                        Crashlytics.log(Log.INFO, TAG, "Billing Setup Complete with Error [Code : " + responseCode + "]");
                    }
                }
            };

    private OnPurchaseUpdateListener purchaseUpdateListener =
            new OnPurchaseUpdateListener()
            {
                @Override
                public void onPurchasesChange(int responseCode, @org.jetbrains.annotations.Nullable List<Purchase> purchaseList)
                {
                    if(responseCode == BillingClient.BillingResponse.OK)
                    {
                        Crashlytics.log(Log.INFO, TAG, "Purchase List Updated Successfully");
                    }
                    else
                    {
                        Crashlytics.log(Log.WARN, TAG, "Purchase List Updated with Error [Code : " + responseCode + "]");
                    }
                    // The stored list is cleared on every update, even one with an error code. A
                    // null list leaves it empty rather than keeping older purchases.
                    clientPurchaseList.clear();
                    if(purchaseList == null)
                    {
                        Crashlytics.log(Log.WARN, TAG, "Purchase List is null");
                    }
                    else
                    {
                        Crashlytics.log(Log.WARN, TAG, "Purchase List Updated with " + purchaseList.size() + " purchases stored");
                        clientPurchaseList.addAll(purchaseList);
                    }

                }
            };

    private OnSkuDetailsResponseListener onSkuDetailsResponseListener =
            new OnSkuDetailsResponseListener()
            {
                @Override
                public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetails)
                {
                    if(responseCode == BillingClient.BillingResponse.OK)
                    {
                        Crashlytics.log(Log.INFO, TAG, "Sku Details Updated Successfully");
                    }
                    else
                    {
                        Crashlytics.log(Log.WARN, TAG, "Sku Details Response with Error [Code : " + responseCode + "]");
                    }
                    // A null response and an empty response both leave skuDetailsList empty. A
                    // non-empty list replaces the old one whatever the response code.
                    if(skuDetails == null)
                    {
                        Crashlytics.log(Log.WARN, TAG, "Sku Details Response is null ");
                        skuDetailsList.clear();
                    }
                    else if(skuDetails.isEmpty())
                    {
                        Crashlytics.log(Log.WARN, TAG, "Sku Details Response is empty");
                        skuDetailsList.clear();
                    }
                    else
                    {
                        skuDetailsList.clear();
                        skuDetailsList.addAll(skuDetails);
                    }
                }
            };

    /**
     * Adds the default callbacks a billing processor should have
     */
    private IABClient()
    {
        // Field initializers run before this body, so purchasesUpdatedListener and the listener
        // lists already exist. The four registrations install the defaults that log events and
        // keep clientPurchaseList and skuDetailsList filled.
        billingClient = BillingClient.newBuilder(ApplicationManager.getInstance())
                .setListener(purchasesUpdatedListener).build();
        registerBillingSetupCompleteListener(onBillingSetupCompleteListener);
        registerBillingDisconnectedListener(onBillingClientDisconnectedListener);
        registerPurchasesUpdateListener(purchaseUpdateListener);
        registerSkuDetailsResponseListener(onSkuDetailsResponseListener);
    }

    /**
     *
     * @return true if the billing service supports subscriptions
     */
    public boolean canPurchase()
    {
        Crashlytics.log(Log.INFO, TAG, "Check feature: Subscriptions");
        // This is asked of the billing client on every call and is not cached.
        int responseCode = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (responseCode == BillingClient.BillingResponse.OK)
        {
            Crashlytics.log(Log.INFO, TAG, "Feature supported");
            return true;
        }
        Crashlytics.log(Log.WARN,TAG, "Feature not supported [Code : " + responseCode + "]");
        return false;
    }

    /**
     * Update the list of SKU ID's we know about
     * Results are found by listening to the sku response update
     * @param skuList Strings of sku ids we wish to and will reference
     */
    public void updateSkuItems(List<String> skuList)
    {
        Crashlytics.log(Log.INFO, TAG, "Updating SKU Items");
        if(isAvailableAndReady())
        {
            if (canPurchase())
            {
                Crashlytics.log(Log.INFO, TAG, "Querying Billing Client for Sku Details");
                // setSkusList replaces the list held by the shared builder, so each query asks
                // only for this call's SKUs.
                SkuDetailsParams skuDetailsParams = skuDetailsParamsBuilder.setSkusList(skuList).build();
                // Results arrive later through skuDetailsResponseListener. When the client is not
                // ready or lacks subscription support, no query runs and no SKU listener is
                // called.
                billingClient.querySkuDetailsAsync(skuDetailsParams, skuDetailsResponseListener);
            }
            else
            {
                Crashlytics.log(Log.WARN, TAG, "Cannot update SKU Items, Billing client does not support purchases at this time");
            }
        }
        else
        {
            Crashlytics.log(Log.WARN, TAG, "Cannot update SKU Items, Billing client not ready");
        }
    }

    /**
     *
     * @param sku ID of the SKU we wish to get
     * @return SkuDetails if it exists, return null if not
     */
    @Nullable
    public SkuDetails getSkuDetails(String sku)
    {
        Crashlytics.log(Log.INFO, TAG, "Getting SKU Details with ID [" + sku + "]");
        // Returns null both before any SKU details have arrived and when no entry matches. The
        // first entry with an equal SKU id wins.
        if(skuDetailsList.isEmpty())
        {
            Crashlytics.log(Log.INFO, TAG, "Sku Details not loaded yet or none exist");
            return null;
        }
        else
        {
            for(SkuDetails skuDetails : skuDetailsList)
            {
                if(skuDetails.getSku().equals(sku))
                {
                    Crashlytics.log(Log.INFO, TAG, "Sku Details found [" + skuDetails.getTitle() + "] ");
                    return skuDetails;
                }
            }
            Crashlytics.log(Log.WARN, TAG, "No Sku Details found for [" + sku + "] ");
            return null;
        }
    }

    /**
     * Sets the billing flow parameters skuID so we may make a purchase; setItemToPurchase must be used
     * before actually making a purchase happens
     * Simple passes the SKUDetails from your list against those provided by Google
     * @param skuDetails Which item we want to make a purchase on
     * @return This object is mutated, no need to reassign
     */
    public IABClient setItemToPurchase(SkuDetails skuDetails)
    {
        // skuDetails must not be null, because getTitle() is called before anything is set. The
        // method returns this so it can be chained, e.g.
        // setItemToPurchase(details).startPurchase(activity).
        Crashlytics.log(Log.INFO, TAG, "Setting purchasable item [" + skuDetails.getTitle() + "]");
        billingFlowParamsBuilder.setSku(skuDetails.getSku());
        return this;
    }

    /**
     * Singleton instance creator
     * @return Returns our specially created instance
     */
    public static IABClient getInstance()
    {
        // The instance is created lazily on first use. After destroyInstance(), the next call
        // builds a new client with only the default listeners registered.
        if (instance == null)
        {
            Crashlytics.log(Log.INFO, TAG, "Creating IABClient instance");
            instance = new IABClient();
        }
        return instance;
    }

    /**
     * Starts the connection to Google Play buy chain
     */
    public void connect()
    {
        // The setup result arrives in onBillingSetupFinished. Until it reports OK, isAvailable
        // stays false and isAvailableAndReady() returns false.
        Crashlytics.log(Log.INFO, TAG, "Starting IAB Billing Client connection");
        billingClient.startConnection(this);
    }

    /**
     * Called only when the application is being totally shut down.
     * If placed within an onPause() or similar call, it will break code further down the chain!
     */
    private void endConnectionAndCloseCallbacks()
    {
        // The listener lists are CopyOnWriteArrayList, so each loop walks a snapshot and removing
        // entries inside it does not throw ConcurrentModificationException. The default listeners
        // are removed too, so clientPurchaseList and skuDetailsList stop updating after this.
        for(OnBillingSetupCompleteListener listener : billingSetupCompleteListeners)
        {
            unregisterBillingSetupCompleteListener(listener);
        }
        for(OnBillingClientDisconnectedListener listener : billingClientDisconnectedListeners)
        {
            unregisterBillingDisconnectedListener(listener);
        }
        for(OnPurchaseUpdateListener listener : purchaseUpdateListeners)
        {
            unregisterPurchasesUpdateListener(listener);
        }
        for(OnSkuDetailsResponseListener listener : skuDetailsResponseListeners)
        {
            unregisterSkuDetailsResponseListener(listener);
        }
        billingClient.endConnection();
    }

    /**
     * Adds a listener to be notified about the status of the procurement of purchases
     * @param purchasesUpdateListener the listener
     */
    public void registerPurchasesUpdateListener(OnPurchaseUpdateListener purchasesUpdateListener)
    {
        // Duplicates are detected with equals(), so registering the same listener twice adds it
        // only once. The other register methods follow the same rule.
        if(purchaseUpdateListeners.contains(purchasesUpdateListener))
        {
            Crashlytics.log(Log.INFO, TAG, "Purchase update listener already added");
        }
        else
        {
            Crashlytics.log(Log.INFO, TAG, "Adding purchase update listener");
            purchaseUpdateListeners.add(purchasesUpdateListener);
        }
    }

    /**
     * Removes the listener from receiving notifications about the procurement of purchases
     * @param purchasesUpdateListener the listener
     */
    public void unregisterPurchasesUpdateListener(OnPurchaseUpdateListener purchasesUpdateListener)
    {
        if(purchaseUpdateListeners.contains(purchasesUpdateListener))
        {
            purchaseUpdateListeners.remove(purchasesUpdateListener);
            Crashlytics.log(Log.INFO, TAG, "Purchase update listener removed");
        }
        else
        {
            Crashlytics.log(Log.INFO, TAG, "Purchase update listener does not exist");
        }
    }

    /**
     * The callback for the IABClient -> Billing Client -> Google Play connection setup completion.
     * This works even when Google infrastructure is completely unavailable and you wish to handle
     * the situation differently when this occurs.
     * @param billingSetupCompleteListener the listener to callback to
     */
    public void registerBillingSetupCompleteListener(OnBillingSetupCompleteListener billingSetupCompleteListener)
    {
        if(billingSetupCompleteListeners.contains(billingSetupCompleteListener))
        {
            Crashlytics.log(Log.INFO, TAG, "BillingSetupCompleteListener already added");
        }
        else
        {
            Crashlytics.log(Log.INFO, TAG, "Adding BillingSetupCompleteListener");
            billingSetupCompleteListeners.add(billingSetupCompleteListener);
        }
    }

    /**
     * Removes the listener that was called back to upon IABClient -> Billing Client -> Google Play
     * connection setup completion
     * @param billingSetupCompleteListener the listener
     */
    public void unregisterBillingSetupCompleteListener(OnBillingSetupCompleteListener billingSetupCompleteListener)
    {
        if(billingSetupCompleteListeners.contains(billingSetupCompleteListener))
        {
            billingSetupCompleteListeners.remove(billingSetupCompleteListener);
            Crashlytics.log(Log.INFO, TAG, "BillingSetupCompleteListener removed");
        }
        else
        {
            Crashlytics.log(Log.INFO, TAG, "BillingSetupCompleteListener does not exist");
        }
    }

    /**
     * Register a listener that is called for when the IABClient -> Billing Client -> Google Play
     * disconnects
     * @param billingClientDisconnectedListener the listener to callback to
     */
    public void registerBillingDisconnectedListener(OnBillingClientDisconnectedListener billingClientDisconnectedListener)
    {
        if(billingClientDisconnectedListeners.contains(billingClientDisconnectedListener))
        {
            Crashlytics.log(Log.INFO, TAG, "OnBillingClientDisconnectedListener already added");
        }
        else
        {
            Crashlytics.log(Log.INFO, TAG, "Adding OnBillingClientDisconnectedListener");
            billingClientDisconnectedListeners.add(billingClientDisconnectedListener);
        }
    }

    /**
     * Removes the listener that was called back to upon IABClient -> Billing Client -> Google Play
     * disconnect
     * @param billingClientDisconnectedListener the listener
     */
    public void unregisterBillingDisconnectedListener(OnBillingClientDisconnectedListener billingClientDisconnectedListener)
    {
        if(billingClientDisconnectedListeners.contains(billingClientDisconnectedListener))
        {
            billingClientDisconnectedListeners.remove(billingClientDisconnectedListener);
            Crashlytics.log(Log.INFO, TAG, "OnBillingClientDisconnectedListener removed");
        }
        else
        {
            Crashlytics.log(Log.INFO, TAG, "OnBillingClientDisconnectedListener does not exist");
        }
    }

    /**
     * Register a listener to get the status of requested SKUItem id's
     * @param skuDetailsResponseListener the listener
     */
    public void registerSkuDetailsResponseListener(OnSkuDetailsResponseListener skuDetailsResponseListener)
    {
        if(skuDetailsResponseListeners.contains(skuDetailsResponseListener))
        {
            Crashlytics.log(Log.INFO, TAG, "OnSkuDetailsResponseListener already added");
        }
        else
        {
            Crashlytics.log(Log.INFO, TAG, "Adding OnSkuDetailsResponseListener");
            skuDetailsResponseListeners.add(skuDetailsResponseListener);
        }
    }

    /**
     * Starts the purchase flow of a SKU item
     * @param activity The activity context in which the dialog will hang by
     * @return the responseCode of the process
     */
    public int startPurchase(Activity activity)
    {
        // Buys whatever SKU setItemToPurchase last put into the shared builder.
        return billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build());
    }

    /**
     * Removes a listener from the SKU Details callback upon updating a list of SKU Items
     * @param skuDetailsResponseListener the listener
     */
    public void unregisterSkuDetailsResponseListener(OnSkuDetailsResponseListener skuDetailsResponseListener)
    {
        if(skuDetailsResponseListeners.contains(skuDetailsResponseListener))
        {
            skuDetailsResponseListeners.remove(skuDetailsResponseListener);
            Crashlytics.log(Log.INFO, TAG, "OnSkuDetailsResponseListener removed");
        }
        else
        {
            Crashlytics.log(Log.INFO, TAG, "OnSkuDetailsResponseListener does not exist");
        }
    }

    /**
     *
     * @return returns true if the billing client is ready to be used
     */
    public boolean isAvailableAndReady()
    {
        // Both conditions must hold: setup reported OK, and the library still reports a live
        // connection.
        return isAvailable && billingClient.isReady();
    }

    /**
     * @param itemId the Item SKU ID we wish to find among our SKU Item list
     * @return true if the item exists among SKU Item list
     */
    public boolean isGooglePaySubscriptionAvailable(String itemId)
    {
        Crashlytics.log(Log.INFO, TAG, "Searching for SKU item '" + itemId + "'");
        // Same linear search as getSkuDetails. It returns false until a SKU details response has
        // filled skuDetailsList.
        for (SkuDetails skuDetails : skuDetailsList)
        {
            if (skuDetails.getSku().equals(itemId))
            {
                Crashlytics.log(Log.INFO, TAG, "SKU item found: [" + skuDetails.getTitle() + "]\n"+ skuDetails.toString());
                return true;
            }
        }
        return false;
    }

    /*
     * OnPurchaseUpdateListener impl
     */
    @Override
    public void onPurchasesChange(int responseCode, @Nullable List<Purchase> purchases)
    {
        // This fans out to purchaseUpdateListeners. Registering this IABClient in that list would
        // make the method call itself without end.
        Crashlytics.log(Log.INFO, TAG, "Updating purchase List");
        for (OnPurchaseUpdateListener listener : purchaseUpdateListeners)
        {
            listener.onPurchasesChange(responseCode, purchases);
        }
    }

    /*
     * BillingClientStateListener impl
     */
    @Override
    public void onBillingSetupFinished(int responseCode)
    {
        if (responseCode == BillingClient.BillingResponse.OK)
        {
            isAvailable = true;
        }
        else
        {
            Crashlytics.log(Log.WARN, TAG, "Billing is unavailable [Code " + responseCode + "]");
            isAvailable = false;
        }

        // isAvailable is set before the listeners run, so a listener that calls
        // isAvailableAndReady() or updateSkuItems() from onSetupComplete sees the new state.
        for (OnBillingSetupCompleteListener billingSetupCompleteListener : billingSetupCompleteListeners)
        {
            billingSetupCompleteListener.onSetupComplete(isAvailable, responseCode);
        }
    }

    @Override
    public void onBillingServiceDisconnected()
    {
        Crashlytics.log(Log.WARN, TAG, "Billing has disconnected and is now unavailable");
        // isAvailable keeps its value here. The billingClient.isReady() check in
        // isAvailableAndReady() is what turns false after a disconnect.
        for (OnBillingClientDisconnectedListener billingClientDisconnectedListener : billingClientDisconnectedListeners)
        {
            billingClientDisconnectedListener.onDisconnected();
        }
    }

    public List<Purchase> getClientPurchaseList()
    {
        // Returns the live list, not a copy. It is cleared and refilled on each purchase update.
        return clientPurchaseList;
    }

    public List<SkuDetails> getSkuDetailsList()
    {
        // Returns the live list, not a copy. It is cleared and refilled on each SKU details
        // response.
        return skuDetailsList;
    }

    public static void destroyInstance()
    {
        if(instance != null)
        {
            // Callbacks are removed and the connection is ended before the reference is dropped,
            // so the old billing client no longer notifies anyone.
            instance.endConnectionAndCloseCallbacks();
            instance = null;
        }
    }

}
