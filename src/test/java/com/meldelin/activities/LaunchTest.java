package com.meldelin.activities;

import android.app.Activity;
import android.content.Intent;

import com.meldelin.AppTestBase;
import com.meldelin.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTestBase {

    private Activity launchFromManifest() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return launch(launcher);
    }

    @Test
    public void withoutTokenSplashHandsOverToLogin() {
        Activity splash = launchFromManifest();
        assertTrue(splash.isFinishing());
        Activity login = follow();
        assertTrue(login instanceof LoginActivity);
        assertTrue(login.findViewById(R.id.txtUsername).isShown());
        assertTrue(login.findViewById(R.id.txtPassword).isShown());
        assertTrue(login.findViewById(R.id.btnSignIn).isShown());
        assertFalse(app.getDefaultSettings().getUserData().isAuthenticated());
    }
}
