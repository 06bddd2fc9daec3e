/*
 * Keeps a VPN status notification in step with the VPN connection and runs two background polls
 * while a client is bound. A client binds through LocalBinder and then calls registerCallbacks.
 * That call attaches the state and byte-count listeners to the VPN helper, adds a ping listener to
 * the shared static listener list, registers a connectivity callback and pushes the current state
 * into the notification; unregisterCallbacks detaches all of these again. The ping timer resolves
 * and pings a configured host and hands each result through onReply to every registered listener,
 * one of which stores the latest value for the notification's traffic line. Connectivity events
 * flip the isOnline flag that gates both timer tasks, and losing the internet while a VPN session
 * exists pauses the VPN.
 */
package com.meldelin.service;

import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.meldelin.R;
import com.meldelin.activities.ConnectActivity;
import com.meldelin.application.ApplicationManager;
import com.meldelin.application.IntentBroadcastReceiver;
import com.meldelin.helper.InternetConnection;
import com.meldelin.helper.LocaleHelper;
import com.meldelin.helper.NetworkUtils;
import com.meldelin.helper.NotificationHelper;
import com.meldelin.helper.VPNHelper;
import com.meldelin.listeners.OnConnectivityCallback;
import com.meldelin.listeners.PingResponseListener;
import com.meldelin.models.VPNServer;
import com.crashlytics.android.Crashlytics;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class SupportService extends Service implements PingResponseListener {


    private final static String TAG = "SupportService"; //NON_NLS
    /**
     * Static, so every instance and any outside caller share one listener list. A copy-on-write
     * list lets onReply iterate on the timer thread while registrations change the list from other
     * threads, without a ConcurrentModificationException.
     */
    private static List<PingResponseListener> pingResponseListeners = new CopyOnWriteArrayList<>();
    /**
     * Returned to every bound client from onBind, so all clients reach this same instance through
     * LocalBinder.
     */
    private final IBinder serviceBinder = new LocalBinder();
    private final VPNHelper vpnHelper = ApplicationManager.getInstance().getVPNHelper();
    private NotificationHelper notificationHelper = new NotificationHelper(ApplicationManager.getInstance());
    /**
     * Set to true by a LEVEL_VPNPAUSED state and cleared by LEVEL_START and LEVEL_NONETWORK. While
     * it is true, a LEVEL_CONNECTED state does not restart the duration timer, so a resumed
     * session keeps its elapsed time.
     */
    private boolean wasResumed = false;
    /**
     * Period of the location task in seconds, multiplied by 1000 for the Timer; at 1 the task runs
     * once per second.
     */
    private int locationSeconds = 1;
    private int pingSeconds = 1;
    /**
     * The four broadcast intents share request code 0 but carry different actions. Intent matching
     * compares the action, so they are distinct PendingIntents and do not replace one another. All
     * four go to IntentBroadcastReceiver and are attached to the notification's buttons below.
     */
    private PendingIntent intentPauseVPN = PendingIntent.getBroadcast(ApplicationManager.getInstance(), 0,
            new Intent(ApplicationManager.getInstance(), IntentBroadcastReceiver.class).setAction(ApplicationManager.ACTION_PAUSE_VPN), 0);
    private PendingIntent intentResumeVPN = PendingIntent.getBroadcast(ApplicationManager.getInstance(), 0,
            new Intent(ApplicationManager.getInstance(), IntentBroadcastReceiver.class).setAction(ApplicationManager.ACTION_RESUME_VPN), 0);
    private PendingIntent intentStopVPN = PendingIntent.getBroadcast(ApplicationManager.getInstance(), 0,
            new Intent(ApplicationManager.getInstance(), IntentBroadcastReceiver.class).setAction("de.blinkt.openvpn.DISCONNECT_VPN"), 0);
    private PendingIntent intentStartDefault = PendingIntent.getBroadcast(ApplicationManager.getInstance(), 0,
            new Intent(ApplicationManager.getInstance(), IntentBroadcastReceiver.class).setAction(ApplicationManager.ACTION_START_LAST_VPN), 0);
    /**
     * Runs on the locationUpdaterTimer thread and asks the application to refresh the location
     * only while isOnline is set, so ticks during an outage do nothing.
     */
    private TimerTask locationUpdaterTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (isOnline) {
                Crashlytics.log(Log.INFO, TAG, "run: Updating Location via Service thread");
                ApplicationManager.getInstance().startLocationUpdaterTask();
            }
        }
    };
    /**
     * Created as a daemon timer (second argument true), so its thread does not keep the process
     * alive.
     */
    private Timer locationUpdaterTimer = new Timer("Ping Timer", true);
    /**
     * Written by connectivityCallback and registerCallbacks, and read by both timer tasks.
     */
    private boolean isOnline = false;
    /**
     * Receives connectivity events from the application's connection manager once
     * registerConnectivityCallback has run.
     */
    private OnConnectivityCallback connectivityCallback = new OnConnectivityCallback() {
        @Override
        public void onConnected(InternetConnection connectionInfo) {
            isOnline = true;
            // Replays the last known VPN status through the state listener, so the notification
            // leaves the offline look when the network returns.
            notificationStateListener.updateState("", "", -1, vpnHelper.getLastConnectionStatus());
        }

        @Override
        public void onConnecting() {
            // Counted as online so the timers keep working while the link is being set up.
            isOnline = true;
        }

        @Override
        public void onDisconnected() {
            isOnline = false;

            // With no VPN session there is nothing to pause, so only the notification switches to
            // the offline look and the method returns early.
            if (vpnHelper.getLastConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
                notificationHelper.setStatusIcon(R.drawable.ic_logo_nonetwork)
                        .setLargeIcon(R.drawable.ic_logo_nonetwork)
                        .setTextContent(getString(R.string.offline))
                        .update();
                return;
            }
            Crashlytics.log(Log.DEBUG, TAG, "inDisconnected: Internet disconnected. Checking if VPN should be paused");
            // The preference chooses which kind of pause the helper performs. The same preference
            // later decides whether LEVEL_VPNPAUSED offers a Resume button.
            if (ApplicationManager.getInstance().getDefaultSettings().getPrefPauseVPNonDC().get()) {
                Crashlytics.log(Log.DEBUG, TAG, "inDisconnected: Pausing VPN with intent");
                vpnHelper.pauseVPN(true);
            } else {
                Crashlytics.log(Log.DEBUG, TAG, "inDisconnected: Pausing VPN");
                vpnHelper.pauseVPN(false);
            }

        }
    };
    /**
     * Runs every pingSeconds on pingTimer and does nothing while offline.
     */
    private TimerTask pingTimerTask = new TimerTask() {
        @Override
        public void run() {
            if (isOnline) {
                Crashlytics.log(Log.DEBUG, TAG, "run: Pinging server");
                //Resolve the configured host before pinging it.
                String pingServer = NetworkUtils.resolveHostname(ApplicationManager.getInstance().getDefaultSettings().getPrefPingServer().get());
                // A host that does not resolve is replaced for good: the preference is overwritten
                // with the Google DNS address, so later ticks resolve that address directly.
                if (pingServer == null) {
                    Crashlytics.log(Log.DEBUG, TAG, "run: Resolve hostname invalid, replacing with standard Google address and storing in local storage");
                    ApplicationManager.getInstance().getDefaultSettings().getPrefPingServer().set(NetworkUtils.GoogleDNS);
                    pingServer = NetworkUtils.GoogleDNS;
                }
                long ping = NetworkUtils.ping(pingServer);
                Crashlytics.log(Log.DEBUG, TAG, "run: Notifying parties");
                // Goes through onReply so that every registered listener, including this
                // instance's pingResponseListener, receives the same result.
                SupportService.this.onReply(pingServer, ping);
            }
        }
    };
    /**
     * Daemon timer like locationUpdaterTimer; both timer threads carry the same name.
     */
    private Timer pingTimer = new Timer("Ping Timer", true);
    /**
     * Latest ping result, written by pingResponseListener on the timer thread and read when
     * building the notification's traffic line.
     */
    private long ping = 0;
    private PingResponseListener pingResponseListener = new PingResponseListener() {
        @Override
        public void onReply(String server, long ping) {
            SupportService.this.ping = ping;
        }
    };
    /**
     * Byte counts are shown only in LEVEL_CONNECTED; updates in any other state leave the
     * notification as the state listener set it.
     */
    private VpnStatus.ByteCountListener notificationByteCountListener = new VpnStatus.ByteCountListener() {
        @Override
        public void updateByteCount(long in, long out, long diffIn, long diffOut) {
            VPNServer server = vpnHelper.getActiveServer();
            if (vpnHelper.getLastConnectionStatus() == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                // The five format arguments, in order, are: the incoming diff halved and formatted
                // with the flag true, the incoming total formatted with false, the same two for
                // outgoing traffic, and the stored ping as text. For example, a diffIn of 2048 is
                // passed as 1024.
                notificationHelper.setTextContent(
                        String.format(
                                getString(R.string.up_X_b_ping_down_X_b),
                                OpenVPNService.humanReadableByteCount(diffIn / 2, true),
                                OpenVPNService.humanReadableByteCount(in, false),
                                OpenVPNService.humanReadableByteCount(diffOut / 2, true),
                                OpenVPNService.humanReadableByteCount(out, false), String.valueOf(ping)
                        )).setTitle(String.format(ApplicationManager.getInstance().getString(R.string.notification_city_country_id),
                        server.getCity(), LocaleHelper.getCountryCode(server.getCountry()),
                        server.getServerId(), vpnHelper.getDuration()))
                        .update(true);
            }
        }
    };
    /**
     * Central renderer for the notification. Every VPN state change arrives here, as do the
     * replays from registerCallbacks and onConnected. It records the level on the helper, then
     * rebuilds the icon, text, title and buttons for that level. Levels without a case are only
     * recorded.
     */
    private VpnStatus.StateListener notificationStateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
            // -1 is the marker callers pass when no localized resource exists. It must be checked
            // before getString, which throws for an id that does not exist.
            Crashlytics.log(Log.INFO, TAG, "updateState: State change [log=" + logmessage + "] -> [state=" + state + "] : \n" +
                    "\tLocalizedState " + ((localizedResId == -1) ? " Unknown (-1)" : ApplicationManager.getInstance().getString(localizedResId)));
            // Stored before the switch, so anything that reads the last status during the rebuild,
            // such as the byte-count listener, sees the new level.
            vpnHelper.setLastConnectionStatus(level);
            Crashlytics.log(Log.DEBUG, TAG, "updateState: VPN state change from " + vpnHelper.getLastConnectionStatus().name() + " -> " + level.name());
            // Most cases below put the city, country code, server id and duration into the title,
            // so they rely on an active server being set for those levels.
            VPNServer server = vpnHelper.getActiveServer();
            switch (level) {
                case LEVEL_CONNECTED: {
                    // Example: START clears wasResumed, and the following CONNECTED starts the
                    // duration timer. A later PAUSED sets wasResumed, so the next CONNECTED leaves
                    // the running duration untouched.
                    if (!wasResumed) {
                        vpnHelper.startDurationTimer();
                    }
                    notificationHelper.setStatusIcon(R.drawable.ic_logo_connected)
                            .setLargeIcon(R.drawable.ic_logo_connected)
                            .setTextContent(ApplicationManager.getInstance().getString(R.string.notification_up_0_bytes_down_0_bytes))
                            .setTitle(String.format(ApplicationManager.getInstance().getString(R.string.notification_city_country_id),
                                    server.getCity(), LocaleHelper.getCountryCode(server.getCountry()),
                                    server.getServerId(), vpnHelper.getDuration()
                            ))
                            .clearActions().addAction(new NotificationCompat.Action(R.drawable.ic_close, getString(R.string.stop_vpn), intentStopVPN));
                    notificationHelper.update(true);
                    break;
                }
                case UNKNOWN_LEVEL: {
                    notificationHelper.setStatusIcon(R.drawable.ic_logo_unknown)
                            .setLargeIcon(R.drawable.ic_logo_unknown)
                            .setTextContent(ApplicationManager.getInstance().getString(R.string.notification_unknown_state)).clearActions()
                            .addAction(new NotificationCompat.Action(R.drawable.ic_close, getString(R.string.stop_vpn), intentStopVPN));
                    // Logged at error level with the raw state, log message and resource id,
                    // because this level has no dedicated notification text.
                    Crashlytics.log(Log.ERROR, TAG, "UNKNOWN_LEVEL as VPN STATE: " +
                            "STATE: " + state + "" +
                            "LOGMESSAGE: " + logmessage + "" +
                            "LOC_RES_ID [" + localizedResId + "] : " + ((localizedResId == -1) ? " Unknown (-1)" : getString(localizedResId)));
                    notificationHelper.update();
                    break;
                }
                case LEVEL_WAITING_FOR_USER_INPUT: {
                    notificationHelper.setStatusIcon(R.drawable.ic_logo_wait_user_input)
                            .setLargeIcon(R.drawable.ic_logo_wait_user_input)
                            .setTextContent(ApplicationManager.getInstance().getString(R.string.notification_waiting_user_input))
                            .setTitle(String.format(ApplicationManager.getInstance().getString(R.string.notification_city_country_id),
                                    server.getCity(), LocaleHelper.getCountryCode(server.getCountry()),
                                    server.getServerId(), vpnHelper.getDuration()))
                            .clearActions().addAction(new NotificationCompat.Action(R.drawable.ic_close, getString(R.string.stop_vpn), intentStopVPN));
                    notificationHelper.update();
                    break;
                }
                case LEVEL_AUTH_FAILED: {
                    notificationHelper.setStatusIcon(R.drawable.ic_logo_auth_failed)
                            .setLargeIcon(R.drawable.ic_logo_auth_failed)
                            .setTextContent(ApplicationManager.getInstance().getString(R.string.notification_auth_failed))
                            .setTitle(String.format(ApplicationManager.getInstance().getString(R.string.notification_city_country_id),
                                    server.getCity(), LocaleHelper.getCountryCode(server.getCountry()),
                                    server.getServerId(), vpnHelper.getDuration()))
                            .clearActions().addAction(new NotificationCompat.Action(R.drawable.ic_close, getString(R.string.stop_vpn), intentStopVPN));
                    notificationHelper.update();
                    break;
                }
                case LEVEL_NONETWORK: {
                    notificationHelper.setStatusIcon(R.drawable.ic_logo_nonetwork)
                            .setLargeIcon(R.drawable.ic_logo_nonetwork)
                            .setTextContent(ApplicationManager.getInstance().getString(R.string.notification_vpn_connection_paused))
                            .clearActions().addAction(new NotificationCompat.Action(R.drawable.ic_close, getString(R.string.cancel_vpn), intentStopVPN));
                    notificationHelper.update();
                    // A network loss ends the resume path, so the next connection starts a fresh
                    // duration.
                    wasResumed = false;
                    break;
                }
                case LEVEL_NOTCONNECTED: {
                    notificationHelper.setTextContent(ApplicationManager.getInstance().getString(R.string.notification_vpn_disconnected))
                            .setLargeIcon(R.drawable.ic_logo_disconnected)
                            .setStatusIcon(R.drawable.ic_logo_disconnected)
                            .setTitle(ApplicationManager.getInstance().getString(R.string.app_name)).clearActions();
                    // A saved server id, written in LEVEL_START, enables the one-tap Start action.
                    // An empty id means no server has been started yet, and the notification then
                    // has no buttons.
                    if (!ApplicationManager.getInstance().getDefaultSettings().getLastServerID().get().isEmpty()) {
                        Crashlytics.log(Log.DEBUG, TAG, "updateState: Adding notification AutoConnect option");
                        notificationHelper.addAction(new NotificationCompat.Action(R.drawable.ic_play_arrow, getString(R.string.start_vpn), intentStartDefault));
                    }
                    notificationHelper.update();
                    break;
                }
                case LEVEL_VPNPAUSED: {
                    notificationHelper.setStatusIcon(R.drawable.ic_logo_paused)
                            .setLargeIcon(R.drawable.ic_logo_paused)
                            .setTextContent(ApplicationManager.getInstance().getString(R.string.notification_vpn_connection_paused))
                            .setTitle(String.format(ApplicationManager.getInstance().getString(R.string.notification_city_country_id),
                                    server.getCity(), LocaleHelper.getCountryCode(server.getCountry()),
                                    server.getServerId(), vpnHelper.getDuration()))
                            .clearActions().addAction(new NotificationCompat.Action(R.drawable.ic_close, getString(R.string.stop_vpn), intentStopVPN));
                    // The paused notification offers Resume next to Stop only when pausing on
                    // disconnect is enabled.
                    if (ApplicationManager.getInstance().getDefaultSettings().getPrefPauseVPNonDC().get()) {
                        Crashlytics.log(Log.DEBUG, TAG, "updateState: Adding Resume button to notification");
                        notificationHelper.addAction(new NotificationCompat.Action(R.drawable.ic_play_arrow, getString(R.string.resumevpn), intentResumeVPN));
                    }
                    notificationHelper.update();
                    wasResumed = true;
                    break;
                }

                // This state and LEVEL_START set no icon, only the text, title and Stop action.
                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET: {
                    notificationHelper.setTextContent(ApplicationManager.getInstance().getString(R.string.notification_waiting_for_reply))
                            .setTitle(String.format(ApplicationManager.getInstance().getString(R.string.notification_city_country_id),
                                    server.getCity(), LocaleHelper.getCountryCode(server.getCountry()),
                                    server.getServerId(), vpnHelper.getDuration()))
                            .clearActions().addAction(new NotificationCompat.Action(R.drawable.ic_close, getString(R.string.stop_vpn), intentStopVPN));
                    notificationHelper.update();
                    break;
                }
                case LEVEL_START: {
                    notificationHelper.setTextContent(ApplicationManager.getInstance().getString(R.string.notification_starting_connection))
                            .setTitle(String.format(ApplicationManager.getInstance().getString(R.string.notification_city_country_id),
                                    server.getCity(), LocaleHelper.getCountryCode(server.getCountry()),
                                    server.getServerId(), vpnHelper.getDuration()))
                            .clearActions().addAction(new NotificationCompat.Action(R.drawable.ic_close, getString(R.string.stop_vpn), intentStopVPN));
                    // The server that is starting becomes the last server id, which later enables
                    // the Start action in LEVEL_NOTCONNECTED.
                    String currServer = vpnHelper.getActiveServer().getServerId();
                    Crashlytics.log(Log.INFO, TAG, "updateState: Saving last connected server as " + currServer);
                    ApplicationManager.getInstance().getDefaultSettings().getLastServerID().set(currServer);
                    wasResumed = false;
                    notificationHelper.update();
                    break;
                }
                case LEVEL_CONNECTING_SERVER_REPLIED: {
                    notificationHelper.setStatusIcon(R.drawable.ic_logo_connecting)
                            .setLargeIcon(R.drawable.ic_logo_connecting)
                            .setTextContent(ApplicationManager.getInstance().getString(R.string.notification_server_responded))
                            .setTitle(String.format(ApplicationManager.getInstance().getString(R.string.notification_city_country_id),
                                    server.getCity(), LocaleHelper.getCountryCode(server.getCountry()),
                                    server.getServerId(), vpnHelper.getDuration()))
                            .clearActions().addAction(new NotificationCompat.Action(R.drawable.ic_close, getString(R.string.stop_vpn), intentStopVPN));
                    notificationHelper.update();
                    break;
                }

            }
        }
    };

    /**
     * Makes a tap on the notification open ConnectActivity on top of its parent stack. CLEAR_TOP
     * together with SINGLE_TOP reuses an existing ConnectActivity instead of stacking a new copy,
     * and FLAG_UPDATE_CURRENT refreshes the extras of an existing matching PendingIntent.
     */
    public void initNotification() {
        Crashlytics.log(Log.DEBUG, TAG, "Initializing Service Notification");
        Intent notificationIntent = new Intent(ApplicationManager.getInstance(), ConnectActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(ApplicationManager.getInstance());
        stackBuilder.addNextIntentWithParentStack(notificationIntent);
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationHelper.setPendingIntent(pendingIntent);
        notificationHelper.update();
    }

    /**
     * Pair each call with unregisterCallbacks. The ping listener is deduplicated by
     * registerPingResponseListener.
     */
    public void registerCallbacks() {
        Crashlytics.log(Log.DEBUG, TAG, "Registering Support Service callbacks");

        vpnHelper.registerByteCountListener(notificationByteCountListener);
        vpnHelper.registerStateListener(notificationStateListener);
        SupportService.registerPingResponseListener(pingResponseListener);
        //Connectivity
        isOnline = ApplicationManager.getInstance().getConnectionManager().isOnline();
        registerConnectivityCallback();
        //Push the current state to the notification once all listeners are registered.
        notificationStateListener.updateState("", "", -1, vpnHelper.getLastConnectionStatus());

    }

    /**
     * Removes the same four registrations that registerCallbacks makes. The timers are not stopped
     * here and keep running until their stop methods are called.
     */
    public void unregisterCallbacks() {
        Crashlytics.log(Log.DEBUG, TAG, "Unregistering Support Service Callback");
        vpnHelper.unregisterStateListener(notificationStateListener);
        vpnHelper.unregisterByteCountListener(notificationByteCountListener);
        SupportService.unregisterPingResponseListener(pingResponseListener);
        ApplicationManager.getInstance().getConnectionManager().unregisterConnectivityCallback(connectivityCallback);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Crashlytics.log(Log.DEBUG, TAG, "Binding to Support Service");
        return serviceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Crashlytics.log(Log.DEBUG, TAG, "Unbinding Support Service");
        // Removes the foreground notification once the client unbinds. Returning the default
        // result means onRebind is not called for later binds.
        stopForeground(true);
        return super.onUnbind(intent);
    }

    @Override
    public void onReply(String server, long ping) {
        Crashlytics.log(Log.DEBUG, TAG, "onReply: Notifying all parties of ping response");
        for (PingResponseListener listener : pingResponseListeners) {
            listener.onReply(server, ping);
        }
    }

    private void registerConnectivityCallback() {
        Crashlytics.log(Log.DEBUG, TAG, "Register Connectivity Callback");

        ApplicationManager.getInstance().getConnectionManager().registerConnectivityCallback(connectivityCallback);
    }

    /**
     * The listener is not added again if it is already in the list, so one listener never receives
     * a result twice.
     */
    public static void registerPingResponseListener(PingResponseListener listener) {
        Crashlytics.log(Log.DEBUG, TAG, "registerPingResponseListener: Registering ping response listener");
        if (pingResponseListeners.contains(listener)) {
            Crashlytics.log(Log.DEBUG, TAG, "registerPingResponseListener: Ping response listener already added");
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "registerPingResponseListener: Ping response listener added");
            pingResponseListeners.add(listener);
        }
    }

    /**
     * NetworkUtils.destroy runs on every call, whether or not the listener was found.
     */
    public static void unregisterPingResponseListener(PingResponseListener listener) {
        Crashlytics.log(Log.DEBUG, TAG, "unregisterPingResponseListener: Attempting to unregister a ping response lister");
        if (!pingResponseListeners.contains(listener)) {
            Crashlytics.log(Log.DEBUG, TAG, "unregisterPingResponseListener: Ping Response listener not found");
        } else {
            Crashlytics.log(Log.DEBUG, TAG, "unregisterPingResponseListener: Unregistering ping response listener");
            pingResponseListeners.remove(listener);

        }
        NetworkUtils.destroy();
    }

    public void cancelNotification() {
        Crashlytics.log(Log.DEBUG, TAG, "cancelNotification: Cancelling notification");
        notificationHelper.cancelNotification();
    }

    //region LocationUpdater
    public void startLocationUpdaterTimerTask() {
        // Runs at once (delay 0) and then every locationSeconds * 1000 ms at a fixed rate. Timer
        // accepts a given TimerTask only once, so this may be called only once per instance.
        Crashlytics.log(Log.DEBUG, TAG, "Starting Location Updater Task");
        locationUpdaterTimer.scheduleAtFixedRate(locationUpdaterTimerTask, 0, locationSeconds * 1000);
    }

    public void stopLocationUpdaterTimerTask() {
        Crashlytics.log(Log.DEBUG, TAG, "Starting Location Updater Task");
        // Cancelling discards the timer's queue and ends its thread. A cancelled Timer takes no
        // new tasks, so the start method cannot follow this on the same instance.
        locationUpdaterTimer.cancel();
    }
    //endregion

    public void startPingTimerTask() {
        Crashlytics.log(Log.DEBUG, TAG, "Starting Ping Timer Task");
        // Same scheduling rule as the location task: first ping immediately, then every
        // pingSeconds * 1000 ms, and the task can be scheduled only once.
        pingTimer.scheduleAtFixedRate(pingTimerTask, 0, pingSeconds * 1000);
    }

    public void stopPingTimerTask() {
        Crashlytics.log(Log.DEBUG, TAG, "Starting Ping Timer Task");
        // Ends the ping thread; after this, onReply receives no more timer results from this
        // instance.
        pingTimer.cancel();
    }

    /**
     * Redraws the notification from whatever the helper currently holds, without running the state
     * listener.
     */
    public void forceUpdateNotification(){
        notificationHelper.update();
    }

    /**
     * Lets a client in the same process reach the service object directly from the IBinder
     * returned by onBind.
     */
    public class LocalBinder extends Binder {
        public SupportService getService() {
            return SupportService.this;
        }
    }
}
