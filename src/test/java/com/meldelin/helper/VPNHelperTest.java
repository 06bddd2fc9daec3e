/*
 * Tests VPNHelper's connection status on an emulated VPN service. One test follows a connected
 * tunnel as the network drops and returns, expecting paused and then connected again. The other
 * feeds a server three broken configs, which must leave no active server and a not-connected
 * status, then restores the original config and expects it to connect.
 */
package com.meldelin.helper;


import com.meldelin.VpnTestBase;
import com.meldelin.models.ServerType;
import com.meldelin.models.VPNServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowVpnService;

import de.blinkt.openvpn.core.VpnStatus.ConnectionStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class VPNHelperTest extends VpnTestBase {

    @Test
    public void losingTheNetworkPausesAndRegainingItResumes() {
        signIn("demo");
        connect(open("2", "Free"));
        advance(1000);
        VPNHelper helper = app.getVPNHelper();
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, helper.getLastConnectionStatus());
        network(false);
        advance(1000);
        assertEquals(ConnectionStatus.LEVEL_VPNPAUSED, helper.getLastConnectionStatus());
        network(true);
        advance(1000);
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, helper.getLastConnectionStatus());
    }

    @Test
    public void configsTheParserRefusesStartNoTunnel() {
        signIn("demo");
        // With Robolectric, a null prepare result stands for VPN permission already granted, so
        // startVPN does not wait for a consent screen.
        ShadowVpnService.setPrepareResult(null);
        VPNHelper helper = app.getVPNHelper();
        VPNServer server = app.getServerCollection(ServerType.Free).findById("1");
        String config = server.getConfig();
        // The three variants drop every "remote" line, swap the tun device for tap, and remove the
        // line that closes the CA block. Only the first is a regex replace.
        for (String refused : new String[]{config.replaceAll("remote .*\n", ""), config.replace("dev tun", "dev tap"),
                config.replace("</ca>\n", "")}) {
            server.setConfig(refused);
            helper.startVPN(server);
            advance(1000);
            assertNull(helper.getActiveServer());
            assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, helper.getLastConnectionStatus());
        }
        // All variants are set on the same server object, so the original config has to be put
        // back before the last start.
        server.setConfig(config);
        helper.startVPN(server);
        advance(1000);
        // assertSame requires the helper to hold this exact instance, not a copy.
        assertSame(server, helper.getActiveServer());
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, helper.getLastConnectionStatus());
    }
}
