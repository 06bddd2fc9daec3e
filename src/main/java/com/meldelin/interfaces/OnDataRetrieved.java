package com.meldelin.interfaces;

/**
 * Interface used to deliver retrieved data
 */
public interface OnDataRetrieved<T> {
    /**
     * Called when the requested data is available.
     * @param data The requested data.
     */
    void onAvailable(final T data);
}
