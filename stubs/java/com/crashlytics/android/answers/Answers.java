// Stand-in for Fabric's Answers kit (com.crashlytics.sdk.android:answers, not served here): logged events are kept in memory.
package com.crashlytics.android.answers;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.fabric.sdk.android.Fabric;

public class Answers {

    private final List<CustomEvent> events = new CopyOnWriteArrayList<>();

    /** The kit handed to Fabric.with, or null before that. */
    public static Answers getInstance() {
        return Fabric.getKit(Answers.class);
    }

    public void logCustom(CustomEvent event) {
        Crashlytics.log(Log.DEBUG, "Answers", "logCustom: " + event);
        events.add(event);
    }

    public List<CustomEvent> getEvents() {
        return events;
    }
}
