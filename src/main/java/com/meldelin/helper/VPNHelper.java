/*
 * A lazily created singleton that starts, switches, pauses, resumes and stops OpenVPN connections
 * for the app. startVPN turns the server's config into a VpnProfile and saves it with
 * ProfileManager, then checks VPN permission, launches OpenVPN and binds OpenVPNService. The bound
 * service's management interface then carries out pause, resume and stop. A connectivity callback
 * registered in the constructor pauses the VPN when the network drops and resumes it when the
 * network returns, but only if lastConnectionStatus is LEVEL_VPNPAUSED. That status changes only
 * through setLastConnectionStatus. startTime is set by startDurationTimer, reset to 0 on stop or
 * switch, and read by getDuration.
 */
package com.meldelin.helper;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.listeners.OnConnectivityCallback;
import com.meldelin.models.VPNCredentials;
import com.meldelin.models.VPNServer;
import com.crashlytics.android.Crashlytics;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ConfigParser.ConfigParseError;
import de.blinkt.openvpn.core.OpenVPNManagement;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.VpnStatus.ByteCountListener;
import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus.StateListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class VPNHelper
{
    private static final String TAG = VPNHelper.class.getSimpleName();

    /**
     * Assigned only in getInstance, on its first call, and never cleared afterwards.
     */
    private static VPNHelper instance;

    /**
     * Null until the first onServiceConnected. It is assigned only while openVPNServiceBoundState
     * is false. It stays set after stopVPNService, which clears only the bound flag.
     */
    private OpenVPNService mOpenVPNService;
    /**
     * Recorded only after startVPN has launched a connection. pauseVPN reads it only to log
     * diagnostics.
     */
    private VPNServer activeServer;
    private ApplicationManager applicationManager;
    /**
     * Private, so that instances come from getInstance. Each instance registers its own
     * connectivity callback with the app's ConnectionManager.
     */
    @RequiresPermission(allOf = {Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET})
    private VPNHelper()
    {
        Crashlytics.log(Log.DEBUG, TAG, "VPNHelper: Creating" + TAG);
        applicationManager = ApplicationManager.getInstance();

        // Links network state to the VPN. Losing the network pauses it with the noNetwork reason.
        // Regaining the network resumes it only from the paused status, and any other status
        // leaves the connection alone.
        final OnConnectivityCallback onConnectivityCallback = new OnConnectivityCallback()
        {
            @Override
            public void onConnected(InternetConnection connection)
            {
                Crashlytics.log(Log.DEBUG, TAG, "onConnected: Internet connected");
                // Depends on lastConnectionStatus being kept current through
                // setLastConnectionStatus. resumeVPN expects a bound service with a management
                // interface.
                if (lastConnectionStatus == ConnectionStatus.LEVEL_VPNPAUSED)
                {
                    Crashlytics.log(Log.DEBUG, TAG, "onServiceConnected: Attempting to resume VPN connection");
                    resumeVPN();

                }else
                    Crashlytics.log(Log.DEBUG, TAG, "onServiceConnected: Internet available, no action performed");

            }

            @Override
            public void onConnecting()
            {
                Crashlytics.log(Log.DEBUG, TAG, "onConnecting: Connecting to internet");
            }

            @Override
            public void onDisconnected()
            {
                Crashlytics.log(Log.DEBUG, TAG, "onDisconnected: Internet disconnected");
                Crashlytics.log(Log.DEBUG, TAG, "onDisconnected: Pausing VPN due to no network access");
                // Both checks are needed. The network can drop before the service is bound, or
                // after binding but before a management interface exists.
                if (mOpenVPNService != null && mOpenVPNService.getManagement() != null)
                    mOpenVPNService.getManagement().pause(OpenVPNManagement.pauseReason.noNetwork);
            }
        };
        Crashlytics.log(Log.DEBUG, TAG, "VPNHelper: Registering ConnectionManager callback");
        // Runs once per VPNHelper, so a second instance would add a second callback.
        applicationManager.getConnectionManager().registerConnectivityCallback(onConnectivityCallback);
    }

    /**
     * Set to true in onServiceConnected and to false when stopVPNService unbinds. It ensures
     * unbindService is only called while a binding exists.
     */
    private boolean openVPNServiceBoundState = false;
    /**
     * Epoch milliseconds from startDurationTimer. The value 0 means no timer is running.
     */
    private long startTime;
    /**
     * Starts as LEVEL_NOTCONNECTED. switchVPNServer only starts a server directly when there is no
     * service and the status is still this value.
     */
    private ConnectionStatus lastConnectionStatus = ConnectionStatus.LEVEL_NOTCONNECTED;
    /**
     * The same object is passed to bindService in startVPNService and to unbindService in
     * stopVPNService, and unbinding matches on that object.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        // Used only to number log lines and cleared on disconnect. For example, the first
        // connection logs Client #0 and the next logs Client #1.
        List<ComponentName> clients = new ArrayList<>();
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Crashlytics.log(Log.INFO, TAG, "onServiceConnected (OpenVPNService): Client #" + clients.size() + " (" + name.flattenToShortString() + ") connected");
            clients.add(name);

            // Only the first connection after a stop takes the binder. Later connections keep the
            // service reference already held.
            if (!openVPNServiceBoundState)
            {
                Crashlytics.log(Log.DEBUG, TAG, "onServiceConnected: Defining mService instance");
                mOpenVPNService = ((OpenVPNService.LocalBinder) service).getService();
                openVPNServiceBoundState = true;
            }
            else
            {
                Crashlytics.log(Log.DEBUG, TAG, "onServiceConnected: Service already bound");
                openVPNServiceBoundState = true;
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Crashlytics.log(Log.DEBUG, TAG, "onServiceDisconnected (OpenVPNService): Service Disconnected");
            // Clears only the client list. mOpenVPNService and openVPNServiceBoundState keep their
            // values.
            clients.clear();
        }
    };

    /**
     * The first call builds the helper and registers its connectivity callback. Later calls return
     * that same object.
     */
    public static VPNHelper getInstance()
    {
        if (instance == null)
            instance = new VPNHelper();

        return instance;
    }


    /***
     * Registers a listener for VPN byte count updates
     * @see VpnStatus
     * @param listener Listens for ByteCount updates during connection
     */
    public void registerByteCountListener(ByteCountListener listener)
    {
        Crashlytics.log(Log.DEBUG, TAG, "registerByteCountListener: Adding ByteCountListener" + VpnStatus.class.getSimpleName());
        VpnStatus.addByteCountListener(listener);
    }

    /***
     * Unregisters a listener for VPN byte count updates
     * @see VpnStatus
     * @param listener Listens for ByteCount updates during connection
     */
    public void unregisterByteCountListener(ByteCountListener listener)
    {
        Crashlytics.log(Log.DEBUG, TAG, "unregisterByteCountListener: Removing ByteCountListener from " + VpnStatus.class.getSimpleName());
        VpnStatus.removeByteCountListener(listener);
    }


    /**
     * Goes through VpnStatus's static methods, so registering does not depend on the service being
     * bound.
     */
    public void registerStateListener(StateListener listener)
    {
        Crashlytics.log(Log.DEBUG, TAG, "registerByteCountListener: Adding StateListener to " + VpnStatus.class.getSimpleName());
        VpnStatus.addStateListener(listener);
    }


    public void unregisterStateListener(StateListener listener)
    {
        Crashlytics.log(Log.DEBUG, TAG, "unregisterByteCountListener: Removing StateListener from " + VpnStatus.class.getSimpleName());
        VpnStatus.removeStateListener(listener);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later through
     * onServiceConnected, so mOpenVPNService is not yet set when this method returns.
     */
    private void startVPNService()
    {
        Crashlytics.log(Log.DEBUG, TAG, "startVPNService: Starting VPN Service");
        Intent intent = new Intent(applicationManager, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        Crashlytics.log(Log.DEBUG, TAG, "startVPNService: Binding OpenVPNService Service Connection to " + ApplicationManager.TAG);
        ApplicationManager.getInstance().bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void stopVPNService()
    {
        Crashlytics.log(Log.DEBUG, TAG, "stopVPNService: Stopping Service");
        // Context.unbindService throws IllegalArgumentException for a connection that is not
        // bound, so unbinding happens only behind this flag.
        if (openVPNServiceBoundState)
        {
            Crashlytics.log(Log.DEBUG, TAG, "stopVPNService: Service is bound");
            Crashlytics.log(Log.DEBUG, TAG, "stopVPNService: Unbinding OpenVPNService from ServiceConnection. Service will close at any moment.");
            ApplicationManager.getInstance().unbindService(mServiceConnection);
            openVPNServiceBoundState = false;
            Crashlytics.log(Log.DEBUG, TAG, "stopVPNService: Broadcasting [de.blinkt.openvpn.DISCONNECT_VPN] to stop VPN connection and unbind service");
            // Sent only in the bound case. With nothing bound, stopVPNService only resets
            // startTime.
            ApplicationManager.getInstance().sendBroadcast(new Intent("de.blinkt.openvpn.DISCONNECT_VPN"));
        }

        // Makes getDuration report 00:00:00 from here on.
        startTime = 0;
    }

    public OpenVPNService getOpenVPNService()
    {
        Crashlytics.log(Log.DEBUG, TAG, "getService: Requesting OpenVPN service");
        return mOpenVPNService;
    }

    /**
     * Calls stop with false through the management interface (switchVPNServer passes true).
     * stopVPNService runs even when no service was ever bound.
     */
    public void stopVPN()
    {
        Crashlytics.log(Log.DEBUG, TAG, "exit: Stopping VPN");
        if (mOpenVPNService != null)
        {
            Crashlytics.log(Log.DEBUG, TAG, "exit: mOpenVPNService is not null");
            Crashlytics.log(Log.DEBUG, TAG, "stopVPN: Stopping VPN with .stopVPN(false)");
            OpenVPNManagement management = mOpenVPNService.getManagement();
            if (management == null)
                Crashlytics.log(Log.ERROR, TAG, "mOpenVPNService (not null) Management interface is null. Cannot stop VPN.");
            else
                management.stopVPN(false);
        }
        Crashlytics.log(Log.DEBUG, TAG, "exit: Stopping VPN Service");
        stopVPNService();
    }

    /**
     * When userPause is true the reason is userPause, and when false it is noNetwork. Without a
     * service or a management interface, this method only logs and returns.
     */
    public void pauseVPN(boolean userPause)
    {
        if (mOpenVPNService == null)
        {
            Crashlytics.log(Log.ERROR, TAG, "OpenVPNService Service object is null");
            Crashlytics.log(Log.ERROR, TAG, "Last VPN Connection Status [" + instance.lastConnectionStatus.name() + "]");
            if(activeServer == null)
            {
                Crashlytics.log(Log.ERROR, TAG, "ActiveServer == null. This is not good.");
                Crashlytics.log(Log.ERROR, TAG, "VPNStart Time = " + startTime);
                Crashlytics.log(Log.ERROR, TAG, "If the 2 above values are null or are in an initial state, we may have a different VPNHelper instance which is not good");
            }else if(activeServer.isValid())
            {
                Crashlytics.log(Log.ERROR, TAG, "Active VPNServer is valid: " + activeServer.getDisplayName(ApplicationManager.getInstance()));
                Crashlytics.log(Log.ERROR, TAG, "VPNStart Time = " + startTime);
            }else
                Crashlytics.log(Log.ERROR, TAG, "Active VPNServer is not sane, server [" + activeServer.getServerId() + "]");
            // No VPN service is running: there is nothing to pause.
            return;
        }


        OpenVPNManagement management = mOpenVPNService.getManagement();
        if (management == null)
        {
            Crashlytics.log(Log.ERROR, TAG, "Attempting to pause VPN with " + (userPause ? "User Pause Request" : "No Network Available") + " but management interface is null");
            return;
        }

        // userPause chooses between the two pause reasons passed to the management interface.
        if (userPause == true)
        {
            Crashlytics.log(Log.DEBUG, TAG, "pauseVPN: Pausing VPN with userPause action");
            management.pause(OpenVPNManagement.pauseReason.userPause);
        } else
        {
            Crashlytics.log(Log.DEBUG, TAG, "pauseVPN: Pausing VPN with nonetwork action");
            management.pause(OpenVPNManagement.pauseReason.noNetwork);
        }

    }

    /**
     * Has no null checks. It requires a bound service whose management interface exists, which the
     * connectivity callback assumes whenever the status is LEVEL_VPNPAUSED.
     */
    public void resumeVPN()
    {
        Crashlytics.log(Log.DEBUG, TAG, "resumeVPN: Resuming VPN with user resume action");
        mOpenVPNService.getManagement().resume();
    }

    /**
     * Start the VPN connection
     *
     * @param activeServer VPN server to connect to
     */
    public void startVPN(VPNServer activeServer)
    {
        // Steps run in this order: build and save the profile, check permission, launch, bind,
        // then record the server. An early return leaves activeServer unchanged and binds nothing.
        Crashlytics.log(Log.DEBUG, TAG, "startVPN: Request to start VPN connection  to: " + activeServer.getCity() + ", " + activeServer.getCountry());

        VpnProfile profile = createVPNProfile(activeServer);
        if (profile == null)
        {
            Crashlytics.log(Log.ERROR, TAG, "startVPN: Unable to save VPN profile to ProfileManager. Not continuing with VPN start");
            return;
        }
        // The profile is already saved to ProfileManager at this point, even if permission is
        // missing.
        if (!prepareVpnConnection())
        {
            Crashlytics.log(Log.ERROR, TAG, "startVPN: Manually connect in Connect Activity via Connect button and  grant permission");
            return;
        }

        Crashlytics.log(Log.DEBUG, TAG, "startVPN: starting VPN connection ");
        VPNLaunchHelper.startOpenVpn(profile, ApplicationManager.getInstance());

        startVPNService();
        // Set only after a launch, so after a failed start getActiveServer still returns the
        // earlier server.
        this.activeServer = activeServer;
    }

    private boolean prepareVpnConnection()
    {
        Crashlytics.log(Log.DEBUG, TAG, "prepareVpnConnection: Preparing VPN Connection, creating Permission Request Intent");
        // VpnService.prepare returns null once the user has granted VPN consent. A non-null Intent
        // needs an Activity to show it, and this helper starts none.
        Intent intent = VpnService.prepare(applicationManager);
        if (intent != null)
        {
            Crashlytics.log(Log.ERROR, TAG, "prepareVpnConnection: Unable to proceed. Permission to connect to VPN has not been granted. Manually connect to VPN to get permission request,and grant the permission.");
            return false;
        } else
        {
            Crashlytics.log(Log.DEBUG, TAG, "prepareVpnConnection: Permission already granted");
            return true;
        }
    }

    private VpnProfile createVPNProfile(VPNServer newServer)
    {
        // getBytes() and the InputStreamReader both use the platform default charset, so the bytes
        // decode back to the same text.
        byte[] vpnConfigAsBytes = newServer.getConfigWithValues().getBytes();
        InputStreamReader is = new InputStreamReader(new ByteArrayInputStream(vpnConfigAsBytes));
        VpnProfile profile = null;

        ConfigParser parser = new ConfigParser();
        try
        {
            Crashlytics.log(Log.DEBUG, TAG, "startVPN: Parsing VPN config with ConfigParser");
            parser.parseConfig(is);

            Crashlytics.log(Log.DEBUG, TAG, "startVPN: Create VPNProfile from ConfigParser");
            profile = parser.convertProfile();

        } catch (ConfigParseError e)
        {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "startVPN: Unable to parse config" + e.toString());
            return null;

        } catch (IOException e)
        {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "startVPN: IOException occurred during config parsing" + e.toString());
            return null;
        }

        // These values replace whatever the parsed config set. For example, server id 7 is named
        // with the app name followed by " VPN #7".
        profile.mServerName = newServer.getHostname();
        profile.mName = applicationManager.getResources().getString(R.string.app_name) + " VPN #" + newServer.getServerId();


        // The stored credentials are copied into the profile before it is saved, so the saved
        // profile carries them.
        VPNCredentials vpnCredentials = applicationManager.getDefaultSettings().getUserData().getVpnCredentials();

        profile.mUsername = vpnCredentials.getUsername();
        profile.mPassword = vpnCredentials.getPassword();

        ProfileManager profileManager = ProfileManager.getInstance(ApplicationManager.getInstance());
        // The profile saved here is the same object that startVPN passes to VPNLaunchHelper.
        profileManager.addProfile(profile);
        return profile;
    }

    /***
     * Switches to the given VPN server. If the OpenVPN service is not bound and no connection
     * exists, the new server is started directly; otherwise the current connection is stopped first.
     */
    public void switchVPNServer(final VPNServer newServer)
    {
        Crashlytics.log(Log.DEBUG, TAG, "switchVPNServer: Stopping current VPN connection");
        // There are four outcomes. With no service and status NOTCONNECTED, the new server starts
        // directly. With no service and any other status, a toast is shown. With a service but no
        // management interface, the method only logs. Otherwise the current connection is stopped,
        // the timer is reset, the server is validated and then started.
        if (mOpenVPNService == null)
        {
            if (lastConnectionStatus == ConnectionStatus.LEVEL_NOTCONNECTED)
                startVPN(newServer);
            else
            {
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), applicationManager.getString(R.string.cannot_switch_servers), Toast.LENGTH_SHORT).show();
            }
        } else
        {
            OpenVPNManagement management = mOpenVPNService.getManagement();
            if (management == null)
            {
                Crashlytics.log(Log.ERROR, TAG, "mOpenVPNService (not null) Management interface is null. Cannot stop VPN to switch to new VPN.");

            } else
            {
                // Unlike stopVPN, this does not unbind, so openVPNServiceBoundState stays true.
                management.stopVPN(true);
                startTime = 0;
                Crashlytics.log(Log.DEBUG, TAG, "switchVPNServer: Starting new connection");
                // Validity is checked only on this branch and only after stopping. An invalid
                // server leaves the old connection stopped and nothing started.
                if (!newServer.isValid())
                {
                    Crashlytics.log(Log.DEBUG, TAG, "New Server is not valid. Fields are missing.");
                    return;
                }
                startVPN(newServer);
            }
        }
    }

    public VPNServer getActiveServer()
    {
        return activeServer;
    }

    /**
     * Along with setLastConnectionStatus, this exposes the value that the connectivity callback
     * and switchVPNServer decide on.
     */
    public ConnectionStatus getLastConnectionStatus()
    {
        return lastConnectionStatus;
    }

    /**
     * Returns raw epoch milliseconds, or 0 when no timer is running.
     */
    public long getStartTime()
    {
        return startTime;
    }

    public void setLastConnectionStatus(ConnectionStatus lastConnectionStatus)
    {
        this.lastConnectionStatus = lastConnectionStatus;
    }

    /**
     * For example, if startTime is 3,725,000 ms in the past, millisToTime gives 01:02:05.
     */
    public String getDuration()
    {
        // 00:00:00 until startDurationTimer() runs, and after a stop or switch (startTime 0).
        return TimeDateHelper.millisToTime(startTime == 0 ? 0 : System.currentTimeMillis() - startTime);
    }

    /**
     * Overwrites any earlier value, so calling this again restarts the count from zero.
     */
    public void startDurationTimer()
    {
        this.startTime = System.currentTimeMillis();
    }
}
