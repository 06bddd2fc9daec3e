package com.meldelin;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.meldelin.application.SettingsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test: the README's start command. Starts the app as its manifest does (launcher intent,
 * real ApplicationManager), with API_SERVER set from -Dapi, follows the screens it opens and prints
 * the one it reaches. With -Duser and -Dpassword it signs in on the login screen first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void start() {
        android.content.Context app = RuntimeEnvironment.getApplication();
        AppTestBase.prepareHost(System.getProperty("api", SettingsManager.DEFAULT_API_SERVER));
        ActivityController<? extends Activity> shown = AppTestBase.launchController(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shown = followAll(shown);
        Activity activity = shown.get();
        if (System.getProperty("user") != null && activity.findViewById(R.id.txtUsername) != null) {
            ((TextView) activity.findViewById(R.id.txtUsername)).setText(System.getProperty("user"));
            ((TextView) activity.findViewById(R.id.txtPassword)).setText(System.getProperty("password", ""));
            activity.findViewById(R.id.btnSignIn).performClick();
            activity = followAll(shown).get();
        }
        System.out.println("Screen reached: " + AppTestBase.screen(activity));
    }

    /** Launches each activity the app starts; one that has finished is destroyed, as Android does. */
    private static ActivityController<? extends Activity> followAll(ActivityController<? extends Activity> shown) {
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; ) {
            AppTestBase.idle(200);
            Intent next = AppTestBase.nextStarted();
            if (next != null && next.getComponent() != null) {
                ActivityController<? extends Activity> started = AppTestBase.launchController(next);
                if (shown.get().isFinishing()) shown.pause().stop().destroy();
                shown = started;
                end = System.currentTimeMillis() + 8000;
            }
        }
        return shown;
    }
}
