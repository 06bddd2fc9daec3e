/*
 * Reports whether the calling thread is the main thread by comparing it with the main Looper's
 * thread, using Looper.isCurrentThread() where the API level allows.
 */
package com.meldelin.helper;

import android.os.Build;
import android.os.Looper;

public class ThreadUtils
{
    public static boolean isMainThread()
    {
        // Looper.isCurrentThread() only exists from API 23 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Looper.getMainLooper().isCurrentThread();

        return Thread.currentThread().equals(Looper.getMainLooper().getThread());
    }
}
