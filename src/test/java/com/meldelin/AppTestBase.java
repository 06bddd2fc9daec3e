package com.meldelin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldelin.api.APICommunicator;
import com.meldelin.application.ApplicationManager;
import com.meldelin.application.SettingsManager;
import com.meldelin.models.UserData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import de.blinkt.openvpn.core.VpnStatus;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/**
 * Starts the replacement API server on a free loopback port, points the app's API_SERVER setting
 * at it and the ping server at 127.0.0.1, and resets the app's singletons after each test, since
 * Robolectric keeps static fields between the tests of one class.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ApiServer server;
    protected ApplicationManager app;

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start(0);
        app = ApplicationManager.getInstance();
        prepareHost("http://127.0.0.1:" + server.getPort());
    }

    /**
     * What the device gives an installed app: its normal permissions granted. Points the
     * API_SERVER setting at the given address and the ping server at this machine.
     */
    public static void prepareHost(String api) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsManager.SETTINGS_API_SERVER, api)
                .putString("PING_SERVER", "127.0.0.1").commit();
    }

    @After
    public void resetApp() throws Exception {
        app.cleanUp();
        server.stop();
        ServiceHost.running.clear();
        ServiceHost.bound.clear();
        ServiceHost.started.clear();
        for (String[] f : new String[][]{{"com.meldelin.application.ApplicationManager", "sInstance"},
                {"com.meldelin.database.CacheContractDbHelper", "instance"},
                {"com.meldelin.vending.IABClient", "instance"},
                {"com.meldelin.helper.VPNHelper", "instance"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        // The VPN stand-in's state is static too: screens left open must not hear the next test.
        for (String name : new String[]{"stateListeners", "byteCountListeners"}) {
            Field field = VpnStatus.class.getDeclaredField(name);
            field.setAccessible(true);
            ((java.util.List<?>) field.get(null)).clear();
        }
        VpnStatus.updateStateString("NOPROCESS", "", -1, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /** Logs the seeded account in through the app's API client and stores it as login does. */
    protected UserData logIn(String user, String password) {
        UserData data = APICommunicator.tryLogin(user, password);
        assertNotNull(data);
        app.getDefaultSettings().saveLocalStorage(data);
        app.getDefaultSettings().getPrefFirstTimeLaunch().set(false);
        app.getDefaultSettings().getPrefTutorialComplete().set(true);
        return data;
    }

    /** Runs the main looper and waits (up to 10 s) until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) fail("condition not reached");
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Turns the device's network off or on (Wi-Fi) and sends the connectivity broadcast. */
    protected void network(boolean connected) {
        Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(!connected ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Runs the main looper for the given time, letting background work answer. */
    protected static void idle(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
    }

    protected static Intent nextStarted() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as Android would, and brings it to the screen. */
    protected static Activity launch(Intent intent) {
        return launchController(intent).get();
    }

    @SuppressWarnings("unchecked")
    protected static ActivityController<? extends Activity> launchController(Intent intent) {
        try {
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(c, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the next activity that the app starts and launches it. */
    protected static Activity follow() {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = nextStarted()) != null);
        return launch(next[0]);
    }

    /** The texts (or hints of empty fields) of the visible TextViews, buttons included, under a view. */
    protected static String visibleTexts(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null) out.append(shown).append(" | ");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                out.append(visibleTexts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    protected static String screen(Activity activity) {
        return activity.getClass().getSimpleName() + ": " + visibleTexts(activity.getWindow().getDecorView());
    }
}
