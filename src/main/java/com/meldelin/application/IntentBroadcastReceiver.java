/*
 * Routes broadcast intents to application actions. On boot it can sign in and open the start
 * screen. For the pause, resume, start-last-server and disconnect actions it drives the VPNHelper
 * held by the ApplicationManager singleton. Every branch reads that singleton, so it must already
 * hold settings and, for the VPN actions, a helper. When the helper or a server is missing, the
 * branch logs to Crashlytics or shows a toast instead of acting. Null actions and actions not
 * listed are ignored.
 */
package com.meldelin.application;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.RequiresPermission;
import android.util.Log;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.helper.VPNHelper;
import com.meldelin.models.VPNServer;
import com.crashlytics.android.Crashlytics;

public class IntentBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = IntentBroadcastReceiver.class.getSimpleName();

    /**
     * Runs once for each delivered broadcast. The switch compares the action with the boot action,
     * three ApplicationManager action constants and the OpenVPN disconnect string.
     */
    @RequiresPermission(Manifest.permission.RECEIVE_BOOT_COMPLETED) @Override
    public void onReceive(Context context, Intent intent) {
        Crashlytics.log(Log.DEBUG, TAG, "onReceive: Boot Complete notification");

        ApplicationManager applicationManager = ApplicationManager.getInstance();


        String action = intent.getAction();
        if (action != null){
            switch (intent.getAction()) {
                case Intent.ACTION_BOOT_COMPLETED:

                    Crashlytics.log(Log.DEBUG, TAG, "onReceive: Received ACTION_BOOT_COMPLETED Action");

                    // The boot case does anything only when the launch-on-boot preference is set;
                    // otherwise it just breaks.
                    if (applicationManager.getDefaultSettings().getPrefLaunchOnBoot().get()) {

                        Crashlytics.log(Log.DEBUG, TAG, "onReceive: App has Launch On Boot set, launching app");

                        // quickStart's result only selects the log line. The start intent is
                        // launched either way.
                        boolean signedIn = applicationManager.quickStart();

                        if (signedIn) {
                            Crashlytics.log(Log.DEBUG, TAG, "onReceive: Startup success");
                        } else {
                            Crashlytics.log(Log.DEBUG, TAG, "onReceive: No valid login detected, going to login page");
                        }

                        applicationManager.startActivity(applicationManager
                                .getStartIntent(context));
                        }
                    break;


                case ApplicationManager.ACTION_PAUSE_VPN:

                    Crashlytics.log(Log.DEBUG, TAG, "onReceive: Received ACTION_PAUSE_VPN Action");

                    VPNHelper vpnHelper = applicationManager.getVPNHelper();
                    // With no helper the case ends without pausing and only logs the error.
                    if (vpnHelper == null) {

                        Crashlytics.log(Log.ERROR, TAG, "VPNHelper is null. This should not happen since we are pausing a " +
                                "connection which cannot establish on its own, i.e. something happened to the Application instance");
                        break;
                    }

                    vpnHelper.pauseVPN(true);
                    break;
                case ApplicationManager.ACTION_RESUME_VPN:

                    Crashlytics.log(Log.DEBUG, TAG, "onReceive: Received ACTION_RESUME_VPN Action");

                    VPNHelper resumeHelper = applicationManager.getVPNHelper();
                    // Resuming needs both the helper and its OpenVPN service. If either is null,
                    // the user sees the unable-to-resume toast instead.
                    if(resumeHelper != null && resumeHelper
                            .getOpenVPNService() != null){

                        resumeHelper
                                .resumeVPN();

                    } else {
                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        // The application instance serves as the Context for both the toast and
                        // its string lookup.
                        Toast.makeText(ApplicationManager.getInstance(),
                                ApplicationManager.getInstance().getString(R.string.unable_to_resume_vpn),
                                Toast.LENGTH_SHORT).show();
                    }


                    break;

                case ApplicationManager.ACTION_START_LAST_VPN:

                    Crashlytics.log(Log.DEBUG, TAG, "onReceive: Received ACTION_START_LAST_VPN Action");

                    // Unlike the boot case, the sign-in result is not checked here. The connection
                    // attempt depends only on a saved last server and an existing helper.
                    applicationManager.quickStart();
                    VPNServer server = applicationManager
                            .getDefaultSettings()
                            .getLastConnectedServer();

                    if (server != null) {
                        VPNHelper helper = ApplicationManager.getInstance().getVPNHelper();
                        if (helper != null) {
                            helper.startVPN(server);
                        } else {

                            Crashlytics.log(Log.ERROR, TAG, "Attempt to start VPN connection before VPNHelper has been initialized.");
                            // Without a helper no connection is attempted. The support service is
                            // checked only to add a second error line.
                            if (ApplicationManager.getInstance().getSupportService() == null) {
                                Crashlytics.log(Log.ERROR, TAG, "Support Service is null. VPNHelper not initialized, nor is the " +
                                        "SupportService while trying to StopVPN. This is a problem.");
                            }
                        }
                    } else {
                        // When no last connected server is saved there is nothing to connect to,
                        // and the unable-to-connect toast is shown.
                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        Toast.makeText(ApplicationManager.getInstance(),
                                ApplicationManager.getInstance().getString(R.string.toast_unable_to_connect),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;

                // A literal action string rather than an ApplicationManager constant. It stops the
                // VPN through the same helper and logs the same way when the helper is absent.
                case "de.blinkt.openvpn.DISCONNECT_VPN":

                    Crashlytics.log(Log.DEBUG, TAG, "onReceive: Received DISCONNECT_VPN Action");

                    VPNHelper helper = ApplicationManager.getInstance().getVPNHelper();
                    if (helper != null) {
                        helper.stopVPN();
                    } else {

                        Crashlytics.log(Log.ERROR, TAG, "Attempt to disconnect from VPN before VPNHelper has been initialized.");
                        if (ApplicationManager.getInstance().getSupportService() == null) {
                            Crashlytics.log(Log.ERROR, TAG, "Support Service is null. VPNHelper not initialized, nor is the " +
                                    "SupportService while trying to StopVPN. This is a problem.");
                        }
                    }
                    break;
            }
        }
    }
}
