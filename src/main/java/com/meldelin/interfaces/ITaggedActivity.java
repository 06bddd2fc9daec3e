package com.meldelin.interfaces;

/**
 * Identifying information of an activity.
 *
 */
public interface ITaggedActivity {
    /**
     * The Tag used to identify the activity
     * @return the tag associated with the activity
     */
    String getTag();

    /**
     * The Id of the activity
     * @return The activity Id
     */
    int getId();
}
