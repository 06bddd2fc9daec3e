/*
 * Sends analytics events through the Crashlytics Answers singleton. Named events pass through
 * createEvent, which adds the current user's ID from ApplicationManager's default settings and a
 * local timestamp before sendCustomEvent logs them. Exception reports instead carry activity,
 * method and stack trace attributes, with no user or time. The nested enums supply event names and
 * attribute keys through their constant names, so renaming a constant changes what is recorded.
 */
package com.meldelin.api;

import com.meldelin.application.ApplicationManager;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FabricAPI {

    private static final String TAG = FabricAPI.class.getSimpleName();


    public static void sendCustomEvent(CustomEvent customEvent) {
        Answers.getInstance().logCustom(customEvent);
    }


    /**
     * The event name is the constant's name: Event.Click_Connect is logged as "Click_Connect" with
     * UserID and Time attributes.
     */
    public static void sendQuickEvent(Event event) {
        sendCustomEvent(createEvent(event.toString()));
    }

    /**
     * Inside this class the parameter type Exception resolves to the nested enum, not
     * java.lang.Exception. The event name is therefore a constant name such as "NullPointer".
     */
    public static void sendExceptionEvent(Exception e, String activity,
                                          String method, String stacktrace) {

        CustomEvent customEvent = new CustomEvent(e.toString());
        customEvent.putCustomAttribute(FabricKeys.Activity.toString(), activity);
        customEvent.putCustomAttribute(FabricKeys.Method.toString(), method);
        customEvent.putCustomAttribute(FabricKeys.StackTrace.toString(), stacktrace);
        Answers.getInstance().logCustom(customEvent);
    }

    /**
     * Builds a new formatter on each call. Time uses the device's default locale and zone as
     * zero-padded year/month/day and 24-hour hour:minute:second. Each link of the
     * ApplicationManager chain is dereferenced in turn, so settings and user data must exist when
     * this runs.
     */
    public static CustomEvent createEvent(String eventName) {
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

        final CustomEvent event = new CustomEvent(eventName);
        event.putCustomAttribute(FabricKeys.UserID.toString(), ApplicationManager
                .getInstance()
                .getDefaultSettings()
                .getUserData()
                .getUserId())
                .putCustomAttribute(FabricKeys.Time.toString(), sdf.format(new Date()));

        return event;
    }


    public enum Exception {
        Fatal,
        NullPointer,
        Exception,
        IllegalArgument
    }

    public enum Event {
        Disconnected,
        AuthFailed,
        Connected,
        Paused,
        Resumed,
        ConnectOnBoot,
        ConnectOnRun,
        UnknownVPNError,
        Crash,
        MenuExit,
        LoginResume,
        Destroyed,
        MenuLogout,
        Create_MainActivity,
        Resume_MainActivity,
        Create_HomeActivity,
        Resume_HomeActivity,
        Create_ServerListActivity,
        Resume_ServerListActivity,
        Click_Connect,

        StandardServerListRefreshAll,
        Click_RefreshServer_Free,
        Click_RefreshServer_Premium,
        Click_RefreshServer_Private,

        Notification_OpenApp,
        Setting_AutoConnectRunSet,
        Setting_AutoConnectBootSet,
        Action_AutoConnectOnRun,
        Action_AutoConnectOnBoot,
        Get_FreeServers_Count,
        Get_PrivateServers_Count,
        Get_PremiumServers_Count,


        AppInfo,
        VersionCheck,
        UpdateViaStoreMethod,
        UpdateViaManualDownload,

        EnabledAd,
        DisabledAd,
        AdDisplayed,
        AdClosed,
        AdClicked,
        AdLoadFailed
    }

    public enum Activity {
        HomeActivity,
        MainActivity,
        ServerListActivity,
        SettingsActivity,
        Website,
        SignInActivity,
        AboutActivity
    }


    /**
     * Package-private. Each constant's name becomes an attribute key on the logged events.
     */
    enum FabricKeys {
        UserID,
        Time,
        StackTrace,
        Method,
        Activity
    }
}
