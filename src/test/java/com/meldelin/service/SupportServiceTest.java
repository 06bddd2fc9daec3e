/*
 * Tests the VPN notification as text, in the form "title / text" with its action buttons in
 * brackets. The first test follows it from disconnected through connected, stopped, restarted,
 * paused and resumed, and then pauses again with the pause-on-disconnect setting off, when no
 * Resume action is offered. The second records the title on every status change while connecting
 * and expects the duration to stay at zero.
 */
package com.meldelin.service;

import android.content.Intent;

import com.meldelin.VpnTestBase;

import de.blinkt.openvpn.core.VpnStatus;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SupportServiceTest extends VpnTestBase {

    private void pause() {
        // setPackage limits the broadcast to receivers in the app's own package.
        app.sendBroadcast(new Intent("com.meldelin.pause_vpn").setPackage(app.getPackageName()));
        advance(500);
    }

    @Test
    public void notificationFollowsTheLevelsAndItsActionsWork() throws Exception {
        signIn("demo");
        assertEquals("Meldelin VPN / VPN disconnected", notice());
        connect(open("1", "Free"));
        advance(3000);
        // matches() must cover the whole text. Passing notice() as the message shows the actual
        // text when the match fails.
        assertTrue(notice(), notice().matches("Frankfurt, DE \\(#1\\) \\d\\d:\\d\\d:\\d\\d / Down 4.0 kB/s \\(total 8.0 kB\\), "
                + "Up 1.0 kB/s \\(total 2.0 kB\\), Ping \\d+ ms \\[Stop]"));

        tap("Stop");
        advance(500);
        assertEquals("Meldelin VPN / VPN disconnected [Start]", notice());
        tap("Start");
        advance(1000);
        assertTrue(notice(), notice().matches("Frankfurt, DE \\(#1\\) .* / Down 0 B, Up 0 B \\[Stop]"));

        pause();
        assertTrue(notice(), notice().endsWith(" / VPN connection paused [Stop] [Resume]"));
        tap("Resume");
        advance(1000);
        assertTrue(notice(), notice().endsWith(" / Down 0 B, Up 0 B [Stop]"));

        app.getDefaultSettings().getPrefPauseVPNonDC().set(false);
        pause();
        assertTrue(notice(), notice().endsWith(" / VPN connection paused [Stop]"));
    }

    @Test
    public void whileConnectingTheDurationIsZero() {
        signIn("demo");
        StringBuilder titles = new StringBuilder();
        VpnStatus.addStateListener((state, message, id, level) -> {
            // The first 29 characters are "Frankfurt, DE (#1) 00:00:00 /", the title plus the
            // separator. Each status change other than not-connected appends them, so four
            // appended copies mean four updates while connecting, all with a zero duration.
            if (level != VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) titles.append(notice(), 0, 29).append('|');
        });
        connect(open("1", "Free"));
        advance(1000);
        assertEquals("Frankfurt, DE (#1) 00:00:00 /|".repeat(4), titles.toString());
    }
}
