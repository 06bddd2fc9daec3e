/*
 * Sends the broadcasts the app's receiver handles and checks how it reacts to each. Boot starts
 * the connect screen only after launch-on-boot is set. The resume and start-last actions show an
 * error toast when no VPN can be used, and pause leaves the status not connected.
 */
package com.meldelin.application;

import android.content.Intent;

import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.activities.ConnectActivity;

import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class IntentBroadcastReceiverTest extends AppTestBase {

    private void send(String action) {
        // Setting the package limits the broadcast to this app's receivers; the idle then gives
        // the handler time to run.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle(200);
    }

    @Test
    public void bootOpensTheStartIntentOnlyWithLaunchOnBootAndVpnActionsNeedAVpn() {
        logIn("demo", "demo1234");
        send(Intent.ACTION_BOOT_COMPLETED);
        // With the preference still off, boot starts nothing.
        assertNull(nextStarted());
        app.getDefaultSettings().getPrefLaunchOnBoot().set(true);
        send(Intent.ACTION_BOOT_COMPLETED);
        Intent started = nextStarted();
        assertEquals(ConnectActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from a receiver needs the new-task flag, because there is no
        // activity task to start it in.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

        send("com.meldelin.resume_vpn");
        assertEquals(app.getString(R.string.unable_to_resume_vpn), ShadowToast.getTextOfLatestToast());
        send("com.meldelin.start_last_vpn");
        assertEquals(app.getString(R.string.toast_unable_to_connect), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pauseWithNoVpnRunningDoesNothing() {
        logIn("demo", "demo1234");
        // Starts what runs after login, so the pause arrives as it would in a logged-in session.
        app.initPostLoginProcesses();
        send("com.meldelin.pause_vpn");
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, app.getVPNHelper().getLastConnectionStatus());
    }
}
