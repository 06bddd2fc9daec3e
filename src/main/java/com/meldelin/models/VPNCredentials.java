package com.meldelin.models;

import android.content.SharedPreferences;
import android.util.Log;

import com.meldelin.interfaces.LocalStorage;
import com.crashlytics.android.Crashlytics;

/**
 * Define the VPNCredentials extracted from the back-end
 */
public final class VPNCredentials implements LocalStorage {

    private static final String TAG = "VPNCredentials";

    // Define accessor keys for storage
    private static final String STORAGE_VPN_USERNAME = "vpn_username";
    /**
     * These keys share the preferences instance that UserData passes in, so they must not collide
     * with the UserData keys.
     */
    private static final String STORAGE_VPN_PASSWORD = "vpn_password";

    /**
     * Null after the default constructor. retrieve replaces them with empty strings when nothing
     * is stored.
     */
    private String username;
    private String password;

    public VPNCredentials() {
    }

    public VPNCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * To save the credentials
     * @param sharedPreferences - the shared preferences instance
     */
    @Override
    public void save(SharedPreferences sharedPreferences) {
        Crashlytics.log(Log.DEBUG, TAG, "save: Save VPNCredentials cache");
        // Uses its own apply, so these two keys are committed independently of the UserData
        // fields.
        sharedPreferences.edit()
                .putString(STORAGE_VPN_USERNAME, username)
                .putString(STORAGE_VPN_PASSWORD, password)
                .apply();
    }

    /**
     * To retrieve the credentials
     * @param sharedPreferences - the shared preferences instance
     */
    @Override
    public void retrieve(SharedPreferences sharedPreferences) {
        Crashlytics.log(Log.DEBUG, TAG, "retrieving: Retrieving VPNCredentials cache");
        username = sharedPreferences.getString(STORAGE_VPN_USERNAME, "");
        password = sharedPreferences.getString(STORAGE_VPN_PASSWORD, "");
    }

    /**
     * To clear the stored values of the credentials
     * @param sharedPreferences - the shared preferences instance
     */
    @Override
    public void clear(SharedPreferences sharedPreferences) {
        Crashlytics.log(Log.DEBUG, TAG, "clear: Clearing VPNCredentials cache");
        // Blanks rather than removes the keys, matching clearData, so retrieve reads both cleared
        // states the same way.
        sharedPreferences.edit()
                .putString(STORAGE_VPN_USERNAME, "")
                .putString(STORAGE_VPN_PASSWORD, "")
                .apply();
    }

    /**
     * To clear the storage values of the vpn credentials
     * @param sharedPreferences - the shared preferences instance
     */
    public static void clearData(SharedPreferences sharedPreferences) {
        // Static so UserData.clearData can reset the credentials without an instance.
        Crashlytics.log(Log.DEBUG, TAG, "clearData: Clearing VPNCredentials cache");
        sharedPreferences.edit()
                .putString(STORAGE_VPN_USERNAME, "")
                .putString(STORAGE_VPN_PASSWORD, "")
                .apply();
    }

    /**
     * Gets the name of the class
     * @return the class name
     */
    @Override
    public String getName() {
        return TAG;
    }
}
