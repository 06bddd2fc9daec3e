package com.meldelin.interfaces;

import com.meldelin.listeners.OnPreferenceChangeListener;

/**
 * A typed setting with an ID. It also reacts to clicks and to value changes through the two
 * listener interfaces it extends.
 */
public interface Preference<T> extends android.preference.Preference.OnPreferenceClickListener, OnPreferenceChangeListener<T> {
    /**
     * Method used to return the ID assigned to this preference
     *
     * @return ID
     */
    String getId();

    /**
     * Method used to get the Preference Value
     *
     * @return the Value of the preference.
     */
    T get();

    /**
     * Method used to set/save the Preference Value
     *
     * @param value the value to be assigned to the preference.
     */
    void set(final T value);

    /**
     * Method to reset the preference to its default value
     */
    void reset();
}
