/*
 * Shows HTML promo content fetched from the API in a WebView and shows a "no internet" view while
 * nothing could be loaded. onCreate starts the load at once when online; otherwise the
 * connectivity callback starts it on the next reconnect. The contentLoaded flag is shared by
 * onCreate, that callback and the task callbacks: it is set before a task runs and reset when a
 * task is cancelled or returns null, so a later reconnect retries. When the intent action is the
 * tutorial action, onCreate chains the tutorial fragments, and onBackPressed ends the tutorial and
 * records it as complete.
 */
package com.meldelin.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.api.APICommunicator;
import com.meldelin.application.ApplicationManager;
import com.meldelin.fragments.TutorialFragment;
import com.meldelin.helper.APIAsyncTask;
import com.meldelin.helper.DrawerHelper;
import com.meldelin.helper.InternetConnection;
import com.meldelin.interfaces.OnAsyncTaskCallback;
import com.meldelin.listeners.OnConnectivityCallback;
import com.meldelin.models.HtmlResponse;
import com.crashlytics.android.Crashlytics;

import java.nio.charset.StandardCharsets;

public class WebPromoActivity extends TaggedActivity {

    public static final String TAG = "WebPromoActivity";
    /**
     * Returned by getId().
     */
    public static final int ID = 1;

    private DrawerHelper drawerHelper;
    private WebView webView;
    /**
     * Marks a load as started, not as finished: a response flagged as an error still leaves it
     * true, so reconnects do not retry that case.
     */
    private boolean contentLoaded = false;

    /**
     * Replaced by each createPromoContentRenderTask call; onPreExecute cancels through this field,
     * so it must be assigned before runTask is called.
     */
    private APIAsyncTask<Void, Void, HtmlResponse> taskPromoContentRender;

    /**
     * Reacts to connectivity changes: notifies the user and loads the content once back online.
     */
    private OnConnectivityCallback connectivityCallback = new OnConnectivityCallback() {

        // Intentionally empty; only the connected and disconnected states change the screen.
        @Override
        public void onConnecting() {

        }

        @Override
        public void onConnected(InternetConnection connection) {
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.back_online_loading_content), Toast.LENGTH_SHORT).show();

            // The offline view is hidden on every reconnect, even when content was already loaded.
            findViewById(R.id.no_internet).setVisibility(View.GONE);
            // Only the first reconnect after an offline start or a failed load triggers a load.
            // The flag is flipped before the task runs, so a repeated onConnected cannot start a
            // second one.
            if(!contentLoaded){
                contentLoaded = true;
                createPromoContentRenderTask();
                taskPromoContentRender.runTask();
            }
        }

        @Override
        public void onDisconnected() {
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.offline_notification), Toast.LENGTH_SHORT).show();
            // Content that is already rendered stays visible when the connection drops; the
            // offline view covers only an empty screen.
            if(!contentLoaded) {
                findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
            }
        }

    };

    /**
     * Initializes the Webview layout for html contents loaded
     * @param savedInstanceState bundle of saved data
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Creating " + TAG);
        setContentView(R.layout.activity_webpromo);

        // Kept in a field because the drawer is built later, in onPostCreate, which runs after
        // onCreate has finished.
        drawerHelper = ApplicationManager.getInstance().getDrawerHelper();

        /*
           Start inserting HTML promo content to WebView.
         */
        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Loading content from URL to webview");
        webView = (WebView) findViewById(R.id.webviewPromoContent);

        // The initial load happens only when online; otherwise the flag stays false and the
        // connectivity callback does the load.
        if (ApplicationManager.getInstance().getConnectionManager().isOnline()) {
            // Insert HTML content from URL
            contentLoaded = true;

            // Create first, then run: runTask and onPreExecute both go through the
            // taskPromoContentRender field.
            createPromoContentRenderTask();
            taskPromoContentRender.runTask();
            findViewById(R.id.no_internet).setVisibility(View.GONE);
        } else {
            findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
        }

        /*
         *  Check if tutorial is active.
         */
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SYSTEM_TUTORIAL)) {
            Crashlytics.log(Log.DEBUG, TAG, "onCreate: Tutorial Active");
            // startTutorial returns at once if the tutorial-complete preference is already set.
            startTutorial();
        }

        // Registered after the initial load decision and unregistered in onDestroy.
        ApplicationManager.getInstance().getConnectionManager().registerConnectivityCallback(connectivityCallback);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        Crashlytics.log(Log.DEBUG, TAG, "onStart: Starting");
        super.onStart();
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        Crashlytics.log(Log.DEBUG, TAG, "onResume: Resuming");
        super.onResume();
    }

    /**
     * Creates a worker that contacts the api and retrieves the html data.
     */
    private void createPromoContentRenderTask() {
        // The callback steps are: onPreExecute may cancel when offline; doWork fetches the HTML;
        // onPostExecute renders it; onCancelled and a null result reset contentLoaded so a
        // reconnect retries.
        taskPromoContentRender = new APIAsyncTask<>(new OnAsyncTaskCallback<Void, Void, HtmlResponse>() {

            @Override
            public HtmlResponse doWork(Void... params) {
                Crashlytics.log(Log.DEBUG, TAG, "doWork: APITask doing work");
                // Get html promo content
                APICommunicator apiCommunicator = new APICommunicator(ApplicationManager.getInstance().getDefaultSettings().getUserData().getApiToken());
                // A new APICommunicator is built for each run, using the API token stored with the
                // user data at that moment.
                return apiCommunicator.getPromoContentAsHtml();
            }

            @Override
            public void onPreExecute() {
                Crashlytics.log(Log.DEBUG, TAG, "onPreExecute: Preexecute");
                /*
                 * Test if user is connected to the internet. If not don't execute.
                 */
                if (!ApplicationManager.getInstance().getConnectionManager().isOnline()) {
                    Crashlytics.log(Log.DEBUG, TAG, "onPreExecute: Cancelling task, no internet connection");
                    // A second online check, because connectivity may have dropped between
                    // scheduling the task and executing it.
                    taskPromoContentRender.cancel(true);
                }
            }

            @Override
            public void onPostExecute(HtmlResponse htmlResponse) {
                Crashlytics.log(Log.DEBUG, TAG, "onPostExecute: Parsing response content from work");
                // Three outcomes: a normal response is rendered, an error response shows the
                // placeholder page and keeps the flag true, and null shows nothing and clears the
                // flag.
                if (htmlResponse != null) {
                    if (!htmlResponse.isError()) {
                        Crashlytics.log(Log.DEBUG, TAG, "onCreate: loading web content");
                        // The markup is loaded as it is, not as a URL: '#' and '%' in it stay
                        // text. The charset name passed is "UTF-8".
                        webView.loadDataWithBaseURL(null, htmlResponse.getMessage(), "text/html", StandardCharsets.UTF_8.name(), null);
                    } else {
                        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Showing No data on webview due to HtmlResponse containing error");
                        // The placeholder markup comes from the string resource html_no_data.
                        webView.loadData(getString(R.string.html_no_data), "text/html", StandardCharsets.UTF_8.name());
                    }
                } else {
                    Crashlytics.log(Log.ERROR, TAG, "HtmlResponse for WebPromoContent is null");
                    // Clearing the flag lets the next onConnected start a fresh task.
                    contentLoaded = false;
                }
            }

            @Override
            public void onProcessUpdate(Void progress) {
                Crashlytics.log(Log.DEBUG, TAG, "onProcessUpdate: Progress update");
            }

            @Override
            public void onCancelled() {
                // Nothing was loaded, so the next reconnect loads again.
                contentLoaded = false;
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.unable_to_download_content), Toast.LENGTH_SHORT).show();
                Crashlytics.log(Log.DEBUG, TAG, "onCancelled: Task Cancelled");
            }

            @Override
            public String getTaskName() {
                // Name reported by the task wrapper.
                return "API Promo  Response Worker";
            }
        });
    }

    private void startTutorial() {
        if (ApplicationManager.getInstance().getDefaultSettings().getPrefTutorialComplete().get())
            return;

        // Three fragments, each set to replace the R.id.root container; only tut2 is shown now,
        // and the others are shown by the click listeners.
        TutorialFragment tut2 = new TutorialFragment()
                .setParentActivity(this)
                .setId("tut2")
                .setLayout(R.layout.fragment_tutorial_2)
                .setRootToReplacement(R.id.root)
                .replaceFragment(true);
        TutorialFragment tut5 = new TutorialFragment()
                .setParentActivity(this)
                .setId("tut5")
                .setLayout(R.layout.fragment_tutorial_5)
                .setRootToReplacement(R.id.root)
                .replaceFragment(true);
        TutorialFragment tut7 = new TutorialFragment()
                .setParentActivity(this)
                .setId("tut7")
                .setLayout(R.layout.fragment_tutorial_7)
                .setRootToReplacement(R.id.root)
                .replaceFragment(true);

        // The Next buttons form a chain, tut2 → tut5 → tut7: each one removes its own fragment and
        // then shows the next.
        tut2.setOnNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.DEBUG, TAG, "onClick: [Tutorial] Moving to Tutorial 3 (Account Header) fragment");
                Crashlytics.log(Log.DEBUG, TAG, "onClick: [Tutorial] Removing Fragment 4");
                getSupportFragmentManager().beginTransaction().remove(tut2).commit();
                tut5.nextFragment();
            }
        });
        tut5.setOnNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.DEBUG, TAG, "onClick: [Tutorial] Moving to Tutorial 6 (Server List Screen) fragment");
                Crashlytics.log(Log.DEBUG, TAG, "onClick: [Tutorial] Removing Fragment 5");
                getSupportFragmentManager().beginTransaction().remove(tut5).commit();
                // Keeps the intent action at the tutorial action, which onBackPressed checks to
                // record that the tutorial is complete.
                getIntent().setAction(Intent.ACTION_SYSTEM_TUTORIAL);
                tut7.nextFragment();
            }
        });
        tut7.setOnNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Crashlytics.log(Log.DEBUG, TAG, "onClick: [Tutorial] Moving to Tutorial 8 (About Screen) fragment");
                Crashlytics.log(Log.DEBUG, TAG, "onClick: [Tutorial] Removing Fragment 7");
                getSupportFragmentManager().beginTransaction().remove(tut7).commit();
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                // The last step removes tut7 and leaves only this toast telling the user where to
                // continue.
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.toast_tutorial_click_on_server_select_screen_button), Toast.LENGTH_LONG).show();
            }
        });

        // replaceFragment(false) is set on tut2 just before it is shown.
        tut2.replaceFragment(false).nextFragment();
    }

    /**
     * If the intent action is SYSTEM_TUTORIAL, clears it and marks the tutorial as complete.
     */
    @Override
    public void onBackPressed() {
        Crashlytics.log(Log.DEBUG, TAG, "onBackPressed: Back pressed");
        // Only a back press during the tutorial marks it complete; other back presses just pass
        // through.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SYSTEM_TUTORIAL)) {
            // Turn off tutorial
            getIntent().setAction(null); // Mutate Intent Action
            // Flag tutorial complete in Preferences
            ApplicationManager.getInstance().getDefaultSettings().getPrefTutorialComplete().set(true);
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.tutorial_ended), Toast.LENGTH_SHORT).show();
        }
        // Called in every case, so back still leaves the activity after the tutorial bookkeeping.
        super.onBackPressed();
    }

    /**
     * Unregisters the connectivity callback before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: Unregistering connectivity callback");
        // Stops the connection manager from calling back into this activity's views after it is
        // destroyed.
        ApplicationManager.getInstance().getConnectionManager().unregisterConnectivityCallback(connectivityCallback);
        super.onDestroy();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Is called after the activity has been created and the contents of the savedInstanceState has
     * been restored back to the activity.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "Building Drawer with DrawerHelper");
        // Runs after onCreate, so the layout and drawerHelper are both in place.
        drawerHelper.buildDrawer(this);
    }

    @Override
    public int getId() {
        return ID;
    }
}
