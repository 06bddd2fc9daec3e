/*
 * Walks first-launch onboarding in PermissionRequestActivity after a real login. The steps are the
 * intro, a please-note dialog, the VPN connection step and the complete step. From there the user
 * either goes to the start intent or takes the tutorial through WebPromoActivity, the server list
 * and the connect screen. walkToComplete is the shared path. The other tests check the settings it
 * writes, going back one step at a time, and recreation that keeps the current step and its button
 * text.
 */
package com.meldelin.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;

import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.helper.DrawerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class OnboardingTest extends AppTestBase {

    /** First launch as the user meets it: login, then onboarding walked up to its complete step. */
    private Activity walkToComplete() {
        // Logs in through the screen so the first-launch setting is still true and onboarding
        // follows.
        LoginTest.typeAndSignIn("demo", "demo1234");
        Activity a = follow();
        assertTrue(screen(a), screen(a).contains(app.getString(R.string.permissions_intro)));
        // Back on the first step stays on that step instead of leaving.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertTrue(screen(a).contains(app.getString(R.string.permissions_intro)));
        Button next = a.findViewById(R.id.btnPermissionNext);
        next.performClick();
        // The first Next shows a note dialog, and its positive button moves on to the VPN step.
        assertEquals(app.getString(R.string.dialog_permissions_please_note), LoginTest.dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertTrue(screen(a).contains(app.getString(R.string.onboarding_vpn_connection_desc)));
        next.performClick();
        idle(50);
        assertTrue(screen(a).contains(app.getString(R.string.permissions_complete)));
        return a;
    }

    @Test
    public void walkEndsInStartIntent() {
        Activity a = walkToComplete();
        // Next on the complete step starts ConnectActivity and records onboarding and tutorial as
        // done.
        a.findViewById(R.id.btnPermissionNext).performClick();
        Intent start = nextStarted();
        assertEquals(ConnectActivity.class.getName(), start.getComponent().getClassName());
        assertFalse(app.getDefaultSettings().getPrefFirstTimeLaunch().get());
        assertTrue(app.getDefaultSettings().getPrefTutorialComplete().get());
    }

    @Test
    public void tutorialRunsOverPromoServersAndConnect() {
        // Takes the tutorial instead of finishing.
        walkToComplete().findViewById(R.id.btnTakeTutorial).performClick();
        Activity promo = follow();
        assertTrue(promo instanceof WebPromoActivity);
        // The tutorial texts appear in the order tutorial_2, tutorial_5, tutorial_7, each
        // dismissed with its button. After the last one none of them remains.
        for (int tut : new int[]{R.string.tutorial_2, R.string.tutorial_5, R.string.tutorial_7}) {
            assertTrue(screen(promo), screen(promo).contains(app.getString(tut)));
            promo.findViewById(R.id.button).performClick();
            idle(50);
        }
        assertFalse(screen(promo).contains(app.getString(R.string.tutorial_7)));
        DrawerTest.click(promo, ServerSelectorActivity.ID);
        Activity servers = follow();
        assertTrue(screen(servers), screen(servers).contains(app.getString(R.string.tutorial_12)));
        // Dismissing tutorial_12 lets the list load. Tapping its first entry opens the connect
        // screen at tutorial_13.
        servers.findViewById(R.id.button).performClick();
        ListView list = servers.findViewById(R.id.listViewServers);
        waitFor(() -> list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        Activity connect = follow();
        assertTrue(screen(connect), screen(connect).contains(app.getString(R.string.tutorial_13)));
        // The tutorial counts as complete only once the connect screen is left with Back.
        assertFalse(app.getDefaultSettings().getPrefTutorialComplete().get());
        connect.onBackPressed();
        assertTrue(app.getDefaultSettings().getPrefTutorialComplete().get());
    }

    @Test
    public void backReturnsOneStepWithItsButtonAndNext() {
        Activity a = walkToComplete();
        Button next = a.findViewById(R.id.btnPermissionNext);
        a.onBackPressed();
        assertTrue(screen(a).contains(app.getString(R.string.onboarding_vpn_connection_desc)));
        // The VPN step's button reads "continue", while the intro's reads "next".
        assertEquals(app.getString(R.string._continue), next.getText().toString());
        a.onBackPressed();
        assertTrue(screen(a).contains(app.getString(R.string.permissions_intro)));
        assertEquals(app.getString(R.string.next), next.getText().toString());
        Dialog shown = ShadowDialog.getLatestDialog();
        next.performClick();
        // Back to the intro, Next must show a fresh note dialog, not the one shown before.
        assertNotSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void turningTheDeviceKeepsTheStepAndItsButton() {
        // Logs in without the login screen and builds the onboarding directly.
        logIn("demo", "demo1234");
        ActivityController<PermissionRequestActivity> flow = Robolectric.buildActivity(PermissionRequestActivity.class).setup();
        flow.get().findViewById(R.id.btnPermissionNext).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(50);
        // Recreating, as when the device turns, must keep the VPN step. Its description must be
        // directly followed by the "continue" button text in visibleTexts order.
        Activity a = flow.recreate().get();
        assertFalse(screen(a).contains(app.getString(R.string.permissions_intro)));
        assertTrue(screen(a).contains(app.getString(R.string.onboarding_vpn_connection_desc) + " | " + app.getString(R.string._continue)));
        a.findViewById(R.id.btnPermissionNext).performClick();
        idle(50);
        assertTrue(screen(a).contains(app.getString(R.string.permissions_complete)));
    }

    @Test
    public void turningTheDeviceKeepsTheTutorialShown() {
        logIn("demo", "demo1234");
        app.getDefaultSettings().getPrefTutorialComplete().set(false);
        // With the tutorial not complete, a recreated promo screen must still show tutorial_2.
        Activity promo = Robolectric.buildActivity(WebPromoActivity.class, app.getStartIntent(app)).setup().recreate().get();
        assertTrue(screen(promo), screen(promo).contains(app.getString(R.string.tutorial_2)));
    }
}
