/*
 * Checks that the splash screen, given a stored login, moves on to the next screen in each case
 * tested: after loading its data, when the user leaves during loading and comes back, when the
 * server is down, and when the stored token is unknown to the server. In that last case it sends
 * the user to login instead. Each test logs in first so that a token is stored, then builds the
 * splash and follows the activity it starts.
 */
package com.meldelin.activities;

import android.app.Activity;
import android.widget.TextView;

import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.models.UserData;
import com.meldelin.models.VPNCredentials;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SplashTest extends AppTestBase {

    @Test
    public void withTokenWaitsForDataThenOpensStartIntent() {
        logIn("demo", "demo1234");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity next = follow();
        assertTrue(next instanceof ConnectActivity);
        assertEquals(app.getString(R.string.starting_application),
                ((TextView) splash.findViewById(R.id.lblLoadingStatus)).getText().toString());
        // The subscription data fetched while the splash loads has been saved in settings by the
        // time the splash hands over.
        assertEquals("Free", app.getDefaultSettings().getSubscriptionData().getSubscriptionPlan());
    }

    @Test
    public void leftWhileLoadingAndReturnedStillOpensStartIntent() {
        logIn("demo", "demo1234");
        ActivityController<SplashActivity> splash;
        // Holding the server's monitor keeps it from answering while the splash is paused and
        // stopped. The answer arrives only after the block ends, so the splash has to act on a
        // result that came in while it was stopped.
        synchronized (server) { // the server answers only once the user has left
            splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().stop();
        }
        idle(500);
        // Restarting after the load has finished still has to lead to the connect screen.
        splash.restart().start().resume();
        assertTrue(follow() instanceof ConnectActivity);
    }

    @Test
    public void serverDownWhileOnlineStillLeavesSplash() {
        logIn("demo", "demo1234");
        server.stop();
        Robolectric.buildActivity(SplashActivity.class).setup();
        assertTrue(follow() instanceof ConnectActivity);
    }

    @Test
    public void unknownTokenIsLoggedOut() {
        logIn("demo", "demo1234");
        // Replaces the stored user with the same account but a token the server does not know.
        app.getDefaultSettings().saveLocalStorage(new UserData(true, false, false, "demo", "1001",
                "demo@example.org", "not-a-token", new VPNCredentials("demo", "x")));
        Robolectric.buildActivity(SplashActivity.class).setup();
        Activity next = follow();
        assertTrue(next instanceof LoginActivity);
        assertTrue(app.getDefaultSettings().getUserData().getApiToken().isEmpty());
        // the next sign-in's token is the one the app's requests carry
        LoginTest.typeAndSignIn("premium", "premium1234");
        follow();
        waitFor(() -> app.getDefaultSettings().getSubscriptionData().isPremiumSubscription());
    }
}
