/*
 * Starts the app as the launcher would, from the package's launch intent, and checks that without
 * a stored token the splash hands over to the login screen with its fields shown.
 */
package com.meldelin.activities;

import android.app.Activity;
import android.content.Intent;

import com.meldelin.AppTestBase;
import com.meldelin.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase {

    private ActivityController<? extends Activity> launchFromManifest() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent resolved from the manifest must name SplashActivity.
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return launchController(launcher);
    }

    @Test
    public void withoutTokenSplashHandsOverToLogin() {
        ActivityController<? extends Activity> splash = launchFromManifest();
        // With no token, the splash finishes during setup.
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy(); // as Android does once the splash has finished
        // follow waits for the intent the splash started and launches that screen.
        Activity login = follow();
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.txtUsername).isShown());
        assertTrue(login.findViewById(R.id.txtPassword).isShown());
        assertTrue(login.findViewById(R.id.btnSignIn).isShown());
        assertFalse(app.getDefaultSettings().getUserData().isAuthenticated());
    }
}
