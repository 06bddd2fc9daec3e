/*
 * Builds the main settings screen from the preferences_main XML and, on every resume, wires each
 * preference to its data and actions. Summaries come from shared preferences or the
 * SettingsManager. Click and change listeners open confirmation dialogs, start activities, write
 * settings or start the update task. onCreatePreferences must run before onResume, because it sets
 * context and defaultSettings, which onResume and every listener use. updateCheckCallback is
 * registered with ApplicationManager when the preferences are created and unregistered in
 * onDestroy. The last-server summary is filled in asynchronously once the SettingsManager
 * retrieves the stored server.
 */
package com.meldelin.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v14.preference.PreferenceFragment;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.meldelin.R;
import com.meldelin.activities.VendingActivity;
import com.meldelin.application.ApplicationManager;
import com.meldelin.application.SettingsManager;
import com.meldelin.helper.DialogHelper;
import com.meldelin.helper.LocaleHelper;
import com.meldelin.helper.NetworkUtils;
import com.meldelin.helper.ResourceHelper;
import com.meldelin.interfaces.OnDataRetrieved;
import com.meldelin.interfaces.OnUpdateCheckCallback;
import com.meldelin.models.AppUpdate;
import com.meldelin.models.SubscriptionData;
import com.meldelin.models.VPNServer;
import com.crashlytics.android.Crashlytics;

public class MainPreferenceFragment extends PreferenceFragment {
    private static final String TAG = "MainPreferenceFragment";

    /**
     * Hosting activity, taken in onCreatePreferences; the dialog-building click handlers check it
     * for null before use.
     */
    private Context context;

    /**
     * Application singleton, fetched in the constructor so it is ready before onCreatePreferences
     * reads settings from it.
     */
    private ApplicationManager applicationManager;
    private SettingsManager defaultSettings;

    /**
     * Reports the result of an update check: a toast when update_available is false, otherwise an
     * update dialog for the given AppUpdate.
     */
    private OnUpdateCheckCallback updateCheckCallback = new OnUpdateCheckCallback() {

        @Override
        public void updateCheckComplete(boolean update_available, AppUpdate update) {
            if (!update_available){
                Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                // The toast uses the application instance as its context, so it can be shown even
                // when the fragment has no activity.
                Toast.makeText(ApplicationManager.getInstance(), getString(R.string.toast_unable_to_check_update), Toast.LENGTH_SHORT).show();
            }else{
                Crashlytics.log(Log.DEBUG, TAG, "Launching ");
                // The dialog needs an activity, so it is skipped while the fragment is detached.
                if (getActivity() != null) {
                    DialogHelper.buildUpdateDialog(getActivity(), update).show();
                }
            }
        }

        // Gives the callback the fragment's current activity at call time, which is null while the
        // fragment is detached.
        @Override
        public Activity getActivity() {
            return MainPreferenceFragment.this.getActivity();
        }
    };

    public MainPreferenceFragment() {
        super();
        applicationManager = ApplicationManager.getInstance();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Read once per resume; it supplies both the subscription summary and the choice of what
        // the upgrade row does.
        final SubscriptionData subscriptionData = defaultSettings.getSubscriptionData();

        // Sets the language summary to the readable entry for the stored value through
        // preferenceBinder.
        Preference language = findPreference(getString(R.string.SETTINGS_LANGUAGE));
        //Language translation of summary
        bindPreferenceSummaryToValue(language);

        final Preference preferenceLastServer = findPreference(getString(R.string.PREF_CLEAR_LAST_SERVER));
        // The stored server id is read once here; both the click handler and the summary logic
        // below use this captured value.
        final String lastConnectedServerId = defaultSettings.getLastServerID().get();
        /*
        Clear last connected server
        * */
        preferenceLastServer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // An empty id means there is nothing to clear, so the user gets a toast instead of
                // a confirmation dialog.
                if (lastConnectedServerId.isEmpty()) {
                    Crashlytics.log(Log.DEBUG, TAG, "Showing toast");
                    Toast.makeText(ApplicationManager.getInstance(), getString(R.string.no_server_to_clear), Toast.LENGTH_SHORT).show();
                } else {
                    Crashlytics.log(Log.DEBUG, TAG, "onPreferenceClick: Clear last server preference clicked, building dialog");
                    if (context != null) {
                        DialogHelper.buildChoiceDialog(context,
                                getString(R.string.clear_server),
                                getString(R.string.clear_server_desc),
                                getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Crashlytics.log(Log.DEBUG, TAG, "onClick: Confirmed clear last server preference");
                                        // On confirmation the stored id is reset and the row is
                                        // set to its no-server text with no flag icon, matching
                                        // the empty-id state below.
                                        defaultSettings.getLastServerID().reset();
                                        preferenceLastServer.setSummary(R.string.no_server_to_clear);
                                        preferenceLastServer.setIcon(null);
                                    }
                                },
                                getString(R.string.no),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Crashlytics.log(Log.DEBUG, TAG, "onClick: Denied clear last server preference");
                                        dialog.dismiss();
                                    }
                                }).show();
                    }
                }
                return true;
            }
        });

        // An empty id needs no lookup, so the summary is set straight away; otherwise the server
        // is fetched and the summary is filled in the callback.
        if (lastConnectedServerId.isEmpty()) {
            //Last connected server contains no data from the last-server storage
            preferenceLastServer.setSummary(R.string.no_server_to_clear);
        } else {

            defaultSettings.retrieveServer(lastConnectedServerId, new OnDataRetrieved<VPNServer>() {
                @Override
                public void onAvailable(VPNServer data) {
                    // A null result means the id did not resolve to a server, so the stored id is
                    // reset to keep later resumes from repeating the failed lookup.
                    if (data == null) {
                        Crashlytics.log(Log.DEBUG, TAG, "onAvailable: Null data recieved, this indicates either an erroneous value " +
                                "or a missing server not in cache, resetting stored local storage preference and showing no server");
                        defaultSettings.getLastServerID().reset();
                        preferenceLastServer.setSummary(R.string.no_server_to_clear);
                    } else {
                        Crashlytics.log(Log.DEBUG, TAG, "onAvailable: Server data available from database");
                        // The server's country is turned into a country code, which is used both
                        // in the summary text and as the name of the flag drawable.
                        String countrycode = LocaleHelper.getCountryCode(data.getCountry());
                        preferenceLastServer.setSummary(String.format(getString(R.string.settings_id_country_citycode), data.getServerId(), data.getCity(), countrycode));
                        Crashlytics.log(Log.DEBUG, TAG, "Resolving Server Country [" + data.getCountry() + "] to Country Code [" + countrycode + "]");
                        // The icon is looked up by drawable name, so the country code must match a
                        // drawable resource name.
                        preferenceLastServer.setIcon(ResourceHelper.getDrawableByName(context, countrycode));
                    }
                }
            });
        }

        Preference clear_server_cache = findPreference(getString(R.string.PREF_CLEAR_SERVER_CACHE));
        clear_server_cache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Crashlytics.log(Log.DEBUG, TAG, "onPreferenceClick: Clear server cache preference clicked, building dialog");
                if (context != null) {
                    DialogHelper.buildChoiceDialog(context,
                            getString(R.string.clear_cache),
                            getString(R.string.clear_cache_desc),
                            getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Crashlytics.log(Log.DEBUG, TAG, "onClick: Confirmed clear server cache preference");
                                    // Only the confirm button clears the cache; the no button just
                                    // dismisses the dialog.
                                    defaultSettings.clearCache();

                                }
                            },
                            getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Crashlytics.log(Log.DEBUG, TAG, "onClick: Denied clear server cache preference");
                                    dialog.dismiss();
                                }
                            }).show();
                }
                return true;
            }
        });

        /*
         * Send feedback button, opens emails to contact support
         * */
        Preference send_feedback = findPreference(getString(R.string.PREF_SEND_FEEDBACK));
        send_feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                sendFeedback();
                return true;
            }
        });

        //Forcefully update the notification
        Preference forceForegroundUpdate = findPreference(getString(R.string.SETTINGS_PERSISTENT_NOTIFICATION));
        forceForegroundUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A click asks the support service to rebuild its notification, so a change to
                // this setting shows up at once.
                applicationManager.getSupportService().forceUpdateNotification();
                return true;
            }
        });

        /*
        * Launch MeldeLin on boot
        * */
        Preference launch_on_boot = findPreference(getString(R.string.SETTINGS_LAUNCH_ON_BOOT));
        // Returning true lets the preference store the new value. Only when the new value is
        // Boolean.TRUE is the setting also written through the settings manager.
        launch_on_boot.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Crashlytics.log(Log.DEBUG, TAG, "onPreferenceChange: Launch on boot preference clicked");

                if (newValue == Boolean.TRUE) {
                    Crashlytics.log(Log.DEBUG, TAG, "onPreferenceChange: Checking boot permission");
                    defaultSettings.getPrefLaunchOnBoot().set(true);
                }

                return true;
            }
        });

        // setSummary shows the stored string for each key, or the given fallback text when nothing
        // is stored.
        setSummary(findPreference(getString(R.string.PREF_USER_ID)),"Username not found");
        setSummary(findPreference(getString(R.string.PREF_USER_EMAIL)),"Email not found");
        setSummary(findPreference(getString(R.string.PREF_SUBSCRIPTION)),subscriptionData.getSubscriptionPlan());

        Preference upgrade = findPreference(getString(R.string.PREF_UPGRADE));
        // A non-premium user gets a row that opens VendingActivity. A premium user gets a
        // read-only row that shows when the subscription ends.
        if(!subscriptionData.isPremiumSubscription()){
            upgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // FLAG_ACTIVITY_NEW_TASK is added to the intent that starts the purchase
                    // screen.
                    startActivity(new Intent(getActivity(),VendingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                }
            });
        }else {
            // Only the text before the first space is kept; a string with no space is shown whole.
            upgrade.setSummary(subscriptionData.getSubscriptionExpiration().split(" ")[0]); //Keep only the date part
            upgrade.setTitle(getString(R.string.subscription_ends));
            upgrade.setSelectable(false);
        }

        // The language preference gets a new change listener here, which replaces
        // preferenceBinder; the binder only set the summary shown at resume.
        Preference language_preference = findPreference(getString(R.string.SETTINGS_LANGUAGE));
        language_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Crashlytics.log(Log.DEBUG, TAG, "onPreferenceChange: Changing language to "+ newValue.toString());
                // Applies the locale right away on the activity context; the stored value is what
                // survives restarts.
                LocaleHelper.setLocale(context, LocaleHelper.getLocale(newValue.toString()));
                // Returning true lets the framework store the value under the language key, which
                // ApplicationManager reads back on each configuration change.
                return true;
            }
        });

        /*
        Default ping server
         */
        Preference ping_server_preference = findPreference(getString(R.string.SETTINGS_PING_SERVER));
        // Each change is written to the settings manager and shown as the summary, so the row
        // always displays the chosen server.
        ping_server_preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Crashlytics.log(Log.DEBUG, TAG, "onPreferenceChange: Default ping server changed");
                defaultSettings.getPrefPingServer().set(newValue.toString());
                setSummary(preference, newValue.toString());
                return true;
            }
        });
        // Shows the stored ping server, or NetworkUtils.GoogleDNS when none is stored yet.
        setSummary(ping_server_preference, NetworkUtils.GoogleDNS);

        /*
        Check for updates when this button is pressed...
         */
        Preference check_update_now = findPreference(getString(R.string.PREF_CHECK_UPDATE_NOW));
        check_update_now.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Crashlytics.log(Log.DEBUG, TAG, "Starting ApplicationManager Updater task");
                // Starts the update check in ApplicationManager; this handler shows nothing
                // itself.
                ApplicationManager.getInstance().startUpdaterTask();
                return true;
            }
        });

        //Show current version of app
        Preference current_version_preference = findPreference(getString(R.string.PREF_CURRENT_VERSION));
        current_version_preference.setSummary(SettingsManager.getAppVersionVerbose(applicationManager));

        // The latest update info stored by earlier update checks decides both the download summary
        // and what a click does.
        final AppUpdate appUpdate = ApplicationManager.getInstance().getDefaultSettings().getPrefLatestUpdate();

        String summary = applicationManager.getString(R.string.latest_version_installed);
        // Update version codes are compared as numbers. For example, a stored update at 42 and an
        // installed code of 41 gives the download text naming 42; if they are equal, the row says
        // the latest version is installed.
        if (appUpdate.getUpdateVersion() > SettingsManager.getApplicationVersionCode(applicationManager)) {
            summary = applicationManager.getString(R.string.application_version_update_download_playstore, appUpdate.getUpdateVersion());
        }

        Preference download_update = findPreference(getString(R.string.PREF_DOWNLOAD_UPDATE));
        download_update.setSummary(summary);
        download_update.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Crashlytics.log(Log.DEBUG, TAG, "Launching downloading of APK");
                // With no stored download URL, a click runs a fresh update check instead of
                // opening a link.
                if (appUpdate.getUpdateUrl().isEmpty()) {
                    Crashlytics.log(Log.DEBUG, TAG, "App update information was null. Starting updater task.");
                    ApplicationManager.getInstance().startUpdaterTask();
                } else {
                    Bundle options = new Bundle();
                    // The URL is opened with an ACTION_VIEW intent that carries a new_window extra
                    // set to true.
                    options.putBoolean("new_window", true);
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdate.getUpdateUrl())).putExtras(options));
                }
                return true;
            }
        });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        Crashlytics.log(Log.DEBUG,TAG,"onCreatePreferences: setting preferences resource");
        // Inflates the preference tree first, because every findPreference call in onResume
        // depends on it.
        setPreferencesFromResource(R.xml.preferences_main, rootKey);
        context = getActivity();

        defaultSettings = applicationManager.getDefaultSettings();
        // Registered here and released in onDestroy, so the callback lasts for the fragment's
        // whole lifetime, not just while it is resumed.
        applicationManager.registerAppUpdateCallback(updateCheckCallback);
    }

    /**
     * Static helper that shows the update dialog for any activity and does nothing when the
     * activity is null.
     */
    public static void showUpdateDialog(final Activity context, final AppUpdate appUpdate) {
        Crashlytics.log(Log.DEBUG, TAG, "onClick: Has permission to write to external storage");
        if (context != null ) {
            DialogHelper.buildUpdateDialog(context, appUpdate).show();
        }
    }

    /**
     * Shared listener that sets a ListPreference's summary to the readable entry for the stored
     * value.
     */
    private static Preference.OnPreferenceChangeListener preferenceBinder = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;

                // Looks up the value among the entry values. For example, with values en and de
                // and entries English and Deutsch, de gives index 1, so the summary is Deutsch.
                int index = listPreference.findIndexOfValue(stringValue);

                // An unknown value, including the empty default, gives index -1, which clears the
                // summary.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index]: null);
            }else return false;

            return true;
        }
    };

    /**
     * Attaches the binder and runs it once with the currently stored value, so the summary is
     * correct before the user changes anything.
     */
    private static void bindPreferenceSummaryToValue(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceBinder);
        preferenceBinder.onPreferenceChange(preference,
                PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * Opens a chooser of email apps with a feedback message addressed to the support address.
     */
    public void sendFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.support_email) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from " + SettingsManager.getAppPackageName(context));
        // The device details are passed in the order the feedback_body format string expects: OS
        // release, app version, brand, model, manufacturer.
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                String.format(getString(R.string.feedback_body),
                        Build.VERSION.RELEASE,
                        SettingsManager.getAppVersionName(context),
                        Build.BRAND,
                        Build.MODEL,
                        Build.MANUFACTURER));

        context.startActivity(Intent.createChooser(emailIntent, context.getString(R.string.choose_email_client)));
    }

    /**
     * Fills a summary from the shared-preferences string under the preference's key, or from
     * defaultValue when the key is absent.
     */
    private void setSummary(Preference preference, String defaultValue){
        preference.setSummary(PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(),
                defaultValue));
    }

    @Override
    public void onDestroy() {
        Crashlytics.log(Log.DEBUG, TAG, "onDestroy MainPreferenceFragment");
        Crashlytics.log(Log.DEBUG, TAG, "Unregistering AppUpdate callback");
        // Unregisters before calling super, so a late update result does not reach a destroyed
        // fragment.
        applicationManager.unregisterAppUpdateCallback();
        super.onDestroy();
    }
}
