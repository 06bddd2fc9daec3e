/*
 * Guards every subclass screen when it is created. With no user data or an empty API token, it
 * cleans up the app state, clears local storage and restarts at LoginActivity in a fresh task.
 * With pending payment data, it sends the user to VendingActivity with PAYMENT_COMPLETE so the
 * receipt is shown. It also logs lifecycle events. On the task's root screen, it asks for
 * confirmation before Back exits the app.
 */
package com.meldelin.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.helper.DialogHelper;
import com.meldelin.interfaces.ITaggedActivity;
import com.meldelin.models.UserData;
import com.crashlytics.android.Crashlytics;

public abstract class TaggedActivity extends AppCompatActivity implements ITaggedActivity {

    public static final String TAG = "TaggedActivity";
    public static int ID = -2;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

       UserData userData = ApplicationManager.getInstance().getDefaultSettings().getUserData();

       // A null user or an empty token counts as logged out and leads to the cleanup branch below.
       if(userData != null && !userData.getApiToken().isEmpty())
       {
           // Non-null payment data sends every subclass except VendingActivity to VendingActivity.
           // The instanceof check stops VendingActivity, which runs this same onCreate, from
           // starting itself again and again. The current screen is not finished.
           if(ApplicationManager.getInstance().getPaymentData() != null)
           {
               if(!(this instanceof VendingActivity)) {
                   startActivity(new Intent(this, VendingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).setAction(VendingActivity.PAYMENT_COMPLETE));

               }
           }else{
               Crashlytics.log("We have reached the Vending Activity for post payment");
           }
       }else{
           // The toast uses the application context, so it is still shown after this activity's
           // task is cleared.
           Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
           Toast.makeText(ApplicationManager.getInstance(), "Please login to access the app", Toast.LENGTH_LONG).show();
           Crashlytics.log(Log.ERROR, TAG, "Application logged in having now API Token. Logging out");
           Crashlytics.log(Log.ERROR, TAG, "Action: "+getIntent().getAction());
           Crashlytics.log(Log.ERROR, TAG, "URI Data: "+getIntent().getData());
           Crashlytics.log(Log.ERROR, TAG, "Data: "+getIntent().getDataString());
           Crashlytics.log(Log.ERROR, TAG, "Clearing Local Storage");
           // Stored data and the account's client, tasks and services are released before
           // LoginActivity is started.
           ApplicationManager.getInstance().cleanUp();
           ApplicationManager.getInstance().getDefaultSettings().clearLocalStorage();
           Crashlytics.log(Log.ERROR, TAG, "Starting Login Activity with new intent");
           // CLEAR_TASK with NEW_TASK drops the existing task, and finishAffinity finishes this
           // activity and those below it with the same affinity. No guarded screen is left behind
           // the login screen.
           startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
           Crashlytics.log(Log.ERROR, TAG, "Finishing current activity");
           finishAffinity();
        }
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    protected void onStart() {
        Crashlytics.log(Log.DEBUG, TAG, "onStart: "+ TAG + " Activity Started");
        super.onStart();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: "+ TAG + " Activity Destroyed");
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: "+ TAG + " Activity Stopped");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        Crashlytics.log(Log.DEBUG, TAG, "onBackPressed: Back pressed");
        // Only the task root asks for confirmation, since Back there would leave the app; deeper
        // screens use normal Back navigation.
        if(isTaskRoot())
        {
            DialogHelper.buildChoiceDialog(
                    this,
                    getString(R.string.exit_confirm),
                    getString(R.string.you_are_about_to_exit),
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Yes closes the dialog and hands the exit to ApplicationManager,
                            // passing this activity.
                            ApplicationManager.getInstance().exit(TaggedActivity.this);
                        }
                    },
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            ).show();
        } else
        {
            super.onBackPressed();
        }
    }
}
