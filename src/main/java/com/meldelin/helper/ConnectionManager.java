/*
 * The constructor reads the current network state and registers the receiver at once, so watching
 * starts with the object. Each connectivity broadcast runs onNetworkChange, which reads the active
 * network again, ignores it when its state equals lastState, and otherwise passes the new state to
 * every registered callback. destroy() removes the receiver but keeps the callbacks and lastState.
 * The next registerConnectivityCallback starts watching again and reseeds lastState.
 */
package com.meldelin.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.meldelin.listeners.OnConnectivityCallback;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the device's active network through the connectivity broadcast and tells the registered
 * callbacks, on the main thread, each time it changes between connected, connecting and
 * disconnected.
 */
public class ConnectionManager
{
    private static final String TAG = ConnectionManager.class.getSimpleName();

    /**
     * The application context is used when there is one, so the receiver registered below is not
     * tied to the lifetime of an activity that built this manager.
     */
    private final Context context;
    private final ConnectivityManager connectivityManager;
    /**
     * A copy-on-write list lets a callback add or remove callbacks while onNetworkChange is
     * looping, because the loop walks a snapshot of the list.
     */
    private final List<OnConnectivityCallback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Holds the state last reported, or the state read when watching began; a broadcast that
     * leaves it unchanged is ignored.
     */
    private NetworkInfo.State lastState;
    /**
     * Guards both registerReceiver and unregisterReceiver, so watch() never registers twice and
     * destroy() never unregisters a receiver that is not registered.
     */
    private boolean registered;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            onNetworkChange();
        }
    };

    public ConnectionManager(Context context)
    {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        watch();
    }

    private void watch()
    {
        // This is set before the receiver is registered, so a broadcast that repeats the current
        // state reports nothing.
        this.lastState = getState(connectivityManager.getActiveNetworkInfo());
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            this.context.registerReceiver(connectivityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            this.context.registerReceiver(connectivityReceiver, filter);
        registered = true;
        Crashlytics.log(Log.DEBUG, TAG, "ConnectionManager: Watching connectivity, currently " + lastState);
    }

    public boolean isOnline()
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // Asks the system directly rather than reading lastState, so the answer stays correct
        // after destroy() too.
        return info != null && info.isConnected();
    }

    public void registerConnectivityCallback(OnConnectivityCallback callback)
    {
        // After destroy() the next callback starts the watch again.
        if (!registered)
            watch();
        if (!callbacks.contains(callback))
            callbacks.add(callback);
    }

    public void unregisterConnectivityCallback(OnConnectivityCallback callback)
    {
        callbacks.remove(callback);
    }

    private void onNetworkChange()
    {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        NetworkInfo.State state = getState(info);
        // Example: Wi-Fi drops and mobile data takes over between two broadcasts; both read as
        // CONNECTED, so no callback fires for the switch.
        if (state == lastState)
            return;
        lastState = state;
        Crashlytics.log(Log.DEBUG, TAG, "onNetworkChange: Network " + state + " " + (info == null ? "" : info.getTypeName()));

        for (OnConnectivityCallback callback : callbacks)
        {
            if (state == NetworkInfo.State.CONNECTED)
                callback.onConnected(new InternetConnection(info));
            else if (state == NetworkInfo.State.CONNECTING)
                callback.onConnecting();
            else
                callback.onDisconnected();
        }
    }

    private static NetworkInfo.State getState(NetworkInfo info)
    {
        if (info == null)
            return NetworkInfo.State.DISCONNECTED;
        if (info.isConnected())
            return NetworkInfo.State.CONNECTED;
        // A network that is neither connected nor connecting, such as a suspended one, counts as
        // disconnected.
        return info.isConnectedOrConnecting() ? NetworkInfo.State.CONNECTING : NetworkInfo.State.DISCONNECTED;
    }

    /**
     * Stops watching the network until the next callback registers. Registered callbacks stay.
     */
    public void destroy()
    {
        Crashlytics.log(Log.DEBUG, TAG, "destroy: Unregistering connectivity receiver");
        if (registered)
        {
            context.unregisterReceiver(connectivityReceiver);
            registered = false;
        }
    }
}
