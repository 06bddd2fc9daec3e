/*
 * Drives LoginActivity against the local API server by filling its fields and tapping sign-in. The
 * tests cover the right password, a refusal from the server, and an empty password that is stopped
 * before any request. typeAndSignIn and dialogMessage are also used by the other screen tests.
 */
package com.meldelin.activities;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.meldelin.AppTestBase;
import com.meldelin.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    /**
     * Returns right after the tap. The request answers asynchronously, so callers wait with follow
     * or waitFor.
     */
    public static LoginActivity typeAndSignIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.txtUsername)).setText(user);
        ((TextView) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown in this test, otherwise the text of the latest
        // dialog's standard message view.
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void rightPasswordSavesUserAndOpensStartIntent() throws Exception {
        // demo with demo1234 matches the seeded account.
        LoginActivity login = typeAndSignIn("demo", "demo1234");
        Activity next = follow();
        // A first login leads on to the permission onboarding.
        assertTrue(next instanceof PermissionRequestActivity);
        assertTrue(login.isFinishing());
        assertEquals("demo", app.getDefaultSettings().getUserData().getUserId());
        // The stored token must equal the one the server holds for the account.
        assertEquals(server.getAccount("demo").getString("apiToken"), app.getDefaultSettings().getUserData().getApiToken());
    }

    @Test
    public void wrongPasswordShowsServersRefusal() {
        LoginActivity login = typeAndSignIn("demo", "wrong");
        waitFor(() -> dialogMessage() != null);
        // The dialog shows the server's own refusal text.
        assertEquals("Wrong user name or password.", dialogMessage());
        assertFalse(login.isFinishing());
        // A failed login leaves the stored token empty.
        assertTrue(app.getDefaultSettings().getUserData().getApiToken().isEmpty());
        // OK on the dialog brings the sign-in button back for another attempt.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertTrue(login.findViewById(R.id.btnSignIn).isShown());
    }

    @Test
    public void emptyPasswordGivesToastAndNoRequest() {
        typeAndSignIn("demo", "");
        // An empty password is caught locally with a toast.
        assertEquals(app.getString(R.string.check_login_details), ShadowToast.getTextOfLatestToast());
        idle(300);
        // After 300 ms there is still no dialog and no started screen, so no request was answered.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(nextStarted());
    }
}
