// Stand-in for Fabric's Crashlytics kit (com.crashlytics:crashlytics, not served here): log lines go to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * Wraps a CrashlyticsCore, and the builder makes a default one when none is set; logging only
 * writes to logcat.
 */
public class Crashlytics {

    private final CrashlyticsCore core;

    private Crashlytics(CrashlyticsCore core) {
        this.core = core;
    }

    public CrashlyticsCore getCore() {
        return core;
    }

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, String.valueOf(msg));
    }

    /**
     * Here the message goes to logcat at DEBUG, unlike Crashlytics, where this form only adds it
     * to the crash report.
     */
    public static void log(String msg) {
        log(Log.DEBUG, "Crashlytics", msg);
    }

    public static class Builder {
        private CrashlyticsCore core;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core != null ? core : new CrashlyticsCore.Builder().build());
        }
    }
}
