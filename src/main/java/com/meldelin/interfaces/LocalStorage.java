/*
 * Contract for objects that save, restore and clear themselves in SharedPreferences under a name.
 */
package com.meldelin.interfaces;

import android.content.SharedPreferences;

public interface LocalStorage {
    String getName();
    void save(final SharedPreferences preferences);
    void retrieve(final SharedPreferences preferences);
    void clear(final SharedPreferences preferences);
}
