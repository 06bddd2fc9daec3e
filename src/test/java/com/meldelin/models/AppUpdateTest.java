/*
 * Checks that AppUpdate.shouldUpdate is true only for a version above the installed one, and that
 * an update survives storage and clearing through SettingsManager's preferences.
 */
package com.meldelin.models;

import android.preference.PreferenceManager;

import com.meldelin.AppTestBase;
import com.meldelin.application.SettingsManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppUpdateTest extends AppTestBase {

    /** Only a version above the installed one (64) is an update; nothing stored or cleared is none. */
    @Test
    public void onlyAHigherVersionIsAnUpdate() {
        assertTrue(new AppUpdate(65, "http://host/app-65.apk").shouldUpdate(app));
        assertFalse(new AppUpdate(64, "http://host/app-64.apk").shouldUpdate(app));
        assertFalse(new AppUpdate(-1, "").shouldUpdate(app));

        SettingsManager settings = app.getDefaultSettings();
        assertFalse(settings.getPrefLatestUpdate().shouldUpdate(app));
        settings.saveLocalStorage(new AppUpdate(65, "http://host/app-65.apk"));
        AppUpdate stored = settings.getPrefLatestUpdate();
        assertTrue(stored.shouldUpdate(app));
        assertEquals("app-65.apk", stored.getFileName());
        // Clearing the default shared preferences is enough to reset what getPrefLatestUpdate
        // reads, as the next assertion shows.
        stored.clear(PreferenceManager.getDefaultSharedPreferences(app));
        assertFalse(settings.getPrefLatestUpdate().shouldUpdate(app));
    }
}
