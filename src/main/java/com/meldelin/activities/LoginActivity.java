/*
 * Runs the sign-in screen. If stored settings already hold a non-empty API token, it forwards
 * straight to the start activity. Otherwise it shows the form and sends the typed credentials
 * through APICommunicator.tryLogin inside an APIAsyncTask. The task's callbacks drive the screen:
 * onPreExecute swaps the button for a progress bar, and onPostExecute either shows an error dialog
 * whose OK button calls reset, or saves the returned UserData, starts the ApplicationManager
 * services and leaves. createLoginTask must build the task before the button can run it, and reset
 * builds a new one after each failed attempt.
 */
package com.meldelin.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.api.APICommunicator;
import com.meldelin.application.ApplicationManager;
import com.meldelin.helper.APIAsyncTask;
import com.meldelin.interfaces.OnAsyncTaskCallback;
import com.meldelin.models.UserData;
import com.crashlytics.android.Crashlytics;

public class LoginActivity extends AppCompatActivity
{
    public static final String TAG = "LoginActivity";
    public static final int ID = 7;

    /**
     * Built at the end of onCreate and again by reset; the login listener only calls runTask on
     * it, so it has to exist before the first click reaches that listener.
     */
    private APIAsyncTask<Void, Void, UserData> loginTaskAsync;

    private Button btnLogin;
    private TextView edtUsername, edtPassword;
    private ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Checking if user is logged in");
        ApplicationManager manager = ApplicationManager.getInstance();
        // A non-empty token means an earlier login was saved, so the form is skipped; CLEAR_TOP
        // plus finish keeps this screen out of the back stack, while an empty token falls through
        // to the form.
        if(!manager.getDefaultSettings().getUserData().getApiToken().isEmpty())
        {
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: User logged in, launching relevant activity");
            startActivity(manager.getStartIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
        else {
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: Continuing...");
            setContentView(R.layout.activity_login);

            TextView lblSignUp = (TextView) findViewById(R.id.lblSignUp);
            edtUsername = (TextView) findViewById(R.id.txtUsername);
            edtPassword = (TextView) findViewById(R.id.txtPassword);

            progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
            btnLogin = (Button) findViewById(R.id.btnSignIn);
            btnLogin.setVisibility(View.VISIBLE);

            findViewById(R.id.lblForgotPassword).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_lostpassword))));
                }
            });

            lblSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log(Log.DEBUG, TAG, "lblSignUpActivity onClick: Finishing current activity and launching SignUpActivity");
                    startActivity(new Intent(LoginActivity.this, SignUpActivity.class));
                }
            });

            btnLogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Crashlytics.log(Log.DEBUG, TAG, "onClick: Button Login clicked");

                    // Both fields only have to be non-empty and nothing is trimmed, so a single
                    // space passes this check and is sent as typed.
                    if (!(edtUsername.getText().toString().isEmpty()) && !(edtPassword.getText().toString()
                            .isEmpty())) {
                        Crashlytics.log(Log.DEBUG, TAG, "onClick: Proceeding to run AsyncLogin attempt");

                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        // The toast uses the application-wide context from ApplicationManager
                        // rather than this activity.
                        Toast.makeText(ApplicationManager.getInstance(), getString(R.string.logging_in), Toast.LENGTH_SHORT).show();
                        loginTaskAsync.runTask();
                    } else {
                        Crashlytics.log(Log.DEBUG, TAG, "onClick: Username/Password not filled  in, not proceeding");
                        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                        Toast.makeText(ApplicationManager.getInstance(), getString(R.string.check_login_details), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            });
            // Built last, after btnLogin, progressBar and both text fields have been looked up,
            // because the task's callbacks read and change all of them.
            createLoginTask();
        }
    }

    private void createLoginTask()
    {
        loginTaskAsync = new APIAsyncTask<Void, Void, UserData>(new OnAsyncTaskCallback<Void, Void, UserData>() {
            @Override
            public String getTaskName()
            {
                return TAG + " Login Task";
            }

            @Override
            public UserData doWork(Void... voids)
            {
                Crashlytics.log(Log.DEBUG, TAG, "doWork: APICommunicator called awaiting on tryLogin method");
                // The field text is read when the work runs, not when the task was built, so
                // whatever is typed at that moment is what gets sent.
                return APICommunicator.tryLogin(edtUsername.getText().toString(), edtPassword.getText().toString());
            }

            @Override
            public void onProcessUpdate(Void value) {

            }

            @Override
            public void onPreExecute()
            {
                // Disabling and hiding the button keeps a second tap from starting another attempt
                // while this one is pending; reset undoes all three changes.
                btnLogin.setEnabled(false);
                btnLogin.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPostExecute(final UserData userData)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

                // getDrawable(int, Theme) only exists from API 21, so older devices use the
                // single-argument form.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher, getTheme()));
                else
                    builder.setIcon(getResources().getDrawable(R.drawable.ic_launcher));

                // Three outcomes: null means no usable reply, isError carries a server message to
                // show, and anything else is a signed-in user; both error cases give the form back
                // only through the dialog's OK button.
                if (userData == null)
                {
                    Crashlytics.log(Log.ERROR, TAG, "doWork: UserData received from server is null");

                    builder.setTitle(R.string.error_dialog);
                    builder.setMessage(R.string.dialog_login_error);
                    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            reset();
                        }
                    });

                    // show throws BadTokenException when the activity's window is already gone;
                    // the exception is logged and the dialog is dropped.
                    try{
                        builder.create().show();
                    }
                    catch(WindowManager.BadTokenException e)
                    {
                        e.printStackTrace();
                        Crashlytics.log(Log.ERROR, TAG, "BadTokenException on current window. Unable to Show Dialog " +
                                "'dialog_login_error', no data received");
                    }
                }
                else if (userData.isError()) {

                    Crashlytics.log(Log.DEBUG, TAG, "doWork: UserData received from server has error status.\nMessage: " + userData
                            .getMessage());
                    builder.setTitle(R.string.dialog_header_login_error);
                    // Unlike the null case, the dialog text here is the message the server
                    // returned, not a fixed string.
                    builder.setMessage(userData.getMessage());
                    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            reset();
                        }
                    });
                    // Caught as in the null branch, since the result may come after the user left.
                    try{
                        builder.create().show();
                    }
                    catch(WindowManager.BadTokenException e)
                    {
                        e.printStackTrace();
                        Crashlytics.log(Log.ERROR, TAG, "BadTokenException on current window. Unable to Show Dialog " +
                                "'dialog_header_login_error'");
                    }
                }
                else {
                    Crashlytics.log(Log.DEBUG, TAG, "doWork: UserData received from server is valid, returning data " +
                            "for " +
                            "processing");

                    Crashlytics.log(Log.DEBUG, TAG, "doWork: Clearing local storage");
                    // Clearing comes before saving so no value from an earlier account survives;
                    // in the reverse order the save itself would be wiped.
                    ApplicationManager.getInstance().getDefaultSettings().clearLocalStorage();
                    Crashlytics.log(Log.DEBUG, TAG, "doWork: Saving UserData to local storage");
                    ApplicationManager.getInstance().getDefaultSettings().saveLocalStorage(userData);

                    Crashlytics.log(Log.DEBUG, TAG, "onPostExecute: Create intent to go to required next activity");
                    // These ApplicationManager calls come after the save, so anything they read
                    // from the default settings already holds the new UserData.
                    ApplicationManager.getInstance().initPostLoginProcesses();
                    ApplicationManager.getInstance().initAsyncCallbackListeners();
                    ApplicationManager.getInstance().initAPI();

                    ApplicationManager.getInstance().startMainTasks();
                    ApplicationManager.getInstance().initPostLoginProcesses();
                    // Same exit as the already-logged-in path in onCreate: the start intent with
                    // CLEAR_TOP, then finish, so back does not return to the form.
                    startActivity(ApplicationManager.getInstance().getStartIntent(LoginActivity.this).addFlags(Intent
                            .FLAG_ACTIVITY_CLEAR_TOP));
                    finish();
                }
            }

            @Override
            public void onCancelled()
            {
                // Cancellation only shows a toast through the application context.
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.toast_async_unable_to_perform_action),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Returns the form to its idle state after an error dialog and builds a fresh task object, so
     * the next click runs a new task instead of the finished one.
     */
    private void reset()
    {
        btnLogin.setEnabled(true);
        btnLogin.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        createLoginTask();
    }

    @Override
    protected void onStop() {
        Crashlytics.log(Log.DEBUG, TAG, "onStop: Login Activity Stopped");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: Login Activity Stopped");
        super.onDestroy();
    }
}
