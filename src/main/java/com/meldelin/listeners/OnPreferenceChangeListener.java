/*
 * Callback receiving a preference's old and new values, both typed T.
 */
package com.meldelin.listeners;

public interface OnPreferenceChangeListener<T> {
    void onPreferenceChange(final T oldValue, final T newValue);
}
