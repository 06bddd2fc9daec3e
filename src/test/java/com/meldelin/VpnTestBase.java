package com.meldelin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.meldelin.activities.ConnectActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import static org.robolectric.Shadows.shadowOf;

/** Helpers for the connect, notification and broadcast tests: a signed-in app with its server lists. */
public abstract class VpnTestBase extends AppTestBase {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @After
    public void destroyScreens() {
        for (ActivityController<?> controller : opened) controller.pause().stop().destroy();
    }

    /** Logs in and runs what the login screen runs next, until the server lists are fetched and cached. */
    protected void signIn(String user) {
        logIn(user, user + "1234");
        final boolean[] listed = {false};
        app.initPostLoginProcesses();
        app.registerServerCollectionUpdateListener((ok, lists) -> listed[0] = true);
        app.startMainTasks();
        waitFor(() -> listed[0]);
    }

    protected ConnectActivity open(Intent intent) {
        ActivityController<ConnectActivity> controller = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** ConnectActivity as the server list starts it for a picked server. */
    protected ConnectActivity open(String serverId, String type) {
        return open(new Intent(app, ConnectActivity.class).putExtra("SELECTED_SERVER", serverId).putExtra("SELECTED_SERVER_TYPE", type));
    }

    /** Taps Connect and, when the system asks for VPN consent, gives it. */
    protected void connect(Activity screen) {
        screen.findViewById(R.id.btnConnect).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        if (consent != null) {
            ShadowVpnService.setPrepareResult(null);
            shadowOf(screen).receiveResult(consent.intent, Activity.RESULT_OK, null);
        }
    }

    /** Lets the given time pass on the main looper (the VPN stand-in's steps) and the background work answer. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle(100);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected Notification notification() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
    }

    /** The status notification as "title / text [action]...". */
    protected String notice() {
        Notification n = notification();
        StringBuilder out = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                .append(" / ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        if (n.actions != null)
            for (Notification.Action action : n.actions) out.append(" [").append(action.title).append(']');
        return out.toString();
    }

    /** Taps the notification action with this title. */
    protected void tap(String title) throws Exception {
        for (Notification.Action action : notification().actions)
            if (action.title.toString().equals(title)) action.actionIntent.send();
        idle(100);
    }
}
