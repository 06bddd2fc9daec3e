package com.meldelin.helper;

import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.meldelin.interfaces.OnAsyncTaskCallback;

/**
 * An AsyncTask whose steps are handed to an {@link OnAsyncTaskCallback}. Tasks run on the shared
 * thread pool, so the app's updaters run side by side.
 */
public class APIAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private static final String TAG = APIAsyncTask.class.getSimpleName();

    private final OnAsyncTaskCallback<Params, Progress, Result> callback;

    public APIAsyncTask(OnAsyncTaskCallback<Params, Progress, Result> callback)
    {
        this.callback = callback;
    }

    /**
     * Starts the task once; a task that was already started is left alone.
     */
    @SafeVarargs
    public final void runTask(Params... params)
    {
        if (getStatus() != Status.PENDING)
        {
            Crashlytics.log(Log.WARN, TAG, "runTask: " + callback.getTaskName() + " already started [" + getStatus() + "]");
            return;
        }
        Crashlytics.log(Log.DEBUG, TAG, "runTask: Starting " + callback.getTaskName());
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    public boolean isTaskRunning()
    {
        return getStatus() == Status.RUNNING;
    }

    /**
     * A finished or cancelled task can not deliver a result any more and must be replaced.
     */
    public boolean isTaskComplete()
    {
        return getStatus() == Status.FINISHED || isCancelled();
    }

    @Override
    protected void onPreExecute()
    {
        callback.onPreExecute();
    }

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params)
    {
        return callback.doWork(params);
    }

    @SafeVarargs
    @Override
    protected final void onProgressUpdate(Progress... values)
    {
        callback.onProcessUpdate(values.length > 0 ? values[0] : null);
    }

    @Override
    protected void onPostExecute(Result result)
    {
        callback.onPostExecute(result);
    }

    @Override
    protected void onCancelled()
    {
        Crashlytics.log(Log.DEBUG, TAG, "onCancelled: " + callback.getTaskName());
        callback.onCancelled();
    }
}
