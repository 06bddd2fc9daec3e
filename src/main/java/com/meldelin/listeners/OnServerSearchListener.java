/*
 * Callback handed a filter string used to narrow a server search.
 */
package com.meldelin.listeners;

public interface OnServerSearchListener {
    void filter(String filter);
}
