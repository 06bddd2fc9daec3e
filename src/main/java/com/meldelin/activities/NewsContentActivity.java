/*
 * Displays the latest news as HTML in a WebView, fetched through APICommunicator.getNewsAsHtml
 * with the stored API token. The contentLoaded flag lets at most one fetch start per activity.
 * onCreate starts it when online; otherwise the registered connectivity callback starts it on the
 * first onConnected, and both paths set the flag before running the task. The no_internet view
 * stays visible only while nothing has been requested. The callback is registered in onCreate and
 * removed in onDestroy.
 */
package com.meldelin.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.api.APICommunicator;
import com.meldelin.application.ApplicationManager;
import com.meldelin.helper.APIAsyncTask;
import com.meldelin.helper.DrawerHelper;
import com.meldelin.helper.InternetConnection;
import com.meldelin.interfaces.OnAsyncTaskCallback;
import com.meldelin.listeners.OnConnectivityCallback;
import com.meldelin.models.HtmlResponse;
import com.crashlytics.android.Crashlytics;

import java.nio.charset.StandardCharsets;

public class NewsContentActivity extends TaggedActivity
{
    public static final String TAG = "NewsContentActivity";
    public static final int ID = 2;

    private WebView webViewContent;
    private DrawerHelper drawerHelper;

    private APIAsyncTask<Void, Void, HtmlResponse> taskNewsRetriever;

    /**
     * Set to true as soon as a fetch is started, not when it succeeds, so a later reconnect never
     * starts a second fetch, even if the first one returned null.
     */
    private boolean contentLoaded = false;

    /**
     * An anonymous inner class, so it holds a reference to this activity; it therefore has to be
     * unregistered in onDestroy.
     */
    private OnConnectivityCallback connectivityCallback = new OnConnectivityCallback()
    {
        @Override
        public void onConnected(InternetConnection conn)
        {
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.back_online_loading_content), Toast
                    .LENGTH_SHORT)
                    .show();

            findViewById(R.id.no_internet).setVisibility(View.GONE);
            // Only a reconnect while nothing has been requested starts the fetch; every later
            // reconnect just shows the toast.
            if(!contentLoaded)
            {
                contentLoaded = true;
                createAsyncTask();
                taskNewsRetriever.runTask();
            }
        }

        @Override
        public void onDisconnected()
        {
            Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
            Toast.makeText(ApplicationManager.getInstance(), getString(R.string.offline_notification), Toast
                    .LENGTH_SHORT)
                    .show();

            // Once a fetch has started, the page is left as it is and only the toast reports going
            // offline.
            if(!contentLoaded)
            {
                findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onConnecting() {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "onCreate: Creating " + TAG);
        setContentView(R.layout.activity_news);

        drawerHelper = ApplicationManager.getInstance().getDrawerHelper();
        webViewContent = (WebView) findViewById(R.id.webviewAndroidNews);

        if(ApplicationManager.getInstance().getConnectionManager().isOnline())
        {
            contentLoaded = true;
            // taskNewsRetriever is null until createAsyncTask runs, so it must come before runTask
            // here and in onConnected.
            createAsyncTask();
            taskNewsRetriever.runTask();
            findViewById(R.id.no_internet).setVisibility(View.GONE);
        }
        else {
            findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
        }

        // Registered after the online check, so the initial state is handled above and later
        // changes go through the callback.
        ApplicationManager.getInstance().getConnectionManager().registerConnectivityCallback(connectivityCallback);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        Crashlytics.log(Log.DEBUG, TAG, "Building Drawer with DrawerHelper");
        // Runs in onPostCreate, after onCreate has already called setContentView.
        drawerHelper.buildDrawer(this);
    }

    private void createAsyncTask()
    {
        taskNewsRetriever = new APIAsyncTask<>(new OnAsyncTaskCallback<Void, Void, HtmlResponse>() {

            @Override
            public String getTaskName() {
                return "API Latest News Response Worker";
            }

            @Override
            public HtmlResponse doWork(Void... params) {
                Crashlytics.log(Log.DEBUG, TAG, "doWork: APITask doing work");
                // A new communicator is made for each run, using the API token stored at that
                // moment.
                APICommunicator communicator = new APICommunicator(ApplicationManager.getInstance()
                        .getDefaultSettings().getUserData().getApiToken());
                return communicator.getNewsAsHtml();
            }

            @Override
            public void onProcessUpdate(Void value) {

            }

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(HtmlResponse result)
            {
                Crashlytics.log(Log.DEBUG, TAG, "onPostExecute: Parsing response content from work");

                // A null response leaves the WebView empty; the error is only logged.
                if(result == null)
                {
                    Crashlytics.log(Log.ERROR, TAG, "HtmlResponse for NewsContent is null");
                    return;
                }

                // An error response is still rendered, because its message is loaded as HTML
                // exactly like a successful one.
                if(result.isError())
                    Crashlytics.log(Log.DEBUG, TAG, "onCreate: web content has error, still loading content");

                // Base URL and history URL are both null; the content is passed as text/html with
                // the UTF-8 charset name.
                webViewContent.loadDataWithBaseURL(null, result.getMessage(), "text/html", StandardCharsets.UTF_8.name(), null);
            }

            @Override
            public void onCancelled() {
                Crashlytics.log(Log.DEBUG, TAG, "onCancelled: Task cancelled");
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.unable_to_download_content), Toast
                        .LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy: Unregistering connectivity callback");
        ApplicationManager.getInstance().getConnectionManager().unregisterConnectivityCallback(connectivityCallback);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        Crashlytics.log(Log.DEBUG, TAG, "Creating " + TAG);
        super.onStart();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int getId() {
        return ID;
    }
}
