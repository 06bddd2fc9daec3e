package com.meldelin.models;

import android.content.SharedPreferences;
import android.util.Log;

import com.meldelin.interfaces.LocalStorage;
import com.crashlytics.android.Crashlytics;

/**
 * Handle user data usage including storage and retrieval
 */
public class UserDataUsage implements LocalStorage{

    private static final String TAG = "UserDataUsage";

    // Define the storage keys
    private static final String STORAGE_DATA_USED = "DATA_USED";
    private static final String STORAGE_DATA_BALANCE = "DATA_BALANCE";
    private static final String STORAGE_DATA_PLAN = "DATA_PLAN";

    /**
     * Plain ints, so usage and balance cannot exceed Integer.MAX_VALUE.
     */
    private int dataUsed;
    private int dataBalance;
    /**
     * Null after the default constructor until retrieve runs. save calls planValue on it and
     * throws while it is null.
     */
    private DataPlan dataPlan;

    public UserDataUsage() {
    }

    /**
     * Constructor that carries our values
     *
     * @param dataUsed - the used data
     * @param dataBalance - the data balance
     * @param dataPlan - the data plan
     */
    public UserDataUsage(int dataUsed, int dataBalance, DataPlan dataPlan) {
        this.dataUsed = dataUsed;
        this.dataBalance = dataBalance;
        this.dataPlan = dataPlan;
    }

    /**
     * Retrieve user data usage
     *
     * @return the used data
     */
    public int getDataUsed() {
        return dataUsed;
    }

    /**
     * Retrieve user data balance
     *
     * @return the data balance
     */
    public int getDataBalance() {
        return dataBalance;
    }

    /**
     * Retrieve user data plan
     *
     * @return the data plan
     */
    public DataPlan getDataPlan() {
        return dataPlan;
    }

    /**
     * To save the user data
     *
     * @param sharedPreferences - the shared preferences instance
     */
    @Override
    public void save(SharedPreferences sharedPreferences) {
        Crashlytics.log(Log.DEBUG, TAG, "save: Save UserDataUsage cache");
        // The plan is stored as its int planValue and turned back into a plan by DataPlan.parse in
        // retrieve.
        sharedPreferences.edit()
                .putInt(STORAGE_DATA_USED, dataUsed)
                .putInt(STORAGE_DATA_BALANCE, dataBalance)
                .putInt(STORAGE_DATA_PLAN, dataPlan.planValue())
                .apply();
    }

    /**
     * To retrieve the user data
     *
     * @param sharedPreferences - the shared preferences instance
     */
    @Override
    public void retrieve(SharedPreferences sharedPreferences) {
        Crashlytics.log(Log.DEBUG, TAG, "retrieving: Retrieving UserDataUsage cache");
        dataBalance = sharedPreferences.getInt(STORAGE_DATA_BALANCE, 0);
        dataUsed = sharedPreferences.getInt(STORAGE_DATA_USED, 0);
        // With no saved plan the Free plan's value is read, so empty storage retrieves as Free
        // with zero usage and zero balance.
        dataPlan = DataPlan.parse(sharedPreferences.getInt(STORAGE_DATA_PLAN, DataPlan.Free.planValue()));
    }

    /**
     * To clear user data
     *
     * @param sharedPreferences - the shared preferences instance
     */
    @Override
    public void clear(SharedPreferences sharedPreferences) {
        Crashlytics.log(Log.DEBUG, TAG, "clear: Clearing UserDataUsage cache");
        // Resets to the same values that retrieve yields on empty storage.
        sharedPreferences.edit()
                .putInt(STORAGE_DATA_USED, 0)
                .putInt(STORAGE_DATA_BALANCE, 0)
                .putInt(STORAGE_DATA_PLAN, DataPlan.Free.planValue())
                .apply();
    }

    /**
     * This clear the user data cache
     *
     * @param sharedPreferences - shared preferences instance
     */
    public static void clearData(SharedPreferences sharedPreferences) {
        // Must write the same values as clear so both reset paths agree.
        Crashlytics.log(Log.DEBUG, TAG, "clearData: Clearing UserDataUsage cache");
        sharedPreferences.edit()
                .putInt(STORAGE_DATA_USED, 0)
                .putInt(STORAGE_DATA_BALANCE, 0)
                .putInt(STORAGE_DATA_PLAN, DataPlan.Free.planValue())
                .apply();
    }

    /**
     * Gets the name of the class
     *
     * @return the class name
     */
    @Override
    public String getName() {
        return TAG;
    }
}
