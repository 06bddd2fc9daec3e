package com.meldelin.application;

import android.support.v7.preference.DialogPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceGroup;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.TwoStatePreference;
import android.view.ContextThemeWrapper;

import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.helper.LocaleHelper;
import com.meldelin.interfaces.Preference;

import org.junit.Test;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class SettingsManagerTest extends AppTestBase {

    /** Each value the settings screen writes is the one SettingsManager reads, of the same type. */
    @Test
    public void screenWritesTheKeysSettingsManagerReads() {
        SettingsManager settings = app.getDefaultSettings();
        Map<String, Preference> kept = new HashMap<>();
        for (Preference p : new Preference[]{settings.getPrefLanguage(), settings.getPrefConnectOnStart(),
                settings.getPrefLaunchOnBoot(), settings.getPrefPauseVPNonDC(), settings.getPrefPersistentNotification(),
                settings.getPrefAutoUpdateCheck(), settings.getPrefPingServer()})
            kept.put(p.getId(), p);
        Map<String, Object> defaults = new HashMap<>();
        for (Preference p : kept.values()) defaults.put(p.getId(), p.get());
        PreferenceGroup screen = new PreferenceManager(app).inflateFromResource(
                new ContextThemeWrapper(app, R.style.PreferenceThemeOverlay_v14_Material), R.xml.preferences_main, null);
        Map<String, Object> written = new HashMap<>();
        check(screen, kept, defaults, written);
        assertEquals(kept.keySet(), written.keySet());
        for (Preference p : kept.values()) assertEquals(p.getId(), written.get(p.getId()), p.get());
    }

    private void check(PreferenceGroup group, Map<String, Preference> kept, Map<String, Object> defaults, Map<String, Object> written) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            android.support.v7.preference.Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) check((PreferenceGroup) p, kept, defaults, written);
            else if (p instanceof TwoStatePreference) {
                TwoStatePreference toggle = (TwoStatePreference) p;
                assertEquals(p.getKey(), defaults.get(p.getKey()), toggle.isChecked());
                toggle.setChecked(!toggle.isChecked());
                written.put(p.getKey(), toggle.isChecked());
            } else if (p instanceof ListPreference) {
                // Every language offered is one LocaleHelper knows.
                for (CharSequence language : ((ListPreference) p).getEntryValues())
                    assertEquals(language.toString(), LocaleHelper.getLocale(language.toString()).getDisplayLanguage(Locale.ENGLISH));
                ((ListPreference) p).setValue("Dutch");
                written.put(p.getKey(), "Dutch");
            } else if (p instanceof EditTextPreference) {
                ((EditTextPreference) p).setText("10.0.0.1");
                written.put(p.getKey(), "10.0.0.1");
            }
        }
    }
}
