/*
 * Stands in for Android's service handling so the app's own services run inside the test:
 * service() builds an instance per class name on first use, bindService and startService reuse it,
 * and unbindService tears it down. The three static collections are the state these methods share,
 * and AppTestBase clears all of them after each test. A client hears about its binding only once
 * the main looper runs, so tests must idle the looper before using the binder.
 */
package com.meldelin;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Test host: Robolectric only records startService and bindService. This shadow runs the app's
 * own services as Android would: creates each once, hands its binder to the connection, passes
 * start intents to onStartCommand and ends a service never started when its last client unbinds.
 * Registered in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
public class ServiceHost extends ShadowContextImpl {
    /**
     * Live services keyed by class name. A class has at most one instance here until the last
     * unbind removes it or the base class clears the map.
     */
    static final Map<String, Service> running = new HashMap<>();
    /**
     * Each connection maps to the intent it bound with. A second bind by the same connection
     * replaces its earlier entry.
     */
    static final Map<ServiceConnection, Intent> bound = new HashMap<>();
    /**
     * Class names that went through startService. A name stays here until the per-test reset, so
     * unbinding never destroys such a service.
     */
    static final Set<String> started = new HashSet<>();

    /**
     * Returns the running instance for the intent's class, building it through Robolectric and
     * calling onCreate only the first time. Later intents reuse that instance. The intent must
     * name a component, and an unknown class fails the test.
     */
    @SuppressWarnings("unchecked")
    public static Service service(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!running.containsKey(name)) {
            try {
                running.put(name, Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return running.get(name);
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        // onBind runs at once, on every bind, before the client hears anything.
        final IBinder binder = service(intent).onBind(intent);
        bound.put(connection, intent);
        // Posting instead of calling directly keeps the callback asynchronous, as on a device. The
        // client gets onServiceConnected only when the main looper runs, for example inside
        // waitFor or idle.
        new Handler(Looper.getMainLooper()).post(() -> connection.onServiceConnected(intent.getComponent(), binder));
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        Intent intent = bound.remove(connection);
        // Unbinding a connection that was never bound here does nothing.
        if (intent == null) return;
        String name = intent.getComponent().getClassName();
        // For example, with connections A and B bound and no start, unbinding A finds B's intent
        // still present and returns. Unbinding B then removes and destroys the service.
        if (started.contains(name) || bound.values().stream().anyMatch(i -> i.getComponent().getClassName().equals(name))) return;
        Service service = running.remove(name);
        // onUnbind receives the intent of the last connection to leave, and onDestroy follows it.
        service.onUnbind(intent);
        service.onDestroy();
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        // Intents without an explicit component fall through to ShadowContextImpl's own
        // startService.
        if (intent.getComponent() == null) return super.startService(intent);
        // Every start passes flags 0 and start id 1. The id does not count up across calls.
        service(intent).onStartCommand(intent, 0, 1);
        started.add(intent.getComponent().getClassName());
        return intent.getComponent();
    }
}
