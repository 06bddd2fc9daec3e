package com.meldelin.listeners;

public interface PingResponseListener {
    /**
     * Reports a reply for hostname together with its numeric value.
     */
    void onReply(final String hostname, final long value);
}
