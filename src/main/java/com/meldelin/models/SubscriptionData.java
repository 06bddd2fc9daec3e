/*
 * Cached copy of a user's subscription: plan name, expiration text and premium flag. Instances are
 * saved to, restored from and cleared in SharedPreferences under three fixed keys, and equals
 * compares all three fields, for example to tell an old copy from a new one.
 */
package com.meldelin.models;

import android.content.SharedPreferences;
import android.util.Log;

import com.meldelin.interfaces.LocalStorage;
import com.crashlytics.android.Crashlytics;

/**
 * This Class holds a copy of the subscription data, it's used as a cache
 *
 */
public final class SubscriptionData implements LocalStorage {
    /**
     * Each key ends with a space, and save, retrieve, clear and clearData must use identical
     * strings, or stored values are no longer found.
     */
    private static final String STORAGE_SUBSCRIPTION_PLAN = "SUBSCRIPTION_PLAN ";
    private static final String STORAGE_SUBSCRIPTION_EXPIRATION = "SUBSCRIPTION_EXPIRATION ";
    private static final String STORAGE_PREMIUM = "PREMIUM ";

    private static final String TAG = SubscriptionData.class.getSimpleName();

    /**
     * "Free" is also the fallback that retrieve uses when no plan has been stored.
     */
    private String subscriptionPlan = "Free";
    /**
     * Null until set by the constructor or retrieve; equals calls equals on it, so it must be set
     * first.
     */
    private String subscriptionExpiration;
    private boolean premium;

    public SubscriptionData() {}

    public SubscriptionData(final String subscriptionPlan, final String subscriptionExpiration, final boolean premium) {
        this.subscriptionPlan = subscriptionPlan;
        this.subscriptionExpiration = subscriptionExpiration;
        this.premium = premium;
    }


    public String getSubscriptionPlan() {
        return subscriptionPlan;
    }

    public String getSubscriptionExpiration() {
        return subscriptionExpiration;
    }

    public boolean isPremiumSubscription() {
        return premium;
    }

    @Override
    public void save(SharedPreferences preferences) {
        Crashlytics.log(Log.DEBUG, TAG, "save: Saving " + TAG + " cache");
        preferences.edit()
                .putString(STORAGE_SUBSCRIPTION_PLAN, subscriptionPlan)
                .putString(STORAGE_SUBSCRIPTION_EXPIRATION, subscriptionExpiration)
                .putBoolean(STORAGE_PREMIUM, premium)
                .apply();
    }

    @Override
    public void retrieve(SharedPreferences preferences) {
        Crashlytics.log(Log.DEBUG, TAG, "clearData: Retrieving " + TAG + " cache");
        // The current plan is the default, so a fresh instance reads "Free" when nothing is
        // stored; the expiration defaults to "Never" and premium to false.
        subscriptionPlan = preferences.getString(STORAGE_SUBSCRIPTION_PLAN, subscriptionPlan);
        subscriptionExpiration = preferences.getString(STORAGE_SUBSCRIPTION_EXPIRATION, "Never");
        premium = preferences.getBoolean(STORAGE_PREMIUM, false);
    }

    @Override
    public void clear(SharedPreferences preferences) {
        Crashlytics.log(Log.DEBUG, TAG, "clear: Clearing " + TAG + " cache");
        // Keys are overwritten with empty values rather than removed, so a later retrieve yields
        // an empty plan and expiration, not "Free" and "Never".
        preferences.edit()
                .putString(STORAGE_SUBSCRIPTION_PLAN, "")
                .putString(STORAGE_SUBSCRIPTION_EXPIRATION, "")
                .putBoolean(STORAGE_PREMIUM, false)
                .apply();
    }

    /**
     * Writes the same values as clear without needing an instance.
     */
    public static void clearData(SharedPreferences preferences) {
        Crashlytics.log(Log.DEBUG, TAG, "clearData: Clearing " + TAG + " cache");
        preferences.edit()
                .putString(STORAGE_SUBSCRIPTION_PLAN, "")
                .putString(STORAGE_SUBSCRIPTION_EXPIRATION, "")
                .putBoolean(STORAGE_PREMIUM, false)
                .apply();
    }

    @Override
    public boolean equals(Object obj) {
        // The class is final, so an exact class match is the whole type check; a null argument
        // fails at getClass.
        if (!obj.getClass().equals(SubscriptionData.class)) return false;

        final SubscriptionData subData = (SubscriptionData) obj;
        // All three fields must match: ("Free","Never",false) against ("Premium","Never",true)
        // differs on both plan and flag.
        return subscriptionPlan.equals(subData.getSubscriptionPlan()) &&
                subscriptionExpiration.equals(subData.getSubscriptionExpiration()) &&
                premium == subData.isPremiumSubscription();
    }

    @Override
    public String getName() {
        return TAG;
    }
}
