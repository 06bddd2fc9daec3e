package com.meldelin.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.api.APICommunicator;
import com.meldelin.application.ApplicationManager;
import com.meldelin.helper.APIAsyncTask;
import com.meldelin.interfaces.OnAsyncTaskCallback;
import com.meldelin.models.SignUpData;
import com.crashlytics.android.Crashlytics;

/**
 * View for creating a new account
 */
public class SignUpActivity extends AppCompatActivity {

    private static final String TAG = "SignUpActivity";
    //Get the View items declared
    private ProgressBar progressBar;
    private TextView txtPasswordsMismatch;
    private EditText userEmail;
    private EditText userId;
    private CheckBox chkGeneratePassword;
    private EditText password;
    private EditText confirmPassword;
    private Button btnSignup;
    private APIAsyncTask<Void, Void, SignUpData> signupTaskAsync;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        TextView launchLogin = (TextView) findViewById(R.id.lblLoginActivity);
        launchLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Crashlytics.log(Log.DEBUG, TAG, "lblLoginActivity onClick: " +
                        "Finishing current activity and launching LoginActivity");
                // If sign-up is the only activity in the task, finishing would leave nothing to
                // return to, so login is started instead. With NO_HISTORY, login is dropped from
                // the stack once the user leaves it. Otherwise finishing returns to the activity
                // below.
                if (isTaskRoot()) {
                    startActivity(new Intent(SignUpActivity.this, LoginActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                } else {
                    finish();
                }
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        txtPasswordsMismatch = (TextView) findViewById(R.id.lblPasswordMismatch);
        userEmail = (EditText) findViewById(R.id.edtUserEmail);
        userId = (EditText) findViewById(R.id.edtUserId);
        password = (EditText) findViewById(R.id.edtPassword);
        confirmPassword = (EditText) findViewById(R.id.edtConfirmPassword);
        btnSignup = (Button) findViewById(R.id.btnSignup);

        // While still typing check if the passwords match when one textview
        // is typed in first before the other is matched
        // i.e case 1) Type normally switching from password -> confirm error msg always
        // the same
        // i.e case 2) Type confirm first then password error msgs will appear erratic
        // due to changes with the confirm passwords length of the payload
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // A mismatch is shown only once the confirm field has text. Typing the password first
            // therefore shows no error before the second field is filled.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Check only if confirm password has been typed in
                if (!confirmPassword.getText().toString().isEmpty()) {
                    // Check if either the confirm text has been altered or the password text
                    // has been altered that the password section still matches
                    if (confirmPassword.getText().toString().contentEquals(s)) {
                        // If the passwords match hide the not matching msg
                        if (txtPasswordsMismatch.getVisibility() != View.INVISIBLE) {
                            txtPasswordsMismatch.setVisibility(View.INVISIBLE);
                            Crashlytics.log(Log.DEBUG, TAG, "onTextChanged: " +
                                    "hiding txtPasswordsMismatch notification");
                        }
                    } else {
                        // Else show that the passwords don't match
                        if (txtPasswordsMismatch.getVisibility() != View.VISIBLE) {
                            txtPasswordsMismatch.setVisibility(View.VISIBLE);
                            Crashlytics.log(Log.DEBUG, TAG, "onTextChanged: " +
                                    "showing txtPasswordsMismatch notification");
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        confirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // The confirm field re-checks even when it is empty. An empty confirm matches an empty
            // password and hides the message, but an empty confirm against "abc" shows it.
            @Override
            public void afterTextChanged(Editable s) {
                // Show or hide the mismatch msg depending on whether the passwords match
                if (!s.toString().contentEquals(password.getText().toString())) {
                    if (txtPasswordsMismatch.getVisibility() != View.VISIBLE) {
                        txtPasswordsMismatch.setVisibility(View.VISIBLE);
                        Crashlytics.log(Log.DEBUG, TAG, "onTextChanged: " +
                                "showing txtPasswordsMismatch notification");
                    }
                } else {
                    if (txtPasswordsMismatch.getVisibility() != View.INVISIBLE) {
                        txtPasswordsMismatch.setVisibility(View.INVISIBLE);
                        Crashlytics.log(Log.DEBUG, TAG, "onTextChanged: " +
                                "hiding txtPasswordsMismatch notification");
                    }
                }
            }
        });
        // This handler reads chkGeneratePassword, which is only assigned further down in onCreate.
        // That works because no click can arrive before onCreate returns.
        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Run this on button press
                // Check if there's actually a payload attached
                if (userId.getText().length() == 0) {
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(),
                            getString(R.string.signup_enter_user_id), Toast.LENGTH_SHORT).show();
                    return;
                } else if (userEmail.getText().length() == 0) {
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(),
                            getString(R.string.signup_enter_useremail), Toast.LENGTH_SHORT).show();
                    return;
                }
                Crashlytics.log(Log.DEBUG, TAG, "onClick: Signup button clicked");
                // On button press check if the password generator checkbox is clicked
                // otherwise check that the payloads match
                if (!chkGeneratePassword.isChecked()) {
                    // Equality is tested before emptiness, so two empty fields count as matching
                    // and fall through to the enter-password toast.
                    if (!password.getText().toString().
                            equals(confirmPassword.getText().toString())) {
                        Crashlytics.log(Log.DEBUG, TAG, "onClick: " +
                                "Password mismatch, not proceeding");
                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        Toast.makeText(ApplicationManager.getInstance(),
                                getString(R.string.password_mismatch), Toast.LENGTH_SHORT).show();
                        return;
                    } else if (password.getText().length() == 0) {
                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        // If the payloads match and are empty they need to enter a password
                        // or check the password generator box
                        Toast.makeText(ApplicationManager.getInstance(),
                                getString(R.string.signup_enter_password_and_confirm),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Run the payload get in a thread
                Crashlytics.log(Log.DEBUG, TAG, "onClick: Running Signup Task");
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.signing_up),
                        Toast.LENGTH_SHORT).show();

                //Disable everything until result is received
                chkGeneratePassword.setEnabled(false);
                userEmail.setEnabled(false);
                userId.setEnabled(false);
                password.setEnabled(false);
                confirmPassword.setEnabled(false);
                // Each task instance runs once; reset() replaces it with a new one before another
                // attempt.
                signupTaskAsync.runTask();
            }
        });
        // Check if the password generator is clicked
        chkGeneratePassword = (CheckBox) findViewById(R.id.chkGenerateCheckbox);
        chkGeneratePassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // On button press check if its on or off and
                // enable or disable its effects
                if (isChecked) {
                    Crashlytics.log(Log.DEBUG, TAG, "onCheckedChanged: " +
                            "Enabling generate password");
                    // If turning on the password generator remove the password match/not match section
                    // and disable editing
                    txtPasswordsMismatch.setVisibility(View.INVISIBLE);
                    password.setEnabled(false);
                    confirmPassword.setEnabled(false);
                } else {
                    Crashlytics.log(Log.DEBUG, TAG, "onCheckedChanged: " +
                            "Disabling generate password");
                    password.setEnabled(true);
                    confirmPassword.setEnabled(true);
                }
            }
        });
        // The task is built after every view is looked up, because its callbacks use those fields.
        createSignUpTask();
    }

    /**
     * Create the APIAsyncTask that will do the signup request for the user.
     * It needs to be recreated once terminated.
     */
    private void createSignUpTask() {
        // Create an APIAsycnTask for use on button press
        signupTaskAsync = new APIAsyncTask<>(new OnAsyncTaskCallback<Void, Void, SignUpData>() {
            // Run this in a separate thread
            @Override
            public SignUpData doWork(Void... parameters) {
                // Get the password value
                String pass = chkGeneratePassword.isChecked() ? "" : password.getText().toString();
                Crashlytics.log(Log.DEBUG, TAG, "doWork: launch signup API request");
                return APICommunicator.trySignUp(userId.getText().toString(),
                        userEmail.getText().toString(), pass);
            }

            @Override
            public void onProcessUpdate(Void update) {
                // Do nothing
            }

            @Override
            public String getTaskName() {
                return "Signup Task";
            }

            @Override
            public void onPreExecute() {
                Crashlytics.log(Log.DEBUG, TAG, "onPreExecute: " +
                        "Hiding Signup button and showing progress bar");
                // Make the button disappear and show progressbar
                btnSignup.setEnabled(false);
                btnSignup.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            // Run this in the same thread when the APIAsyncTask calls onPostExecute()
            @Override
            public void onPostExecute(SignUpData result) {
                Crashlytics.log(Log.DEBUG, TAG, "onPostExecute: Signup result received");
                try {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(SignUpActivity.this);
                    // Use the themed icon lookup on 5.0 or higher
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder.setIcon(getResources().getDrawable(
                                R.drawable.ic_launcher, getTheme()));
                    } else {
                        builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
                    }

                    // A null result gets a generic error with the website sign-up text appended to
                    // it. OK resets the form for another try.
                    if (result == null) {
                        Crashlytics.log(Log.ERROR, TAG,
                                "onPostExecute: SignUp result is null");
                        // If result is null show and error
                        builder.setTitle("Error").setMessage(getString(
                                R.string.signup_error_dialog_message) +
                                getString(R.string.website_signup)).setPositiveButton(
                                R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        //Reset for input
                                        reset();
                                    }
                                });
                    } else {
                        // The server's message is shown as the body for both the error and the
                        // success case.
                        builder.setMessage(result.getMessage());
                        if (result.isError()) {
                            Crashlytics.log(Log.DEBUG, TAG, "onPostExecute: " +
                                    "SignUp result has an error\nMessage: " + result.getMessage());
                            builder.setTitle(getString(R.string.error_dialog));
                            builder.setNegativeButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // If error try again reset all views
                                            reset();
                                        }
                                    });
                        } else {
                            Crashlytics.log(Log.DEBUG, TAG, "onPostExecute: SignUp result success");
                            // If success offer to launch the LoginActivity
                            Crashlytics.log(Log.DEBUG,TAG,"onPostExecute: Setting first time launch true");
                            // On success the first-time-launch preference is stored as true before
                            // the dialog is shown.
                            ApplicationManager.getInstance().getDefaultSettings()
                                    .getPrefFirstTimeLaunch().set(true);
                            builder.setTitle(getString(R.string.success));
                            builder.setPositiveButton(R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Crashlytics.log(Log.DEBUG, TAG,
                                                    "onClick: Finishing dialog, finish Signup activity, " +
                                                            "launching login activity");
                                            // Same rule as the login link: start login when this
                                            // is the task root, otherwise finish back to the
                                            // activity below.
                                            if (isTaskRoot()) {
                                                startActivity(new Intent(SignUpActivity.this,
                                                        LoginActivity.class)
                                                        .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                                            } else {
                                                finish();
                                            }
                                        }
                                    });
                        }
                    }
                    builder.create().show();

                } catch (Exception e) {
                    Crashlytics.log(Log.DEBUG, TAG, "Unable to display dialog");
                    e.printStackTrace();
                    Toast.makeText(SignUpActivity.this, getString(R.string.please_try_again),
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled() {
                // Do nothing
            }
        });
    }

    /**
     * Re-enables input after a failed attempt. The password fields are re-enabled only while
     * generate is unchecked, keeping the same rule as the checkbox listener.
     */
    private void reset() {
        chkGeneratePassword.setEnabled(true);
        userEmail.setEnabled(true);
        userId.setEnabled(true);
        if (!chkGeneratePassword.isChecked()) {
            password.setEnabled(true);
            confirmPassword.setEnabled(true);
        }
        btnSignup.setEnabled(true);
        btnSignup.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Recreate task due to task being dead
        createSignUpTask();
    }

}
