package com.meldelin.models;

import android.content.SharedPreferences;
import android.util.Log;

import com.meldelin.interfaces.LocalStorage;
import com.crashlytics.android.Crashlytics;

/**
 * Define the user data extracted from the back-end
 * It provides an easy way to store or manage data for logged user
 */
public final class UserData implements LocalStorage {

    /**
     * Also returned by getName and used as the Crashlytics log tag.
     */
    private static final String TAG = "UserData";

    // Define the accessor keys for storage
    private static final String STORAGE_AUTHENTICATED = "AUTHENTICATED";
    /**
     * These strings are the keys that already-saved data is read back by. Changing one makes
     * retrieve fall back to that field's default.
     */
    private static final String STORAGE_IS_PREMIUM = "IS_PERMIUM";
    private static final String STORAGE_IS_ADMIN = "IS_ADMIN";
    private static final String STORAGE_USER_ID = "USER_ID";
    private static final String STORAGE_USER_UIN = "USER_UID";
    private static final String STORAGE_USER_EMAIL = "USER_EMAIL";
    private static final String STORAGE_API_TOKEN = "API_TOKEN";

    private boolean authenticated;
    private boolean isPremium;
    private boolean isAdmin;
    private String userId;
    private String userUIN;
    private String userEmail;
    private String apiToken;
    private boolean error;
    private String message;

    /**
     * Never null after the default or error constructor, since save, retrieve and clear all call
     * into it. The full constructor stores whatever it is given, so passing null there makes those
     * calls throw.
     */
    private VPNCredentials vpnCredentials = new VPNCredentials();


    /**
     * Default constructor
     */
    public UserData() {
    }

    /**
     * Constructor that carries an error state and its message
     * @param error - true if the response is an error
     * @param message - the response message
     */
    public UserData(boolean error, String message) {
        // Only error and message are set here. The user flags stay false, the strings stay null
        // and vpnCredentials is an empty instance, so this object describes a failed response
        // rather than a user.
        this.error = error;
        this.message = message;
    }

    /**
     * Constructor that carry all the values
     * @param authenticated - true if the user is authenticated
     * @param isPremium - true if the user is premium
     * @param isAdmin - true if the user is admin
     * @param userId - the user id
     * @param userUIN - the user UIN
     * @param userEmail - the user email
     * @param apiToken - the api token
     * @param vpnCredentials - the vpn credentials
     */
    public UserData(boolean authenticated,
                    boolean isPremium,
                    boolean isAdmin,
                    String userId,
                    String userUIN,
                    String userEmail,
                    String apiToken,
                    VPNCredentials vpnCredentials) {

        this.authenticated = authenticated;
        this.isPremium = isPremium;
        this.isAdmin = isAdmin;
        this.userId = userId;
        this.userUIN = userUIN;
        this.userEmail = userEmail;
        this.apiToken = apiToken;
        this.vpnCredentials = vpnCredentials;
        // A fully built user is never an error, and message stays null.
        this.error = false;
    }

    /**
     * Gets if user is authenticated or not
     * @return true is user authenticated otherwise false
     */
    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * Retrieves if it is a premium user or not
     * @return true if premium user otherwise false
     */
    public boolean isPremium() {
        return isPremium;
    }

    /**
     * Retrieves if it is an admin user or not
     * @return true if admin user otherwise false
     */
    public boolean isAdmin() {
        return isAdmin;
    }

    /**
     * Gets the user ID
     * @return UserId
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Gets the user UIN
     * @return User UIN
     */
    public String getUserUIN() {
        return userUIN;
    }

    /**
     * Gets the user email
     * @return user email
     */
    public String getUserEmail() {
        return userEmail;
    }

    public VPNCredentials getVpnCredentials() {
        return vpnCredentials;
    }

    /**
     * Gets the Api token
     * @return Api token
     */
    public String getApiToken() {
        return apiToken;
    }

    /**
     * To save the user model
     * @param sharedPreferences - the shared preferences instance
     */
    @Override
    public void save(SharedPreferences sharedPreferences) {
        Crashlytics.log(Log.DEBUG, TAG, "save: Saving UserData cache");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following retrieve sees these values even before the write finishes.
        sharedPreferences.edit()
                .putBoolean(STORAGE_AUTHENTICATED, authenticated)
                .putBoolean(STORAGE_IS_PREMIUM, isPremium)
                .putBoolean(STORAGE_IS_ADMIN, isAdmin)
                .putString(STORAGE_USER_ID, userId)
                .putString(STORAGE_USER_UIN, userUIN)
                .putString(STORAGE_USER_EMAIL, userEmail)
                .putString(STORAGE_API_TOKEN, apiToken)
                .apply();

        // Credentials go through their own edit, so the two batches are not written as one atomic
        // change.
        vpnCredentials.save(sharedPreferences);
    }

    /**
     * To retrieve the user model
     * @param sharedPreferences - the shared preferences instance
     */
    @Override
    public void retrieve(SharedPreferences sharedPreferences) {
        Crashlytics.log(Log.DEBUG, TAG, "retrieve: Retrieving UserData cache");
        // Missing strings come back empty, not null, so after a retrieve these fields can be
        // checked with isEmpty.
        userId = sharedPreferences.getString(STORAGE_USER_ID, "");
        userUIN = sharedPreferences.getString(STORAGE_USER_UIN, "");
        apiToken = sharedPreferences.getString(STORAGE_API_TOKEN, "");
        userEmail = sharedPreferences.getString(STORAGE_USER_EMAIL, "");
        authenticated = sharedPreferences.getBoolean(STORAGE_AUTHENTICATED, false);
        isPremium = sharedPreferences.getBoolean(STORAGE_IS_PREMIUM, false);
        isAdmin = sharedPreferences.getBoolean(STORAGE_IS_ADMIN, false);

        vpnCredentials.retrieve(sharedPreferences);
    }

    /**
     * This method clear the object and its child
     * @param sharedPreferences - the shared preferences instance
     */
    @Override
    public void clear(SharedPreferences sharedPreferences) {
        Crashlytics.log(Log.DEBUG, TAG, "clear: Clearing UserData cache");
        // Clearing writes explicit false and empty values instead of removing keys, so a later
        // retrieve reads authenticated as false rather than its missing-key default.
        sharedPreferences.edit()
                .putBoolean(STORAGE_AUTHENTICATED, false)
                .putBoolean(STORAGE_IS_PREMIUM, false)
                .putBoolean(STORAGE_IS_ADMIN, false)
                .putString(STORAGE_USER_ID, "")
                .putString(STORAGE_USER_UIN, "")
                .putString(STORAGE_USER_EMAIL, "")
                .putString(STORAGE_API_TOKEN, "")
                .apply();

        vpnCredentials.clear(sharedPreferences);
    }

    /**
     * To clear the storage of user data
     * @param sharedPreferences - the shared preferences instance
     */
    public static void clearData(SharedPreferences sharedPreferences) {
        // Static twin of clear for callers without a UserData instance. The two key lists must
        // stay in step.
        Crashlytics.log(Log.DEBUG, TAG, "clearData: Clearing UserData cache");
        sharedPreferences.edit()
                .putBoolean(STORAGE_AUTHENTICATED, false)
                .putBoolean(STORAGE_IS_PREMIUM, false)
                .putBoolean(STORAGE_IS_ADMIN, false)
                .putString(STORAGE_USER_ID, "")
                .putString(STORAGE_USER_UIN, "")
                .putString(STORAGE_USER_EMAIL, "")
                .putString(STORAGE_API_TOKEN, "")
                .apply();

        VPNCredentials.clearData(sharedPreferences);
    }

    /**
     * Gets the error
     * @return error
     */
    public boolean isError() {
        return error;
    }

    /**
     * Gets the message
     * @return message
     */
    public String getMessage() {
        return message;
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
