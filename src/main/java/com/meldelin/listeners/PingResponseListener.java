package com.meldelin.listeners;

public interface PingResponseListener {
    /**
     * Reports a reply for hostname together with its ping time.
     */
    void onReply(final String hostname, final long ping);
}
