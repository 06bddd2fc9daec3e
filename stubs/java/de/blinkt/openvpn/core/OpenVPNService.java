// Stand-in for the ics-openvpn library (de.blinkt.openvpn), a device-level VPN host, written from
// the app's callers. It opens no tunnel: started with a profile, it walks VpnStatus through the
// levels a connection goes through and reports growing byte counts every two seconds (the app
// halves each report's growth to show a rate per second) until it is paused or stopped.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

public class OpenVPNService extends Service implements OpenVPNManagement {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String EXTRA_PROFILE_UUID = "de.blinkt.openvpn.profileUUID";
    private static final String TAG = "OpenVPNService";
    static final long STEP_MILLIS = 200;
    static final long BYTE_COUNT_INTERVAL = 2000;

    private static Thread managementThread;
    /**
     * Like the engine's management thread, status reports reach listeners off the main thread.
     * The caller waits for them, so each report is complete when its step returns.
     */
    private static final ExecutorService management = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            managementThread = new Thread(r, "OpenVPNManagementThread");
            managementThread.setDaemon(true);
            return managementThread;
        }
    });

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();
    private VpnProfile profile;
    private ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;
    private long bytesIn, bytesOut;

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return START_SERVICE.equals(intent.getAction()) ? binder : null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile started = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILE_UUID));
        if (started == null) {
            Log.w(TAG, "onStartCommand: no profile to start");
            return START_NOT_STICKY;
        }
        handler.removeCallbacksAndMessages(null);
        profile = started;
        bytesIn = bytesOut = 0;
        Log.i(TAG, "Starting " + profile.mName + " to " + profile.mServerName + ":" + profile.mServerPort);
        step(0, ConnectionStatus.LEVEL_START, "START", "Starting " + profile.mName);
        connect(1);
        return START_NOT_STICKY;
    }

    public OpenVPNManagement getManagement() {
        return this;
    }

    private void connect(int firstStep) {
        step(firstStep, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET, "WAIT", "Waiting for " + profile.mServerName);
        step(firstStep + 1, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, "AUTH", "Server replied");
        boolean needsCredentials = profile.mAuthenticationType == VpnProfile.TYPE_USERPASS
                && (isEmpty(profile.mUsername) || isEmpty(profile.mPassword));
        if (needsCredentials) {
            step(firstStep + 2, ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT, "NEED_PASSWORD", "Username and password needed");
            return;
        }
        step(firstStep + 2, ConnectionStatus.LEVEL_CONNECTED, "CONNECTED", "Connected to " + profile.mServerName);
        handler.postDelayed(byteCounter, (firstStep + 2) * STEP_MILLIS + BYTE_COUNT_INTERVAL);
    }

    private void step(int index, final ConnectionStatus next, final String state, final String message) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setLevel(next, state, message);
            }
        }, index * STEP_MILLIS);
    }

    private final Runnable byteCounter = new Runnable() {
        @Override
        public void run() {
            bytesIn += 8192;
            bytesOut += 2048;
            report(new Runnable() {
                @Override
                public void run() {
                    VpnStatus.updateByteCount(bytesIn, bytesOut);
                }
            });
            handler.postDelayed(this, BYTE_COUNT_INTERVAL);
        }
    };

    private void setLevel(final ConnectionStatus next, final String state, final String message) {
        level = next;
        report(new Runnable() {
            @Override
            public void run() {
                VpnStatus.updateStateString(state, message, -1, next);
            }
        });
    }

    private static void report(Runnable task) {
        if (Thread.currentThread() == managementThread) {
            task.run();
            return;
        }
        try {
            management.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    public void pause(pauseReason reason) {
        if (profile == null || level == ConnectionStatus.LEVEL_VPNPAUSED || level == ConnectionStatus.LEVEL_NOTCONNECTED)
            return;
        handler.removeCallbacksAndMessages(null);
        setLevel(ConnectionStatus.LEVEL_VPNPAUSED, reason == pauseReason.userPause ? "USERPAUSE" : "NONETWORK", "Paused: " + reason);
    }

    @Override
    public void resume() {
        if (profile != null && level == ConnectionStatus.LEVEL_VPNPAUSED)
            connect(0);
    }

    @Override
    public boolean stopVPN(boolean replaceConnection) {
        handler.removeCallbacksAndMessages(null);
        boolean wasRunning = profile != null;
        profile = null;
        if (wasRunning)
            setLevel(ConnectionStatus.LEVEL_NOTCONNECTED, "NOPROCESS", "Disconnected");
        if (!replaceConnection)
            stopSelf();
        return wasRunning;
    }

    @Override
    public void onDestroy() {
        stopVPN(true);
        super.onDestroy();
    }

    /** Bytes as B, kB, MB or GB (powers of 1024); a speed gets "/s". */
    public static String humanReadableByteCount(long bytes, boolean speed) {
        String suffix = speed ? "/s" : "";
        if (Math.abs(bytes) < 1024)
            return bytes + " B" + suffix;
        String[] units = {"kB", "MB", "GB"};
        double value = bytes;
        int unit = -1;
        while (Math.abs(value) >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s%s", value, units[unit], suffix);
    }
}
