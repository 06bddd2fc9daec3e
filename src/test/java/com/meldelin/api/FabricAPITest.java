/*
 * Checks that choosing the exit entry in the navigation drawer finishes the activity and records,
 * through Answers, a MenuExit event carrying the user id and a timestamp.
 */
package com.meldelin.api;

import android.app.Activity;
import android.content.Intent;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.meldelin.AppTestBase;
import com.meldelin.activities.WebPromoActivity;
import com.meldelin.helper.DrawerTest;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class FabricAPITest extends AppTestBase {

    @Test
    public void menuExitSendsQuickEventWithUserAndTimeThenEndsApp() {
        logIn("premium", "premium1234");
        Activity home = launch(new Intent(app, WebPromoActivity.class));
        DrawerTest.click(home, 102);
        assertTrue(home.isFinishing());
        List<CustomEvent> events = Answers.getInstance().getEvents();
        // The exit event is taken as the last one logged, because screens opened earlier may have
        // logged events of their own.
        CustomEvent exit = events.get(events.size() - 1);
        assertEquals("MenuExit", exit.getCustomEventName());
        assertEquals("premium", exit.getCustomAttributes().get("UserID"));
        // Time must match year/month/day hour:minute:second, with a four-digit year and two digits
        // for every other field.
        assertTrue(((String) exit.getCustomAttributes().get("Time")).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }
}
