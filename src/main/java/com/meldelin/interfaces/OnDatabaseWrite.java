package com.meldelin.interfaces;

import android.database.sqlite.SQLiteDatabase;

/**
 * Receives a database handle once the database can be written.
 */
public interface OnDatabaseWrite {
    /**
     * Called when the database is ready to be written.
     */
    void onWriteReady(final SQLiteDatabase sqLiteDatabase);
}
