package com.meldelin.interfaces;

import android.database.sqlite.SQLiteDatabase;

/**
 * Receives a database handle once the database can be read.
 */
public interface OnDatabaseRead {
    /**
     * Called when the database is ready to be read.
     */
    void onReadReady(final SQLiteDatabase sqLiteDatabase);
}
