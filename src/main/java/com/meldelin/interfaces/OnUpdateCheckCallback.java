/*
 * Receives an update-check result with its AppUpdate and supplies the Activity to use.
 */
package com.meldelin.interfaces;

import android.app.Activity;

import com.meldelin.models.AppUpdate;

public interface OnUpdateCheckCallback {
    void updateCheckComplete(final boolean isUpdateAvailable, final AppUpdate appUpdate);
    Activity getActivity();
}
