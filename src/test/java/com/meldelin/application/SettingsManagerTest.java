/*
 * Guards the settings layer from three sides. The preferences screen must write exactly the keys
 * and value types that SettingsManager reads. Saving the server list over duplicated cache rows
 * must leave one row per server. An unregistered change listener must hear nothing. The first test
 * inflates the real preferences XML, walks it recursively with check, changes each toggle, list
 * and text preference, and then reads every value back through SettingsManager's own accessors.
 */
package com.meldelin.application;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.view.ContextThemeWrapper;

import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.api.APICommunicator;
import com.meldelin.database.CacheContractDbHelper;
import com.meldelin.helper.LocaleHelper;
import com.meldelin.interfaces.Preference;
import com.meldelin.models.ServerCollection;
import com.meldelin.models.ServerType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class SettingsManagerTest extends AppTestBase {

    /** Each value the settings screen writes is the one SettingsManager reads, of the same type. */
    @Test
    public void screenWritesTheKeysSettingsManagerReads() {
        SettingsManager settings = app.getDefaultSettings();
        // Keyed by preference id so that the screen's keys can be matched against them; the seven
        // accessors below are the ones compared.
        Map<String, Preference> kept = new HashMap<>();
        for (Preference p : new Preference[]{settings.getPrefLanguage(), settings.getPrefConnectOnStart(),
                settings.getPrefLaunchOnBoot(), settings.getPrefPauseVPNonDC(), settings.getPrefPersistentNotification(),
                settings.getPrefAutoUpdateCheck(), settings.getPrefPingServer()})
            kept.put(p.getId(), p);
        Map<String, Object> defaults = new HashMap<>();
        // Values read before the screen touches anything; each toggle's initial state must agree
        // with these.
        for (Preference p : kept.values()) defaults.put(p.getId(), p.get());
        PreferenceGroup screen = new PreferenceManager(app).inflateFromResource(
                new ContextThemeWrapper(app, R.style.PreferenceThemeOverlay_v14_Material), R.xml.preferences_main, null);
        Map<String, Object> written = new HashMap<>();
        check(screen, kept, defaults, written);
        // Equal key sets mean the screen has no toggle, list or text field that SettingsManager
        // ignores, and none of the seven is missing from the screen.
        assertEquals(kept.keySet(), written.keySet());
        // Reading back through SettingsManager after the screen's writes shows that both sides use
        // the same key and the same value type; the id labels any failure.
        for (Preference p : kept.values()) assertEquals(p.getId(), written.get(p.getId()), p.get());
    }

    private void check(PreferenceGroup group, Map<String, Preference> kept, Map<String, Object> defaults, Map<String, Object> written) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            android.support.v7.preference.Preference p = group.getPreference(i);
            // Nested categories are walked depth first, using the same maps.
            if (p instanceof PreferenceGroup) check((PreferenceGroup) p, kept, defaults, written);
            else if (p instanceof TwoStatePreference) {
                TwoStatePreference toggle = (TwoStatePreference) p;
                assertEquals(p.getKey(), defaults.get(p.getKey()), toggle.isChecked());
                // Flipping the toggle makes the written value differ from the default, so a read
                // that ignored the stored value would fail.
                toggle.setChecked(!toggle.isChecked());
                written.put(p.getKey(), toggle.isChecked());
            } else if (p instanceof ListPreference) {
                // Every language offered is one LocaleHelper knows.
                for (CharSequence language : ((ListPreference) p).getEntryValues())
                    assertEquals(language.toString(), LocaleHelper.getLocale(language.toString()).getDisplayLanguage(Locale.ENGLISH));
                ((ListPreference) p).setValue("Dutch");
                // The entry values checked above must each be an English language name that
                // LocaleHelper maps to a locale with that same English display name; for example,
                // Dutch must give a locale whose English display language is Dutch.
                written.put(p.getKey(), "Dutch");
            } else if (p instanceof EditTextPreference) {
                ((EditTextPreference) p).setText("10.0.0.1");
                written.put(p.getKey(), "10.0.0.1");
            }
        }
    }

    /** A server cached twice under one type is saved again as a single row. */
    @Test
    public void savingOverADoubleCachedServerKeepsOneRow() {
        // The free list is fetched directly from the API with the demo account's token.
        ServerCollection free = new APICommunicator(logIn("demo", "demo1234").getApiToken()).getFreeServerList();
        ContentValues row = free.getVpnServers().get(0).getContentValues();
        // The row is tagged free and inserted into the cache table twice, so the table holds the
        // same server twice before saveCollection runs.
        row.put("server_type", "free");
        SQLiteDatabase db = CacheContractDbHelper.getInstance().getWritableDatabase();
        db.insert("server_cache", null, row);
        db.insert("server_cache", null, row);
        SettingsManager settings = app.getDefaultSettings();
        settings.saveCollection(free);
        // After the save, the free collection read back has exactly as many servers as were
        // fetched, so the duplicate was not kept.
        assertEquals(free.getVpnServers().size(), settings.getServerCollection(ServerType.Free).getVpnServers().size());
    }

    /** An unregistered listener hears no more changes. */
    @Test
    public void unregisteredListenerHearsNoMoreChanges() {
        SettingsManager settings = app.getDefaultSettings();
        List<String> heard = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> heard.add(key);
        settings.registerPreferenceChangeListener(listener);
        // Unregistering takes no argument, so it drops whatever listener was registered before.
        settings.unregisterPreferenceChangeListener();
        settings.getPrefConnectOnStart().set(true);
        // The change to connect-on-start happens after unregistering, so no key may have been
        // recorded.
        assertEquals(new ArrayList<String>(), heard);
    }
}
