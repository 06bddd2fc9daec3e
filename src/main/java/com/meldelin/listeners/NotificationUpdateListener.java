/*
 * Callback handed an action string describing a notification update.
 */
package com.meldelin.listeners;

public interface NotificationUpdateListener {
    void onUpdate(final String action);
}
