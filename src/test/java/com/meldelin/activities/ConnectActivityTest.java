package com.meldelin.activities;

import android.content.Intent;
import android.widget.ImageView;

import com.meldelin.R;
import com.meldelin.VpnTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static com.meldelin.activities.LoginTest.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectActivityTest extends VpnTestBase {

    @Test
    public void connectShowsTheConnectionSwitchesServerAndDisconnects() {
        // Signs in as demo with password demo1234 and waits until the lists are cached, so server
        // ids "1" and "2" resolve.
        signIn("demo");
        // The stand-in opens no tunnel, so the location API would go on reporting this machine
        // (127.0.0.1, Netherlands) over the server's address and flag.
        app.getSupportService().stopLocationUpdaterTimerTask();
        // Lets any location reply already under way land before the screen opens.
        idle(300);
        ConnectActivity screen = open("1", "Free");
        assertEquals("Frankfurt", text(screen, R.id.lblCity));
        connect(screen);
        advance(3000);
        assertEquals(app.getString(R.string.disconnect_button), text(screen, R.id.btnConnect));
        assertTrue(screen.findViewById(R.id.lblDuration).isShown());
        // The duration reads as two digits each for hours, minutes and seconds, for example
        // 00:00:03.
        assertTrue(text(screen, R.id.lblDuration).matches("\\d\\d:\\d\\d:\\d\\d"));
        assertTrue(screen.findViewById(R.id.layout_connection_speed).isShown());
        assertEquals("4.0 kB/s", text(screen, R.id.down_speed_value));
        assertEquals("1.0 kB/s", text(screen, R.id.up_speed_value));
        // The flag is checked by the resource it was created from, R.drawable.de for the Frankfurt
        // server.
        assertEquals(R.drawable.de, shadowOf(((ImageView) screen.findViewById(R.id.imgFlag)).getDrawable()).getCreatedFromResId());
        final ConnectActivity connected = screen;
        // The ping comes from background work, so it is polled rather than asserted at once.
        waitFor(() -> text(connected, R.id.lblServerPing).matches("\\d+ms"));
        // The notification title begins with city, country code and the server id in "(#1)".
        assertTrue(notice(), notice().startsWith("Frankfurt, DE (#1) "));

        // Picking Amsterdam in the server list while connected and confirming the switch
        screen = open(new Intent(app, ConnectActivity.class).putExtra("SELECTED_SERVER", "2")
                .putExtra("SELECTED_SERVER_TYPE", "Free").putExtra("SWITCH_SERVER", true));
        // With SWITCH_SERVER set, server "2" takes over with no consent tap. One second moves the
        // IP label and the notification to Amsterdam.
        advance(1000);
        assertEquals("127.0.0.2", text(screen, R.id.lblIP));
        assertTrue(notice(), notice().startsWith("Amsterdam, NL (#2) "));
        assertEquals(app.getString(R.string.disconnect_button), text(screen, R.id.btnConnect));

        // Tapping the same button while connected disconnects.
        screen.findViewById(R.id.btnConnect).performClick();
        advance(500);
        assertEquals(app.getString(R.string.connect_button), text(screen, R.id.btnConnect));
        assertFalse(screen.findViewById(R.id.lblDuration).isShown());
        assertFalse(screen.findViewById(R.id.layout_connection_speed).isShown());
        // A logo scale of about 1 shows that the connect animation has ended.
        assertEquals(1f, screen.findViewById(R.id.logo_animation).getScaleX(), 0.01f);
    }

    @Test
    public void premiumServerOnFreeAccountAndRefusedConsentDoNotConnect() throws Exception {
        signIn("premium");
        // The account turns non-premium on the server after sign-in, and the updater task
        // refetches it until the local subscription data agrees.
        server.getAccount("premium").put("isPremium", "0");
        app.startSubscriptionUpdaterTask();
        waitFor(() -> !app.getDefaultSettings().getSubscriptionData().isPremiumSubscription());

        ConnectActivity screen = open("11", "Premium");
        // A premium server on a free account gives a dialog and never asks for VPN consent.
        screen.findViewById(R.id.btnConnect).performClick();
        assertEquals(app.getString(R.string.premium_server_selected), dialogMessage());
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        screen = open("1", "Free");
        screen.findViewById(R.id.btnConnect).performClick();
        ShadowActivity.IntentForResult consent = shadowOf(screen).getNextStartedActivityForResult();
        assertNotNull(consent);
        // Refusing the consent intent must show the denied dialog.
        shadowOf(screen).receiveResult(consent.intent, ConnectActivity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.dialog_vpn_denied_desc), dialogMessage());

        advance(1000);
        // Even after a second no server is active, and the button offers Connect again.
        assertNull(app.getVPNHelper().getActiveServer());
        assertEquals(app.getString(R.string.connect_button), text(screen, R.id.btnConnect));
    }

    @Test
    public void withoutLastServerPickAServerOpensServerList() {
        signIn("demo");
        // With no last server saved, the start intent's screen asks the user to pick a server.
        ConnectActivity screen = open(app.getStartIntent(app));
        assertEquals(app.getString(R.string.pick_a_server), text(screen, R.id.btnConnect));
        // Dropping and restoring the network must leave the button enabled.
        network(false);
        idle(100);
        network(true);
        idle(100);
        assertTrue(screen.findViewById(R.id.btnConnect).isEnabled());
        screen.findViewById(R.id.btnConnect).performClick();
        assertEquals(ServerSelectorActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void connectingTellsTheApi() {
        signIn("demo");
        connect(open("1", "Free"));
        advance(1000);
        // The API server records the connection as user and server id, "demo 1".
        waitFor(() -> server.getConnections().contains("demo 1"));
    }

    @Test
    public void aClosedScreenHearsNoMorePings() {
        signIn("demo");
        // The screen is opened and destroyed before any ping reply arrives.
        ActivityController<ConnectActivity> closed = Robolectric.buildActivity(ConnectActivity.class).setup();
        closed.pause().stop().destroy();
        app.getSupportService().onReply("127.0.0.1", 4321);
        idle(100);
        assertNotEquals("4321ms", text(closed.get(), R.id.lblServerPing));
    }
}
