/*
 * Shows a loading screen at launch and picks where the user goes next. With no stored API token it
 * hands off to LoginActivity. Without internet permission it goes straight to the start intent.
 * Otherwise it registers the subscription and user-information listeners with ApplicationManager,
 * requests the cached server lists and starts the main tasks. Each callback moves onto the UI
 * thread, sets one completion flag and calls checkComplete. Once all four flags are true,
 * checkComplete runs the post-login processes and launches the start intent, and onDestroy removes
 * the listeners.
 */
package com.meldelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.application.ApplicationManager;
import com.meldelin.application.PermissionManager;
import com.meldelin.interfaces.OnDataRetrieved;
import com.meldelin.listeners.DataUsageUpdateListener;
import com.meldelin.listeners.SubscriptionUpdateListener;
import com.meldelin.listeners.UserInformationUpdaterListener;
import com.meldelin.models.ServerCollection;
import com.meldelin.models.ServerType;
import com.meldelin.models.SubscriptionData;
import com.meldelin.models.UserData;
import com.meldelin.models.UserDataUsage;
import com.crashlytics.android.Crashlytics;

import java.util.Map;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";


    /**
     * The ApplicationManager singleton, assigned first thing in onCreate on every path, so
     * onDestroy can always use it to unregister.
     */
    private ApplicationManager instance;
    /**
     * Assigned only in the branch that inflates the layout. The login redirect never reaches any
     * code that uses it.
     */
    private TextView lblLoadingStatus;

    /**
     * Completion gates read by checkComplete. Each becomes true when its source reports back, or
     * is forced true up front when that source will not be asked.
     */
    private boolean userInfo = false;
    private boolean subInfo = false;
    /**
     * Starts true and is set true again on both the online and offline paths, so this gate is open
     * before any callback arrives.
     */
    private boolean dataUsage = true;
    /**
     * Only the cache callback sets this, so the splash waits for the server-list cache read even
     * when offline.
     */
    private boolean serverList = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Creating Splash");
        super.onCreate(savedInstanceState);
        instance = ApplicationManager.getInstance();

        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Checking login status");
        // An empty API token means no logged-in user. The activity finishes without inflating its
        // layout or registering anything.
        if (instance.getDefaultSettings().getUserData().getApiToken().isEmpty()) {
            //User data token is not available
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: No user data found, starting Login activity");
            startActivity(new Intent(this, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        } else
        {
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: User data found, creating Splash activity");
            setContentView(R.layout.activity_splash);
            lblLoadingStatus = findViewById(R.id.lblLoadingStatus);
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: Starting data retrieval tasks");
            // Without internet permission nothing is fetched and no listener is registered; the
            // app moves straight to its start intent.
            if(PermissionManager.hasInternetPermission(this)) {
                lblLoadingStatus.setText(R.string.initializing);
                // Callback listeners and the API are set up here, before the listener registration
                // and startMainTasks below.
                instance.initAsyncCallbackListeners();
                instance.initAPI();
                Crashlytics.log(Log.DEBUG, TAG, "onCreate: Internet permission granted, registering callbacks");
                // Online, userInfo and subInfo stay false until their listeners fire. Offline,
                // they are forced true, so only the cache read is awaited before moving on.
                if(ApplicationManager.getInstance().getConnectionManager().isOnline()) {
                    Crashlytics.log(Log.DEBUG, TAG, "onCreate: Internet connection active");
                    dataUsage = true;
                    instance.registerUserInformationMonitorCallback(userInformationUpdaterListener);
                    instance.registerSubscriptionUpdaterCallback(subscriptionUpdateListener);
                } else{
                    Crashlytics.log(Log.DEBUG, TAG, "onCreate: No internet connection");
                    lblLoadingStatus.setText(getString(R.string.offline));
                    userInfo = true;
                    subInfo = true;
                    dataUsage = true;
                }

                // The cache is read whether or not the device is online. Its result is posted
                // through runOnUiThread, so the view and flag updates run on the UI thread.
                ApplicationManager.getInstance().getDefaultSettings().loadCache(
                        new OnDataRetrieved<Map<ServerType, ServerCollection>>() {
                            @Override
                            public void onAvailable(final Map<ServerType, ServerCollection> collections) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lblLoadingStatus.setText(getString(R.string.cached_data_loaded));
                                        Crashlytics.log(Log.DEBUG, TAG, "onAvailable: Cached data available");
                                        // Lists the server sent before the cache was read are newer: keep them.
                                        if (instance.getServerCollection(ServerType.Free) == null)
                                            instance.setCollections(collections);
                                        // Set even when the cached lists were not applied, because
                                        // the read itself has finished.
                                        serverList = true;
                                        checkComplete();
                                    }
                                });
                            }
                        });

                // Called after the listeners are registered and the cache read is requested.
                ApplicationManager.getInstance().startMainTasks();
            }else{
                Crashlytics.log(Log.DEBUG, TAG, "onCreate: No internet permission granted, starting main activity");
                // lblLoadingStatus was assigned above, so startMainApplication can update it on
                // this path.
                startMainApplication();
            }
        }

    }

    /**
     * Success and failure both mark the subscription step as done; only the status text differs. A
     * failed fetch therefore never holds up startup.
     */
    private SubscriptionUpdateListener subscriptionUpdateListener = new SubscriptionUpdateListener() {
        @Override
        public void onSubscriptionUpdate(final boolean success, SubscriptionData currentSubscription, SubscriptionData targetSubscription) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Crashlytics.log(Log.INFO, TAG, "onSubscriptionUpdate: Subscription information received");
                    if(success){
                        lblLoadingStatus.setText(getString(R.string.subscription_retrieved));
                    }else{
                        lblLoadingStatus.setText(getString(R.string.unabled_to_update_subscription_info));
                    }
                    subInfo = true;
                    checkComplete();
                }
            });
        }
    };

    /**
     * Follows the same pattern for user information: userInfo becomes true whether or not the
     * update succeeded, then the gate is rechecked.
     */
    private UserInformationUpdaterListener userInformationUpdaterListener = new UserInformationUpdaterListener() {
        @Override
        public void onInformationUpdate(final boolean success, UserData userData) {
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   Crashlytics.log(Log.INFO, TAG, "onInformationUpdate: User Information received");
                   if(success){
                       lblLoadingStatus.setText(getString(R.string.user_information_retrieved));
                   }else{
                       lblLoadingStatus.setText(getString(R.string.unable_update_user_information_retrieved));
                   }
                   userInfo = true;
                   checkComplete();
               }
           });
        }
    };

    /**
     * Sets dataUsage and rechecks the gate on the UI thread; success only changes the status text.
     */
    private DataUsageUpdateListener dataUsageUpdateListener = new DataUsageUpdateListener() {
        @Override
        public void onDataUsageUpdate(final boolean success, UserDataUsage userDataUsage) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Crashlytics.log(Log.INFO, TAG, "onDataUsageUpdate: Data usage information received");
                    if(success){
                        lblLoadingStatus.setText(getString(R.string.user_data_information_retrieved));
                    }else{
                        lblLoadingStatus.setText(getString(R.string.unable_update_user_data_information_retrieved));
                    }
                    dataUsage = true;
                    checkComplete();
                }
            });
        }
    };


    /**
     * Hides the progress bar, launches the intent ApplicationManager chooses and finishes the
     * splash, so Back cannot return here. It is wrapped in runOnUiThread because checkComplete and
     * onCreate both call it.
     */
    private void startMainApplication(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressBarSplash).setVisibility(View.GONE);
                lblLoadingStatus.setText(getString(R.string.starting_application));
                Crashlytics.log(Log.DEBUG, TAG, "startMainApplication: starting main application tasks");
                startActivity(instance.getStartIntent(SplashActivity.this));
                finish();
            }
        });
    }

    /**
     * Called after every flag change. It logs each flag, then proceeds only when all four are
     * true. Online example: the subscription reply sets subInfo and the check fails; the user
     * reply sets userInfo and it fails while serverList is false; the cache read sets serverList
     * and the check passes.
     */
    private void checkComplete(){
        Crashlytics.log(Log.DEBUG, TAG, "checkComplete: Checking all tasks complete");
        if(subInfo)
            Crashlytics.log(Log.DEBUG, TAG, "Subscription Info Retrieved");
        else
            Crashlytics.log(Log.DEBUG, TAG, "Awaiting Subscription Info...");
        if(userInfo)
            Crashlytics.log(Log.DEBUG, TAG, "User Info Retrieved");
        else
            Crashlytics.log(Log.DEBUG, TAG, "Awaiting User Info...");
        if(serverList)
            Crashlytics.log(Log.DEBUG, TAG, "Serverlist Cache Read");
        else
            Crashlytics.log(Log.DEBUG, TAG, "Awaiting Serverlist Cache being read...");
        if(dataUsage)
            Crashlytics.log(Log.DEBUG, TAG, "Data Usage Info Retrieved");
        else
            Crashlytics.log(Log.DEBUG, TAG, "Awaiting Data Usage Info...");

        if(subInfo && userInfo && serverList && dataUsage) {
            Crashlytics.log(Log.DEBUG, TAG, "checkComplete: All tasks completed, proceeding to start main activity");

            Crashlytics.log(Log.DEBUG, TAG, "checkComplete: Starting callbacks and post login processes");

            Crashlytics.log(Log.DEBUG, TAG, "checkComplete: starting service");

            lblLoadingStatus.setText(R.string.starting_service);
            // Post-login processes are started before the main screen is launched.
            instance.initPostLoginProcesses();

            startMainApplication();
        }else{
            Crashlytics.log(Log.DEBUG, TAG, "checkComplete: Some tasks incomplete, waiting...");
        }
    }

    @Override
    protected void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: Destroying activity");
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: unregistering callbacks");
        // Listeners registered in onCreate are removed once the splash is gone, so
        // ApplicationManager stops calling into it. A splash that is only hidden keeps waiting.
        instance.unregisterSubscriptionUpdaterCallback(subscriptionUpdateListener);
        instance.unregisterUserInformationMonitorCallback(userInformationUpdaterListener);
        super.onDestroy();
    }

    /**
     * Back is consumed while loading: it only shows a toast and never calls super, so the splash
     * stays until checkComplete or a redirect finishes it.
     */
    @Override
    public void onBackPressed() {
        Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
        Toast.makeText(ApplicationManager.getInstance(), getString(R.string.please_wait_loading), Toast.LENGTH_SHORT).show();
    }
}
