/*
 * Drives the sign-up screen through its four text fields and its button, then checks what the user
 * is shown and what the server holds. signUp builds a fresh activity for each attempt, fills the
 * fields and clicks the button. awaitDialog and LoginTest.dialogMessage read the outcome dialog,
 * and ShadowToast reads the validation toasts. A successful sign-up is followed end to end: the
 * confirmation dialog's positive button leads to the login screen, and the new credentials then
 * log in through the API.
 */
package com.meldelin.activities;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.TextView;

import com.meldelin.AppTestBase;
import com.meldelin.R;
import com.meldelin.api.APICommunicator;
import com.meldelin.models.UserData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignUpTest extends AppTestBase {

    /**
     * Each call builds a new activity through the full create, start and resume setup, so no field
     * text carries over between calls. The click happens before the method returns, so the caller
     * sees the state right after validation or right after the request has started.
     */
    private SignUpActivity signUp(String id, String email, String password, String confirm) {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.edtUserId)).setText(id);
        ((TextView) activity.findViewById(R.id.edtUserEmail)).setText(email);
        ((TextView) activity.findViewById(R.id.edtPassword)).setText(password);
        ((TextView) activity.findViewById(R.id.edtConfirmPassword)).setText(confirm);
        activity.findViewById(R.id.btnSignup).performClick();
        return activity;
    }

    private static AlertDialog awaitDialog() {
        // The sign-up request answers on another thread, so the dialog can appear only after a
        // delay; waitFor polls until a dialog exists.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newUserSignsUpThenLogsIn() {
        signUp("alice", "alice@example.org", "secret12", "secret12");
        AlertDialog dialog = awaitDialog();
        assertEquals("Account created, you can now log in.", LoginTest.dialogMessage());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(follow() instanceof LoginActivity);
        // Logging in directly through the API, not through the UI, shows that the server stored
        // the password exactly as it was typed.
        UserData user = APICommunicator.tryLogin("alice", "secret12");
        assertFalse(user.isError());
        assertFalse(user.getApiToken().isEmpty());
    }

    @Test
    public void takenUserIdShowsServersError() {
        // The id demo is the account the other tests log in with, so it already exists on the
        // server.
        signUp("demo", "other@example.org", "secret12", "secret12");
        awaitDialog();
        assertEquals("That user id or e-mail address is already registered.", LoginTest.dialogMessage());
    }

    @Test
    public void generatedPasswordNeedsNoPasswordFields() {
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        ((CheckBox) activity.findViewById(R.id.chkGenerateCheckbox)).setChecked(true);
        // Checking the box disables the password field, and the sign-up below then succeeds with
        // both password fields left empty.
        assertFalse(activity.findViewById(R.id.edtPassword).isEnabled());
        ((TextView) activity.findViewById(R.id.edtUserId)).setText("bob");
        ((TextView) activity.findViewById(R.id.edtUserEmail)).setText("bob@example.org");
        activity.findViewById(R.id.btnSignup).performClick();
        awaitDialog();
        assertTrue(LoginTest.dialogMessage().startsWith("Account created"));
        // The account exists on the server even though no password was typed.
        assertTrue(server.getAccount("bob") != null);
    }

    @Test
    public void fieldChecksShowTheirToasts() {
        // Each call opens a new activity, so each toast comes from a single failed check: an empty
        // id, an empty e-mail, mismatched passwords, then both passwords empty.
        signUp("", "a@example.org", "x", "x");
        assertEquals(app.getString(R.string.signup_enter_user_id), ShadowToast.getTextOfLatestToast());
        signUp("carol", "", "x", "x");
        assertEquals(app.getString(R.string.signup_enter_useremail), ShadowToast.getTextOfLatestToast());
        signUp("carol", "c@example.org", "x", "y");
        assertEquals(app.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());
        signUp("carol", "c@example.org", "", "");
        assertEquals(app.getString(R.string.signup_enter_password_and_confirm), ShadowToast.getTextOfLatestToast());
        // After a pause for any request still in flight, none of the four attempts has created
        // carol.
        idle(200);
        assertEquals(null, server.getAccount("carol"));
    }
}
