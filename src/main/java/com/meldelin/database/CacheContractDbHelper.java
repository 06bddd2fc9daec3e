/*
 * Supplies one lazily created SQLiteOpenHelper for "Cache.db", built on the context returned by
 * ApplicationManager.getInstance(). Creating the database builds the server cache table. Any
 * version change, up or down, drops and recreates that table, so cached rows are thrown away
 * rather than migrated. clearCache empties the cache the same way on demand and then closes the
 * connection it opened.
 */
package com.meldelin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.meldelin.application.ApplicationManager;
import com.crashlytics.android.Crashlytics;

public class CacheContractDbHelper extends SQLiteOpenHelper {
    private static final String TAG = CacheContractDbHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "Cache.db";
    private static CacheContractDbHelper instance = null;

    /**
     * The first call builds the helper and later calls return that same object; building it does
     * not open the file, which SQLiteOpenHelper does on the first getWritableDatabase.
     */
    public static CacheContractDbHelper getInstance() {
        if(instance  == null) {
            Crashlytics.log(Log.DEBUG, TAG, "Creating instance of " + TAG);
            instance = new CacheContractDbHelper(ApplicationManager.getInstance());
        }
        Crashlytics.log(Log.DEBUG, TAG, "Getting instance of " + TAG);
        return instance;
    }

    private CacheContractDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Crashlytics.log(Log.INFO, TAG, "CacheContractDbHelper: " + DATABASE_NAME + " initialized");
    }
    /**
     * Raising this value makes the next open run onUpgrade, which discards every cached row.
     */
    private static final int DATABASE_VERSION = 1;

    public void onCreate(SQLiteDatabase db) {
        Crashlytics.log(Log.DEBUG, TAG, "onCreate: " + DATABASE_NAME +" created");
        db.execSQL(CacheContract.ServerCache.SQL_CREATE_TABLE_SERVER_CACHE);
    }
    /**
     * For example, going from version 1 to 2 drops server_cache and recreates it empty; no data is
     * carried over.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Crashlytics.log(Log.DEBUG, TAG, "onCreate: " + DATABASE_NAME +" upgrading from "+ oldVersion + " to " + newVersion);
        db.execSQL(CacheContract.ServerCache.SQL_DROP_TABLE_SERVER_CACHE);
        onCreate(db);
    }
    /**
     * SQLiteOpenHelper's default onDowngrade throws, so this routes downgrades through the same
     * drop-and-recreate.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Crashlytics.log(Log.DEBUG, TAG, "onDowngrade: " + DATABASE_NAME + " downgrading  from"+ oldVersion + "to " + newVersion);
        onUpgrade(db, oldVersion, newVersion);
    }
    /**
     * If the file does not exist yet, getWritableDatabase first runs onCreate, and the drop then
     * create still leaves an empty table. After close, the next getWritableDatabase reopens the
     * database.
     */
    public void clearCache() {
        Crashlytics.log(Log.DEBUG, TAG, "clearCache: Clearing Server Cache");
        SQLiteDatabase db = this.getWritableDatabase();

        Crashlytics.log(Log.DEBUG, TAG, "clearCache: Dropping Server Table");
        db.execSQL(CacheContract.ServerCache.SQL_DROP_TABLE_SERVER_CACHE);

        Crashlytics.log(Log.DEBUG, TAG, "clearCache: Creating New Server Table");
        db.execSQL(CacheContract.ServerCache.SQL_CREATE_TABLE_SERVER_CACHE);

        Crashlytics.log(Log.DEBUG, TAG, "clearCache: Closing Writable Database Connection");
        db.close();
    }
}
