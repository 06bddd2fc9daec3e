/*
 * Describes one available app update: its version code, download location, the file name taken
 * from that location, and when it was checked. shouldUpdate compares that version with the
 * installed version code from SettingsManager. The LocalStorage methods keep the four values in
 * SharedPreferences under fixed keys, so a later retrieve into an empty instance restores them.
 */
package com.meldelin.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.meldelin.application.ApplicationManager;
import com.meldelin.application.SettingsManager;
import com.meldelin.interfaces.LocalStorage;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public final class AppUpdate implements LocalStorage {
    private static final String TAG = AppUpdate.class.getSimpleName();

    private static final String UPDATE_VERSION = "UPDATE_VERSION";
    private static final String UPDATE_URL = "UPDATE_URL";
    private static final String UPDATE_FILENAME = "UPDATE_FILENAME";
    private static final String UPDATE_DATE_CHECKED = "UPDATE_DATE_CHECKED";

    private int updateVersion;
    private String updateUrl;
    private String fileName;
    private Date lastChecked;

    /**
     * Empty instance whose values are filled in by retrieve().
     */
    public AppUpdate() {
    }

    public AppUpdate(int updateVerison, String updateUrl) {
        this.updateVersion = updateVerison;
        this.updateUrl = updateUrl;
        // File.getName keeps only the text after the last separator, so an updateUrl of
        // "dl/app-57.apk" gives fileName "app-57.apk".
        File file = new File(updateUrl);
        this.fileName = file.getName();
        this.lastChecked = Calendar.getInstance().getTime();
    }

    public int getUpdateVersion() {
        return updateVersion;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getLastChecked() {
        return lastChecked;
    }

    public boolean shouldUpdate(Context context) {
        boolean updateFound = false;

        int currentAppVersion = SettingsManager.getApplicationVersionCode(context);
        Crashlytics.log(Log.INFO, TAG, "shouldUpdate: New Update version: " + updateVersion);
        Crashlytics.log(Log.INFO, TAG, "shouldUpdate: Current Application Version: " + currentAppVersion);
        Crashlytics.log(Log.INFO, TAG, "shouldUpdate: Update filename: " + fileName + " (" + updateUrl + ")");

        // Only a strictly higher update version counts: installed 56 with update 57 gives true,
        // while 57 with 57 gives false.
        updateFound = SettingsManager.getApplicationVersionCode(context) < updateVersion;

        if (updateFound) {
            Crashlytics.log(Log.INFO, TAG, "shouldUpdate: Update Available!");
        }
        return updateFound;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void save(SharedPreferences preferences) {
        Crashlytics.log(Log.DEBUG, TAG, "save: Saving " + TAG + " cache");

        // save calls getTime on lastChecked, so the instance must come from the two-argument
        // constructor or a prior retrieve, because the empty constructor leaves it null.
        preferences.edit()
                .putInt(UPDATE_VERSION, updateVersion)
                .putString(UPDATE_URL, updateUrl)
                .putString(UPDATE_FILENAME, fileName)
                .putLong(UPDATE_DATE_CHECKED, lastChecked.getTime())
                .apply();
    }

    @Override
    public void retrieve(SharedPreferences preferences) {
        Crashlytics.log(Log.DEBUG, TAG, "retrieve: Retrieving " + TAG + " cache");

        // With no stored version the installed version code is the default, so on a fresh install
        // shouldUpdate compares 56 with 56 and returns false; a missing URL or file name reads
        // back as an empty string, and a missing check time as the epoch.
        updateVersion = preferences.getInt(UPDATE_VERSION, SettingsManager.getApplicationVersionCode(ApplicationManager.getInstance()));
        updateUrl = preferences.getString(UPDATE_URL, "");
        fileName = preferences.getString(UPDATE_FILENAME, "");
        lastChecked = new Date(preferences.getLong(UPDATE_DATE_CHECKED, 0));
    }

    @Override
    public void clear(SharedPreferences preferences) {
        Crashlytics.log(Log.DEBUG, TAG, "clear: Clearing " + TAG + " cache");

        // Keys are overwritten with -1 and empty strings rather than removed, so a later retrieve
        // reads version -1 instead of the installed-version default, and shouldUpdate then returns
        // false for any installed version code above -1.
        preferences.edit()
                .putInt(UPDATE_VERSION, -1)
                .putString(UPDATE_URL, "")
                .putString(UPDATE_FILENAME, "")
                .putLong(UPDATE_DATE_CHECKED, -1)
                .apply();
    }
}
