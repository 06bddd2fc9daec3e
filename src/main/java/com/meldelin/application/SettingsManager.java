/*
 * Keeps the app's settings in the default SharedPreferences and a cache of VPN servers in an
 * SQLite table named server_cache. The constructor binds the preferences, builds one Preference
 * wrapper per setting key, and takes the shared database helper. A server collection is stored in
 * two parts: its message in preferences, under a key chosen by server type, and its servers as
 * table rows tagged with the lower-cased type name. saveCollection writes both parts,
 * getServerCollection reads them back, and loadCache reads all three types on a new thread and
 * passes the map to a callback. The synchronized save and read methods keep one writer or reader
 * on the table at a time.
 */
package com.meldelin.application;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.meldelin.R;
import com.meldelin.database.CacheContract;
import com.meldelin.database.CacheContractDbHelper;
import com.meldelin.helper.Base64Utils;
import com.meldelin.interfaces.LocalStorage;
import com.meldelin.interfaces.OnDataRetrieved;
import com.meldelin.interfaces.OnDatabaseRead;
import com.meldelin.interfaces.OnDatabaseWrite;
import com.meldelin.interfaces.Preference;
import com.meldelin.models.AppUpdate;
import com.meldelin.models.ServerCollection;
import com.meldelin.models.ServerType;
import com.meldelin.models.SubscriptionData;
import com.meldelin.models.UserData;
import com.meldelin.models.UserDataUsage;
import com.meldelin.models.VPNServer;
import com.crashlytics.android.Crashlytics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"unchecked", "SpellCheckingInspection", "ConstantConditions"})
public class SettingsManager {

    // Tag passed with every Crashlytics log message from this class.
    private static final String TAG = "SettingsManager";

    // SQLite Database
    private CacheContractDbHelper db;
    // App Config SharedPreferences
    private SharedPreferences prefs;
    // The listener registerPreferenceChangeListener added, for unregisterPreferenceChangeListener
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

    // Preference keys for each server type's collection message; getServerCollection and
    // saveCollection choose among these three by ServerType.
    private static final String SETTINGS_PRIVATE_SERVER_MESSAGE = "PRIVATE_SERVER_MESSAGE";
    private static final String SETTINGS_PREMIUM_SERVER_MESSAGE = "PREMIUM_SERVER_MESSAGE";
    private static final String SETTINGS_FREE_SERVER_MESSAGE = "FREE_SERVER_MESSAGE";
    // Keys returned by the getId of the Preference wrappers built in initPreferences; changing one
    // orphans the value already stored under the old key.
    private static final String SETTINGS_AUTO_UPDATE_CHECK = "AUTO_UPDATE_CHECK";
    private static final String SETTINGS_LAUNCH_ON_BOOT = "LAUNCH_ON_BOOT";
    private static final String SETTINGS_CONNECT_ON_START = "CONNECT_ON_START";
    private static final String SETTINGS_TUTORIAL_COMPLETE = "TUTORIAL_COMPLETE";
    private static final String SETTINGS_LANGUAGE = "LANGUAGE";
    private static final String SETTINGS_FIRST_LAUNCH = "FIRST_LAUNCH";
    private static final String SETTINGS_PAUSE_VPN = "PAUSE_VPN";
    private static final String SETTINGS_PERSISTENT_NOTIFICATION = "PERSISTENT_NOTIFICATION";
    private static final String SETTINGS_LAST_SERVER_ID = "LAST_SERVER_ID";
    private static final String SETTINGS_PING_SERVER = "PING_SERVER";
    // The address the API endpoints are sent to; runs and tests point it at this machine.
    public static final String SETTINGS_API_SERVER = "API_SERVER";
    // Returned by getApiServer whenever SETTINGS_API_SERVER has no stored value.
    public static final String DEFAULT_API_SERVER = "https://api.vpnprovider.example";

    // One wrapper per setting, created once by initPreferences and handed out by the getters near
    // the end of the class.
    private Preference<Boolean> prefLaunchOnBoot;
    private Preference<Boolean> prefConnectOnStart;
    private Preference<Boolean> prefAutoUpdateCheck;
    private Preference<Boolean> prefTutorialComplete;
    private Preference<String> prefLanguage;
    private Preference<Boolean> prefFirstLaunch;
    private Preference<Boolean> prefPauseVPNonDC;
    private Preference<Boolean> prefPersistentNotification;
    private Preference<String> prefLastServerID;
    private Preference<String> prefPingServer;

    // Preferences are bound before initPreferences, although the wrappers only read prefs when
    // get, set or reset is called. The database helper comes from a shared instance rather than
    // being built from this context.
    public SettingsManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        initPreferences();
        db = CacheContractDbHelper.getInstance();
    }

    // Each wrapper is built only while its field is still null, so a second call keeps the
    // existing objects. Every wrapper maps get and set onto one key, reset writes a fixed default
    // value explicitly, and onPreferenceChange does nothing.
    private void initPreferences() {
        Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prferences");
        if (prefConnectOnStart == null) {
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefConnectOnStart");
            prefConnectOnStart = new Preference<Boolean>() {

                @Override
                public Boolean get() {
                    // Reads through getBoolean, so a key that was never written reads false, the
                    // same value reset writes.
                    return getBoolean(getId());
                }

                @Override
                public void set(Boolean newValue) {
                    setBoolean(getId(), newValue);
                }

                // Writes false rather than removing the key, so afterwards the key exists with an
                // explicit value.
                @Override
                public void reset() {
                    set(false);
                }

                @Override
                public String getId() {
                    return SETTINGS_CONNECT_ON_START;
                }


                @Override
                public void onPreferenceChange(Boolean oldValue, Boolean newValue) {

                }

                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    // Returning false reports the click as not handled, so the platform's default
                    // click handling still runs.
                    return false;
                }
            };
        }
        if (prefLaunchOnBoot == null) {
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefLaunchOnBoot");
            prefLaunchOnBoot = new Preference<Boolean>() {

                @Override
                public Boolean get() {
                    return getBoolean(getId());
                }

                @Override
                public void set(Boolean newValue) {
                    setBoolean(getId(), newValue);
                }

                @Override
                public void reset() {
                    set(false);
                }

                @Override
                public String getId() {
                    return SETTINGS_LAUNCH_ON_BOOT;
                }

                @Override
                public void onPreferenceChange(Boolean oldValue, Boolean newValue) {

                }

                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    return false;
                }
            };
        }
        if (prefAutoUpdateCheck == null) {
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefAutoUpdateCheck");
            prefAutoUpdateCheck = new Preference<Boolean>() {

                @Override
                public Boolean get() {
                    return getBoolean(getId());
                }

                @Override
                public void set(Boolean newValue) {
                    setBoolean(getId(), newValue);
                }

                @Override
                public void reset() {
                    set(false);
                }

                @Override
                public String getId() {
                    return SETTINGS_AUTO_UPDATE_CHECK;
                }

                @Override
                public void onPreferenceChange(Boolean oldValue, Boolean newValue) {

                }

                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    return false;
                }
            };
        }
        if (prefLanguage == null) {
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefLanguage");
            prefLanguage = new Preference<String>() {

                @Override
                public String get() {
                    // Reads through getString, whose default is the empty string. A language that
                    // was never set therefore reads "" until reset stores "English".
                    return getString(getId());
                }

                @Override
                public void set(String newValue) {
                    setString(getId(), newValue);
                }

                @Override
                public void reset() {
                    set("English");
                }

                @Override
                public String getId() {
                    return SETTINGS_LANGUAGE;
                }

                @Override
                public void onPreferenceChange(String oldValue, String newValue) {

                }

                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    // The language wrapper is the only one that reports its clicks as handled.
                    return true;
                }
            };
        }
        if (prefTutorialComplete == null) {
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefTutorialComplete");
            prefTutorialComplete = new Preference<Boolean>() {
                @Override
                public Boolean get() {
                    // Reads prefs directly with its own default instead of going through
                    // getBoolean. The wrappers from here down all follow this pattern.
                    return prefs.getBoolean(getId(), false);
                }

                @Override
                public void set(Boolean newValue) {
                    prefs.edit().putBoolean(getId(), newValue).apply();
                }

                @Override
                public void reset() {
                    set(false);
                }

                @Override
                public String getId() {
                    return SETTINGS_TUTORIAL_COMPLETE;
                }

                @Override
                public void onPreferenceChange(Boolean oldValue, Boolean newValue) {

                }

                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    return false;
                }
            };
        }
        if (prefFirstLaunch == null) {
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefFirstLaunch");
            prefFirstLaunch = new Preference<Boolean>() {
                @Override
                public Boolean get() {
                    // Defaults to true, so a fresh install reads true until something calls
                    // set(false). Reset restores true.
                    return prefs.getBoolean(getId(), true);
                }

                @Override
                public void set(Boolean newValue) {
                    prefs.edit().putBoolean(getId(), newValue).apply();
                }

                @Override
                public void reset() {
                    set(true);
                }

                @Override
                public String getId() {
                    return SETTINGS_FIRST_LAUNCH;
                }

                @Override
                public void onPreferenceChange(Boolean oldValue, Boolean newValue) {

                }

                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    return false;
                }
            };
        }
        if (prefPauseVPNonDC == null) {
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefPauseVPNonDC");
            prefPauseVPNonDC = new Preference<Boolean>() {
                @Override
                public Boolean get() {
                    // Also defaults to true, unlike the other boolean settings except first
                    // launch. Reset writes the same default.
                    return prefs.getBoolean(getId(), true);
                }

                @Override
                public void set(Boolean newValue) {
                    prefs.edit().putBoolean(getId(), newValue).apply();
                }

                @Override
                public void reset() {
                    set(true);
                }

                @Override
                public String getId() {
                    return SETTINGS_PAUSE_VPN;
                }

                @Override
                public void onPreferenceChange(Boolean oldValue, Boolean newValue) {

                }

                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    return false;
                }
            };
        }
        if (prefPersistentNotification == null) {
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefPersistentNotification");
            prefPersistentNotification = new Preference<Boolean>() {
                @Override
                public Boolean get() {
                    // Defaults to false, both when unset and after reset.
                    return prefs.getBoolean(getId(), false);
                }

                @Override
                public void set(Boolean newValue) {
                    prefs.edit().putBoolean(getId(), newValue).apply();
                }

                @Override
                public void reset() {
                    set(false);
                }

                @Override
                public String getId() {
                    return SETTINGS_PERSISTENT_NOTIFICATION;
                }

                @Override
                public void onPreferenceChange(Boolean oldValue, Boolean newValue) {

                }

                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    return false;
                }
            };
        }
        if (prefLastServerID == null) {
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefLastServerID");
            prefLastServerID = new Preference<String>() {
                @Override
                public String get() {
                    // An ID that was never stored reads as the empty string, which is the same
                    // value reset writes.
                    return prefs.getString(getId(), "");
                }

                @Override
                public void set(String newValue) {
                    prefs.edit().putString(getId(), newValue).apply();
                }

                @Override
                public void reset() {
                    set("");
                }

                @Override
                public String getId() {
                    return SETTINGS_LAST_SERVER_ID;
                }

                @Override
                public void onPreferenceChange(String oldValue, String newValue) {

                }

                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    return false;
                }
            };
        }
        if (prefPingServer == null) {
            // The log text here repeats the last-server-ID message. Only the stored key below
            // identifies this wrapper.
            Crashlytics.log(Log.DEBUG, TAG, "initPreferences: Initializing prefLastServerID");
            prefPingServer = new Preference<String>() {
                @Override
                public String get() {
                    // The unset default and the reset value are the same fixed address, so code
                    // that reads it cannot tell a reset value from one that was never set.
                    return prefs.getString(getId(), "8.8.8.8");
                }

                @Override
                public void set(String newValue) {
                    prefs.edit().putString(getId(), newValue).apply();
                }

                @Override
                public void reset() {
                    set("8.8.8.8");
                }

                @Override
                public String getId() {
                    return SETTINGS_PING_SERVER;
                }

                @Override
                public void onPreferenceChange(String oldValue, String newValue) {

                }
                @Override
                public boolean onPreferenceClick(android.preference.Preference preference) {
                    return false;
                }
            };

        }
    }

    /* Builds the collection for a server type from the cached servers and the stored message */
    ServerCollection getServerCollection(ServerType key) {
        ServerCollection result = new ServerCollection(key);
        String settingsKey;
        // Maps the type to its message key. The default branch sends any other enum value to the
        // free-server key.
        switch (key) {
            case Free:
                settingsKey = SETTINGS_FREE_SERVER_MESSAGE;
                break;
            case Premium:
                settingsKey = SETTINGS_PREMIUM_SERVER_MESSAGE;
                break;
            case Private:
                settingsKey = SETTINGS_PRIVATE_SERVER_MESSAGE;
                break;
            default:
                settingsKey = SETTINGS_FREE_SERVER_MESSAGE;
        }
        // Reads the cached rows synchronously on the caller's thread. retrieveServerList closes
        // the database handle before returning.
        List<VPNServer> vpnServers = retrieveServerList(key);
        String message = prefs.getString(settingsKey, "");
        // Guards against null so the equals and isEmpty checks below cannot throw.
        if (message == null) {
            message = "";
        }
        result.setMessage(message);
        result.setVpnServers(vpnServers);

        if (!message.equals("")) {
            Crashlytics.log(Log.DEBUG, TAG, "ServerCollection Message found in storage");
        }
        if (vpnServers.size() == 0) {
            Crashlytics.log(Log.DEBUG, TAG, "No ServerCollection VPNServers found in local database");
        }
        // The placeholder replaces the message only when both parts are empty. For example, zero
        // rows and an empty stored message give the localized no_servers_stored text. Three rows
        // with an empty message leave the message as "".
        if (result.getMessage().isEmpty() && vpnServers.size() == 0) {
            Crashlytics.log(Log.DEBUG, TAG, "No servers found in cache, and no server collection message found");
            result.setMessage(ApplicationManager.getInstance().getString(R.string.no_servers_stored));
        }
        return result;

    }

    // Stores the message and then the server list. saveServerList runs synchronously on this
    // thread, because the write callback is invoked immediately.
    void saveCollection(ServerCollection collection) {
        Crashlytics.log(Log.DEBUG, TAG, "saveCollection: Saving server collection");
        String settingsKey;
        // Only the three named categories store a message. Any other category skips the message
        // but still has its servers saved below.
        switch (collection.getCategory()) {
            case Free:
                settingsKey = SETTINGS_FREE_SERVER_MESSAGE;
                setString(settingsKey, collection.getMessage());
                break;
            case Premium:
                settingsKey = SETTINGS_PREMIUM_SERVER_MESSAGE;
                setString(settingsKey, collection.getMessage());
                break;
            case Private:
                settingsKey = SETTINGS_PRIVATE_SERVER_MESSAGE;
                setString(settingsKey, collection.getMessage());
                break;
        }
        saveServerList(collection.getVpnServers(), collection.getCategory());
    }

    /* Database management */

    @WorkerThread
    private void getReadableDatabase(OnDatabaseRead onDatabaseRead) {
        // Invokes the callback at once on the calling thread, not later. A null callback means the
        // database is never opened.
        if (onDatabaseRead != null) {
            onDatabaseRead.onReadReady(getReadableDatabase());
        }
    }

    @WorkerThread
    private SQLiteDatabase getReadableDatabase() {
        // Opening may touch the disk, which is why these accessors are marked for worker threads.
        SQLiteDatabase readableDatabase = db.getReadableDatabase();
        Crashlytics.log(Log.DEBUG, TAG, "getReadableDatabase: Getting readable database");
        return readableDatabase;
    }

    @WorkerThread
    private void getWritableDatabase(OnDatabaseWrite onDatabaseWrite) {
        if (onDatabaseWrite != null) {
            onDatabaseWrite.onWriteReady(getWritableDatabase());
        }
    }

    @WorkerThread
    private SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase writableDatabase = db.getWritableDatabase();
        Crashlytics.log(Log.DEBUG, TAG, "getWritableDatabase: Getting writable database");
        return writableDatabase;
    }

    /* Server List management */
    private synchronized void saveServerList(final List<VPNServer> serverList, final ServerType type) {
        Crashlytics.log(Log.DEBUG, TAG, "saveServerList: Saving server list into database");

        // Captured so the anonymous callback can call the enclosing instance's getServerIndex.
        final SettingsManager self = this;
        getWritableDatabase(new OnDatabaseWrite() {
            @Override
            public void onWriteReady(SQLiteDatabase writableDatabase) {
                final ApplicationManager mgr = ApplicationManager.getInstance();

                Crashlytics.log(Log.DEBUG, TAG, "onWriteReady: Writable database ready for saving server list into database");
                Crashlytics.log(Log.DEBUG, TAG, "onWriteReady: Saving ["+type.name()+"] "+(serverList == null ? "0" : serverList.size()) + " servers");
                // A null list writes nothing and returns before the loop.
                if (serverList == null) {
                    Crashlytics.log(Log.DEBUG, TAG, "Serverlist is null upon saaveServerList to cache");
                    return;
                }
                for (VPNServer server : serverList) {
                    Crashlytics.log(Log.DEBUG, TAG, "onWriteReady: Saving server ["+server.getDisplayName(mgr)+"]");
                    ContentValues values = server.getContentValues();
                    // The type column holds the lower-cased enum name, so Premium becomes
                    // "premium". getServerIndex and retrieveServerList query with the same form,
                    // so all three must stay in step.
                    values.put("server_type", type.name().toLowerCase());

                    // An upsert keyed on server ID plus type: -1 leads to an insert, and any other
                    // value updates that _ID row. getServerIndex also returns -1 after deleting
                    // duplicates, so duplicates collapse into one fresh row.
                    long existingID = self.getServerIndex(server.getServerId(), type, writableDatabase);
                    // Checked after getServerIndex, which opens its own readable handle. If the
                    // writable handle is closed, the loop stops, and this server and the rest of
                    // the list are not saved.
                    if (!writableDatabase.isOpen()) {
                        Crashlytics.log(Log.DEBUG, TAG, "onWriteReady: DB is closed while trying to save data to cache. This is a problem!\n" +
                                "Trying to save ["+server.getDisplayName(mgr)+"]");
                        break;
                    }
                    long rowID;
                    if (existingID == -1) {
                        Crashlytics.log(Log.DEBUG, TAG, "saveServerList: inserting  server id [" + server.getServerId() + "]");
                        // SQLiteDatabase.insert returns the new row ID, or -1 if the insert
                        // failed. Here the value is only logged.
                        rowID = writableDatabase.insert("server_cache", null, values);
                        Crashlytics.log(Log.DEBUG, TAG, "saveServerList: inserted into row  with ID [" + rowID + "]");
                    }
                    else {
                        Crashlytics.log(Log.DEBUG, TAG, "saveServerList: updating  server id [" + server.getServerId() + "]");
                        // The WHERE clause is built from the numeric row ID. The result is the
                        // number of rows changed, normally 1, and it is only logged.
                        int result = writableDatabase.update("server_cache", values, "_ID=" + String.valueOf(existingID), null);
                        rowID = existingID;
                        Crashlytics.log(Log.DEBUG, TAG, "saveServerList: updated in row  with ID [" + rowID + "] and result " + result);
                    }
                }
                // Reached after the loop finishes or breaks, so one handle serves the whole list.
                writableDatabase.close();
            }
        });
    }

    // Looks up the _id of the row whose server_id and server_type match, and returns -1 when there
    // is none. When more than one row matches, it deletes all of them through the passed database
    // and also returns -1, so the caller inserts one fresh row in their place.
    private long getServerIndex(String serverId,
                                           ServerType type,
                                          SQLiteDatabase db) {
        Crashlytics.log(Log.DEBUG, TAG, "retrieveServerList: Retrieving server list from database");
        // The lookup runs on a readable handle, while any deletion goes through the writable
        // handle passed in by saveServerList.
        SQLiteDatabase readableDatabase = getReadableDatabase();
        String[] projection = {
                "_id",
                "server_id",
                "server_type"
        };
        final String selection = "server_id = ? AND server_type = ?";
        String[] selectionArgs = { serverId, type.name().toLowerCase() };
        Cursor cursor = readableDatabase.query(
                "server_cache",
                projection,
                selection,
                selectionArgs,
                null,
                null,
                null);
        if (cursor.getCount() == 0) {
            cursor.close();
            return -1;
        }
        else if (cursor.getCount() > 1) {
            Crashlytics.log(Log.ERROR, TAG, "getServerIndex: There are "+cursor.getCount()+" rows stored in the SQLiteDatabase" +
                    " having a server_id of " + serverId +
                    " and a server_type of " + type.name() +
                    ". This is a problem. All of these tuples will be removed");
            // Deletes with the same selection and arguments the query counted. A different count,
            // say 2 rows deleted against 3 found, is logged but does not change the result.
            int result = db.delete("server_cache", selection, selectionArgs);
            if (result != cursor.getCount()) {
                Crashlytics.log(Log.ERROR, TAG, "getServerIndex: incorrect number of items deleted [" + result + "] vs items originally found ["+cursor.getCount()+"]");
            }
            cursor.close();
            return -1;
        } else {
            // The cursor starts before the first row, so it must move before the _id column can be
            // read.
            cursor.moveToFirst();
            long index = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            cursor.close();
            return index;
        }
    }

    // Runs the read synchronously and passes the result to the callback on the current thread. A
    // null callback skips the read entirely.
    private void retrieveServerList(final ServerType type,
                                    final OnDataRetrieved<List<VPNServer>> onCachedServersRetrieved) {
        Crashlytics.log(Log.DEBUG, TAG, "retrieveServerList: Retrieving server lists with callback");
        if (onCachedServersRetrieved != null) {
            onCachedServersRetrieved.onAvailable(retrieveServerList(type));
        }
    }

    // Returns the rows of one server type sorted by country in ascending order. The result is
    // never null, and it is empty when nothing is cached or a handle is already closed.
    private synchronized List<VPNServer> retrieveServerList(final ServerType type) {
        Crashlytics.log(Log.DEBUG, TAG, "retrieveServerList: Retrieving server list from database");
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = CacheContract.ServerCache.FULL_PROJECTION;

        // How you want the results sorted in the resulting Cursor
        String sortOrder = "country ASC";
        String selection = "server_type = ?";
        String[] selectionArgs = { type.name().toLowerCase() };
        // Returns an empty list instead of querying a closed handle, which would throw.
        if (!readableDatabase.isOpen()) {
            Crashlytics.log(Log.ERROR, TAG, "ReadableDatabase has already been closed before it could query the contents");
            return new ArrayList<>();
        }
        Cursor cursor = readableDatabase.query(
                "server_cache",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                sortOrder               // The sort order
        );
        List<VPNServer> vpnServers = new ArrayList<>();
        if (cursor.isClosed()) {
            Crashlytics.log(Log.ERROR, TAG, "ReadableDatabase Cursor is closed before it could request contents");
            return new ArrayList<>();
        } else if (cursor.getCount() == 0) {
            Crashlytics.log(Log.DEBUG, TAG, "Database returned 0 cached servers");
        }
        else {
            // Rows that fail to parse come back null and are skipped, so the list can be shorter
            // than the row count. For example, 5 rows with one unresolvable address give 4
            // servers.
            while (cursor.moveToNext()) {
                VPNServer server = getServerFromDBCursor(cursor);
                if (server != null) {
                    Crashlytics.log(Log.DEBUG, TAG, "Reading Cached server "+server.getDisplayName(ApplicationManager.getInstance()));
                    vpnServers.add(server);
                } else {
                    Crashlytics.log(Log.ERROR, TAG, "Cached server is null");
                }

            }
        }

        cursor.close();
        // The handle is closed after each read. The next call obtains it again from the helper.
        readableDatabase.close();
        return vpnServers;
    }

    // Runs synchronously despite the callback: the callback fires on the calling thread with the
    // server, or with null when no row matches.
    @WorkerThread
    public void retrieveServer(final String serverID,
                               final OnDataRetrieved<VPNServer> onCachedServerRetrieved) {
        Crashlytics.log(Log.DEBUG, TAG, "retrieveServerList: Retrieving server with callback");
        if (onCachedServerRetrieved != null) {
            onCachedServerRetrieved.onAvailable(retrieveServer(serverID));
        }
    }

    // Matches on server_id alone, with no type filter, and no sort order. If the same ID is cached
    // under two types, either row may be returned.
    private synchronized VPNServer retrieveServer(String serverID) {
        Crashlytics.log(Log.DEBUG, TAG, "retrieveServerList: Retrieving server list from database");
        SQLiteDatabase readableDatabase = getReadableDatabase();
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = CacheContract.ServerCache.FULL_PROJECTION;

        String selection = "server_id = ?";
        String[] selectionArgs = { serverID };
        Cursor cursor = readableDatabase.query(
                "server_cache",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );
        // moveToFirst returns false on an empty result, so an unknown ID gives null. When it
        // succeeds, it also positions the cursor for getServerFromDBCursor.
        if (!cursor.moveToFirst()) {
            Crashlytics.log(Log.DEBUG, TAG, "retrieveServer: No server found, request server from database");
            cursor.close();
            return null;
        }
        if (cursor.getCount() > 1) {
            Crashlytics.log(Log.DEBUG, TAG, "retrieveServer: Multiple servers found, cannot pinpoint exact server, choosing first.");
        }

        VPNServer server = getServerFromDBCursor(cursor);


        cursor.close();
        readableDatabase.close();
        return server;
    }

    @Nullable
    private VPNServer getServerFromDBCursor(Cursor cursor) {
        try {
            String city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
            String country = cursor.getString(cursor.getColumnIndexOrThrow("country"));
            String countryImage = cursor.getString(cursor.getColumnIndexOrThrow("country_image"));
            // The flag image is stored as a Base64 string and decoded into a bitmap here.
            Bitmap image = Base64Utils.toBitMap(countryImage);
            String id = cursor.getString(cursor.getColumnIndexOrThrow("server_id"));
            String remoteId = cursor.getString(cursor.getColumnIndexOrThrow("remote_id"));
            String hostname = cursor.getString(cursor.getColumnIndexOrThrow("hostname"));
            // A literal IP string is parsed without a lookup, while a host name triggers a DNS
            // lookup. A value that cannot be resolved throws UnknownHostException, and this method
            // returns null.
            InetAddress ipAddress = InetAddress.getByName(cursor.getString(cursor.getColumnIndexOrThrow("ip_address")));
            // Boolean columns are stored as integers. Only 1 reads as true, so 0 and 2 both read
            // as false.
            boolean isPremium = cursor.getInt(cursor.getColumnIndexOrThrow("premium")) == 1;
            int maxClients = cursor.getInt(cursor.getColumnIndexOrThrow("users_max"));
            int currentClients = cursor.getInt(cursor.getColumnIndexOrThrow("users_currently"));
            String config = cursor.getString(cursor.getColumnIndexOrThrow("config"));
            String companyId = cursor.getString(cursor.getColumnIndexOrThrow("company_id"));
            String special = cursor.getString(cursor.getColumnIndexOrThrow("special"));
            String ca_cert = cursor.getString(cursor.getColumnIndexOrThrow("ca_cert"));
            String shared_secret = cursor.getString(cursor.getColumnIndexOrThrow("shared_secret"));
            int proxy_port = cursor.getInt(cursor.getColumnIndexOrThrow("proxy_port"));
            boolean proxy_enabled = cursor.getInt(cursor.getColumnIndexOrThrow("proxy_enabled")) == 1;
            boolean openvpn_enabled = cursor.getInt(cursor.getColumnIndexOrThrow("openvpn_enabled")) == 1;
            boolean ipsec_enabled = cursor.getInt(cursor.getColumnIndexOrThrow("ipsec_enabled")) == 1;
            boolean ikev2_enabled = cursor.getInt(cursor.getColumnIndexOrThrow("ikev2_enabled")) == 1;
            boolean l2tp_enabled = cursor.getInt(cursor.getColumnIndexOrThrow("l2tp_enabled")) == 1;
            boolean p2p_enabled = cursor.getInt(cursor.getColumnIndexOrThrow("p2p_enabled")) == 1;

            // The constructor's argument order differs from the column read order above. For
            // example, config is read before company_id but passed last.
            return new VPNServer(city,
                    country,
                    image,
                    id,
                    remoteId,
                    hostname,
                    ipAddress,
                    isPremium,
                    maxClients,
                    currentClients,
                    companyId,
                    special,
                    ca_cert,
                    shared_secret,
                    proxy_port,
                    proxy_enabled,
                    openvpn_enabled,
                    ipsec_enabled,
                    ikev2_enabled,
                    l2tp_enabled,
                    p2p_enabled,
                    config);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "retrieveServerList: Unable to determine host from saved hostname object" + e.toString());
            return null;
        }

    }

    // Closes the shared helper itself, not just a single handle.
    private void closeDatabase() {
        Crashlytics.log(Log.DEBUG, TAG, "closeDatabase: Closing  SQLite database connection");
        db.close();
    }

    /* Local Storage Management */

    private void saveToLocalStorage(LocalStorage localStorage) {
        // The LocalStorage object decides which keys it saves, reads or clears. This class only
        // supplies the preferences.
        Crashlytics.log(Log.DEBUG, TAG, "saveToLocalStorage: Saving " + localStorage.getName());
        localStorage.save(prefs);
    }

    private void loadFromLocalStorage(LocalStorage localStorage) {
        Crashlytics.log(Log.DEBUG, TAG, "loadFromLocalStorage: Retrieving " + localStorage.getName());
        localStorage.retrieve(prefs);
    }

    private void clearFromLocalStorage(LocalStorage localStorage) {
        Crashlytics.log(Log.DEBUG, TAG, "clearFromLocalStorage: Clearing " + localStorage.getName());
        localStorage.clear(prefs);
    }
    /* SharedPreferences Management */

    private boolean getBoolean(String param) {
        // Shared default for the first three boolean wrappers: an unset key reads false.
        return prefs.getBoolean(param, false);
    }

    private void setBoolean(String param, boolean val) {
        prefs.edit().putBoolean(param, val).apply();
    }

    public String getString(String param) {
        // An unset key reads as the empty string, never the null default that SharedPreferences
        // would otherwise return.
        return prefs.getString(param, "");
    }

    private void setString(String param, String val) {
        prefs.edit().putString(param, val).apply();
    }

    // Returns the stored override when one exists, otherwise DEFAULT_API_SERVER.
    public String getApiServer() { return prefs.getString(SETTINGS_API_SERVER, DEFAULT_API_SERVER); }

    public int getInt(String param) { return prefs.getInt(param, 0); }

    // apply updates the in-memory value at once and writes to disk in the background, so a
    // following getInt sees the new value.
    public void setInt(String param, int val) { prefs.edit().putInt(param, val).apply(); }

    // The field keeps a strong reference, which matters because SharedPreferences holds its
    // listeners only weakly. Registering a second listener overwrites the field while the first
    // stays registered, so only the latest one can be removed later.
    public void registerPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener) {
        Crashlytics.log(Log.DEBUG, TAG, "unregisterPreferenceChangeListener: Registering new OnSharedPreferencesChangeListener");
        preferenceChangeListener = sharedPreferenceChangeListener;
        prefs.registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    // Passes whatever listener was stored last, or null if none was ever registered.
    void unregisterPreferenceChangeListener() {
        Crashlytics.log(Log.DEBUG, TAG, "unregisterPreferenceChangeListener: Unregistering OnSharedPreferencesChangeListener");
        prefs.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
    }

    // These getters return the wrappers built by the constructor, so none of them returns null
    // once construction has finished.
    public Preference<Boolean> getPrefLaunchOnBoot() {
        return prefLaunchOnBoot;
    }

    public Preference<Boolean> getPrefConnectOnStart() {
        return prefConnectOnStart;
    }

    public Preference<Boolean> getPrefFirstTimeLaunch() { return prefFirstLaunch; }

    public Preference<Boolean> getPrefTutorialComplete() { return prefTutorialComplete; }

    Preference<String> getPrefLanguage() { return prefLanguage; }

    public Preference<String> getPrefPingServer() {
        return prefPingServer;
    }

    public Preference<String> getLastServerID() {
        return prefLastServerID;
    }

    Preference<Boolean> getPrefAutoUpdateCheck() { return prefAutoUpdateCheck; }

    public Preference<Boolean> getPrefPauseVPNonDC() { return prefPauseVPNonDC; }

    public Preference<Boolean> getPrefPersistentNotification() { return prefPersistentNotification; }

    // Returns the installed package's version code, or -1 when the package manager cannot find the
    // package.
    public static int getApplicationVersionCode(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "getAppVersionName: Unable to get Application Version Code PackageManager" + e.toString());
            return -1;
        }
    }

    // Joins the version name and the version code. For example, name "1.4.2" and code 12 give
    // "1.4.2_v12". The result is "" when the package cannot be found.
    public static String getAppVersionVerbose(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            return info.versionName.concat("_v" + info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "getAppVersionName: Unable to get Application Version Name and/or Code from PackageManager" + e.toString());
            return "";
        }
    }

    public static String getAppVersionName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "getAppVersionName: Unable to get Application Version name from PackageManager" + e.toString());
            return "";
        }
    }

    // Reads the package name back from PackageInfo, and returns "" when the lookup fails.
    public static String getAppPackageName(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            return info.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Crashlytics.log(Log.ERROR, TAG, "getAppVersionName: Unable to get Application Version name from PackageManager" + e.toString());
            return "";
        }
    }

    // Each call builds a new object filled from preferences, so the result is a snapshot. Changes
    // made to it persist only through saveLocalStorage.
    public UserData getUserData() {
        UserData userData = new UserData();
        userData.retrieve(prefs);
        return userData;
    }

    public AppUpdate getPrefLatestUpdate() {
        AppUpdate appUpdate = new AppUpdate();
        appUpdate.retrieve(prefs);
        return appUpdate;
    }

    public SubscriptionData getSubscriptionData() {
        SubscriptionData subscriptionData = new SubscriptionData();
        subscriptionData.retrieve(prefs);
        return subscriptionData;
    }

    public UserDataUsage getDataUsage() {
        UserDataUsage dataUsage = new UserDataUsage();
        dataUsage.retrieve(prefs);
        return dataUsage;
    }

    // Same as saveToLocalStorage but without the log line, and callable from outside the class.
    public void saveLocalStorage(LocalStorage localStorage) {
        localStorage.save(prefs);
    }

    // Clears three stored models and resets four wrappers; language is set back to "English".
    // First launch, pause, persistent notification, last server ID, ping server, auto-update,
    // stored update data and the server cache table are left unchanged.
    public void clearLocalStorage() {
        Crashlytics.log(Log.DEBUG, TAG, "clearLocalStorage: Clearing Local Storage");
        UserData.clearData(prefs);
        UserDataUsage.clearData(prefs);
        SubscriptionData.clearData(prefs);
        Crashlytics.log(Log.DEBUG, TAG, "clearLocalStorage: Resetting preferences");
        prefLanguage.reset();
        prefLaunchOnBoot.reset();
        prefConnectOnStart.reset();
        prefTutorialComplete.reset();
    }

    public void clearCache() {
        Crashlytics.log(Log.DEBUG, TAG, "clearCache: Clearing DB Server Cache");
        // Only the database rows are cleared. The per-type collection messages remain in
        // preferences.
        db.clearCache();
    }

    // Performs a synchronous database read on the caller's thread. It returns null when the stored
    // ID matches no cached row.
    VPNServer getLastConnectedServer() {
        Crashlytics.log(Log.DEBUG, TAG, "getLastConnectedServer: Getting last connected server");
        return retrieveServer(prefLastServerID.get());
    }

    // Starts a new thread on every call and reads Free, Premium and then Private in turn. The
    // callback runs on that background thread, not the main thread, with a map holding exactly
    // those three entries.
    public void loadCache(final OnDataRetrieved<Map<ServerType, ServerCollection>> onCachedDataRetrieved) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Crashlytics.log(Log.DEBUG, TAG, "loadCache: Loading Server Cache");
                Map<ServerType, ServerCollection> servers = new HashMap<>();
                ServerCollection freeServers = getServerCollection(ServerType.Free);
                servers.put(ServerType.Free, freeServers);
                ServerCollection premiumServers = getServerCollection(ServerType.Premium);
                servers.put(ServerType.Premium, premiumServers);
                ServerCollection privateServers = getServerCollection(ServerType.Private);
                servers.put(ServerType.Private, privateServers);
                Crashlytics.log(Log.DEBUG, TAG, "loadCache: onCollectionUpdate with Cache");
                onCachedDataRetrieved.onAvailable(servers);
            }
        }).start();
    }
}
