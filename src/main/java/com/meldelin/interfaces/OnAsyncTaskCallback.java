/*
 * Named background-task callback: doWork turns Params into a Result, with start, progress,
 * completion and cancel hooks.
 */
package com.meldelin.interfaces;

public interface OnAsyncTaskCallback<Params, Progress, Result> {
    String getTaskName();
    Result doWork(Params...args);
    void onPreExecute();
    void onPostExecute(final Result result);
    void onProcessUpdate(final Progress progress);
    void onCancelled();
}
