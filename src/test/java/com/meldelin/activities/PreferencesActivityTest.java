/*
 * Tests the settings screen, MainPreferenceFragment inside PreferencesActivity, and checks that
 * each setting reaches the code that reads it. open logs in, runs the splash and launches settings
 * from the screen the splash started. show finds the fragment in the content container, pref looks
 * up entries by their key string resource, and click taps one and idles. The effects are checked
 * where they are used: the start intent, the posted notification, the boot broadcast, the ping
 * listener, the update timer, stored settings and the cache. press answers whichever kind of
 * AlertDialog is latest.
 */
package com.meldelin.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.preference.Preference;
import android.widget.EditText;

import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.fragments.MainPreferenceFragment;
import com.meldelin.listeners.PingResponseListener;
import com.meldelin.models.ServerType;
import com.meldelin.service.SupportService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesActivityTest extends AppTestBase {
    /**
     * The fragment under test. show replaces it whenever another settings screen is opened.
     */
    private MainPreferenceFragment screen;

    /** Logs in, starts the app from the splash and opens the settings as the drawer does. */
    private void open() {
        logIn("demo", "demo1234");
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The settings intent takes the screen returned by follow as its context.
        show(launch(new Intent(follow(), PreferencesActivity.class)));
    }

    private void show(Activity prefs) {
        // The fragment is looked up in the framework fragment manager under android.R.id.content.
        screen = (MainPreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private Preference pref(int key) {
        return screen.findPreference(app.getString(key));
    }

    /**
     * Idling 100 ms after the tap lets dialogs, stored values and started intents settle before
     * the asserts.
     */
    private Preference click(int key) {
        Preference preference = pref(key);
        preference.performClick();
        idle(100);
        return preference;
    }

    /**
     * Some screens show framework dialogs and others support-library ones, so both are handled.
     */
    private static void press(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(button).performClick();
        else ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        idle(100);
    }

    @Test
    public void accountSummaryAndUpgrade() {
        open();
        assertEquals("demo", pref(R.string.PREF_USER_ID).getSummary());
        assertEquals("demo@example.org", pref(R.string.PREF_USER_EMAIL).getSummary());
        assertEquals("Free", pref(R.string.PREF_SUBSCRIPTION).getSummary());
        click(R.string.PREF_UPGRADE);
        assertEquals(VendingActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void switchesPersistAndAreReadByTheirUsers() {
        open();
        // Connect-on-start must add AUTO_CONNECT to the start intent.
        click(R.string.SETTINGS_CONNECT_ON_START);
        assertTrue(app.getStartIntent(app).hasExtra(ApplicationManager.AUTO_CONNECT));
        click(R.string.SETTINGS_PAUSE_VPN);
        // One tap leaves pause-on-disconnect false.
        assertFalse(app.getDefaultSettings().getPrefPauseVPNonDC().get());
        click(R.string.SETTINGS_PERSISTENT_NOTIFICATION);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // A persistent notification is posted as an ongoing event.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        click(R.string.SETTINGS_LAUNCH_ON_BOOT);
        // With launch-on-boot on, the boot broadcast must start ConnectActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(200);
        assertEquals(ConnectActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Ping server: typed into its dialog, then pinged by the support service.
        click(R.string.SETTINGS_PING_SERVER);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("127.0.0.2");
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("127.0.0.2", pref(R.string.SETTINGS_PING_SERVER).getSummary());
        final String[] pinged = new String[1];
        PingResponseListener listener = (server, ping) -> pinged[0] = server;
        SupportService.registerPingResponseListener(listener);
        waitFor(() -> "127.0.0.2".equals(pinged[0]));
        // The listener is removed before the test goes on.
        SupportService.unregisterPingResponseListener(listener);
        // Auto update check: read at start-up, which schedules the next check a day ahead.
        click(R.string.SETTINGS_AUTO_UPDATE_CHECK);
        app.startMainTasks();
        // The next check must lie more than 23 hours ahead, leaving margin below the day the app
        // schedules.
        assertTrue(scheduledUpdateCheck() > System.currentTimeMillis() + 23 * 3600 * 1000L);
    }

    /**
     * Reads the private update-checker task by reflection and returns its scheduled execution time
     * in epoch milliseconds. Any reflection failure fails the test.
     */
    private long scheduledUpdateCheck() {
        try {
            Field task = ApplicationManager.class.getDeclaredField("timerTaskUpdateChecker");
            task.setAccessible(true);
            return ((TimerTask) task.get(app)).scheduledExecutionTime();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void turningTheDeviceKeepsOneSettingsScreen() {
        logIn("demo", "demo1234");
        Robolectric.buildActivity(SplashActivity.class).setup();
        follow();
        // After recreation exactly one fragment must exist, so the screen is not added a second
        // time.
        Activity prefs = Robolectric.buildActivity(PreferencesActivity.class).setup().recreate().get();
        assertEquals(1, prefs.getFragmentManager().getFragments().size());
        show(prefs);
        assertEquals("demo", pref(R.string.PREF_USER_ID).getSummary());
    }

    @Test
    public void languageChangesLocale() {
        open();
        click(R.string.SETTINGS_LANGUAGE);
        // Picking the second language entry must set the default locale to German.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle(100);
        assertEquals("de", Locale.getDefault().getLanguage());
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(Locale.ENGLISH);
        // A configuration change asking for English is rewritten in place to the chosen "de".
        app.onConfigurationChanged(config);
        assertEquals("de", config.getLocales().get(0).getLanguage());
    }

    @Test
    public void clearLastServerAndCacheAskFirst() {
        app.getDefaultSettings().getLastServerID().set("1");
        open();
        Preference last = pref(R.string.PREF_CLEAR_LAST_SERVER);
        // The summary fills in once server data loads, as "#1 Frankfurt, DE".
        waitFor(() -> "#1 Frankfurt, DE".equals(String.valueOf(last.getSummary())));
        click(R.string.PREF_CLEAR_LAST_SERVER);
        assertEquals(app.getString(R.string.clear_server_desc), LoginTest.dialogMessage());
        // Nothing is cleared until the dialog is confirmed.
        assertEquals("1", app.getDefaultSettings().getLastServerID().get());
        press(Dialog.BUTTON_POSITIVE);
        assertEquals("", app.getDefaultSettings().getLastServerID().get());
        assertEquals(app.getString(R.string.no_server_to_clear), last.getSummary());

        click(R.string.PREF_CLEAR_SERVER_CACHE);
        assertEquals(app.getString(R.string.clear_cache_desc), LoginTest.dialogMessage());
        press(Dialog.BUTTON_POSITIVE);
        // -1 marks "no answer yet". loadCache answers asynchronously with the Free and Premium
        // counts added together, and the test waits for 0.
        final int[] cached = {-1};
        app.getDefaultSettings().loadCache(data -> cached[0] = data.get(ServerType.Free).getVpnServers().size()
                + data.get(ServerType.Premium).getVpnServers().size());
        waitFor(() -> cached[0] == 0);
    }

    @Test
    public void checkForUpdateSaysLatestOrOffersTheUpdate() {
        open();
        final String latest = app.getString(R.string.latest_version_installed);
        // The start-up check has already toasted "latest", so the toasts are reset before the
        // manual checks.
        waitFor(() -> ShadowToast.showedToast(latest)); // the start-up check
        ShadowToast.reset();
        // With the server reporting 64 the app still answers "latest" and shows no dialog. With 65
        // it offers the update.
        server.setVersion(64, "/downloads/app-64.apk");
        click(R.string.PREF_CHECK_UPDATE_NOW);
        waitFor(() -> ShadowToast.showedToast(latest));
        assertNull(ShadowDialog.getLatestDialog());

        server.setVersion(65, "/downloads/app-65.apk");
        click(R.string.PREF_CHECK_UPDATE_NOW);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.toast_update_available)));
        assertEquals(app.getString(R.string.download_apk_file), LoginTest.dialogMessage());
        // The expected link is the server's download path joined to the API base address.
        String url = "http://127.0.0.1:" + server.getPort() + "/downloads/app-65.apk";
        press(Dialog.BUTTON_POSITIVE);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(url, view.getDataString());

        // Opened again, download update shows the stored update and opens its page.
        show(launch(new Intent(app, PreferencesActivity.class)));
        // A newly opened settings screen shows the stored update version 65 and opens the same
        // link.
        assertEquals(app.getString(R.string.application_version_update_download_playstore, 65), pref(R.string.PREF_DOWNLOAD_UPDATE).getSummary());
        click(R.string.PREF_DOWNLOAD_UPDATE);
        assertEquals(url, nextStarted().getDataString());

        // With the server stopped, the check must report that it could not check.
        server.stop();
        click(R.string.PREF_CHECK_UPDATE_NOW);
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.toast_unable_to_check_update)));
    }

    @Test
    public void sendFeedbackOpensMailChooser() {
        open();
        click(R.string.PREF_SEND_FEEDBACK);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        // The mail body carries the app version string.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1.6.2_build13"));
    }
}
