package com.meldelin.helper;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetworkUtils
{
    private static final String TAG = NetworkUtils.class.getSimpleName();

    /**
     * Address pinged when no other ping server is set.
     */
    public static final String GoogleDNS = "8.8.8.8";

    private static final int TIMEOUT_MS = 1000;
    private static final int HTTP_PORT = 80;

    /**
     * Addresses already looked up, so that the ping timer does not resolve the name every second.
     */
    private static final Map<String, String> resolvedHosts = new ConcurrentHashMap<>();

    /**
     * Looks up a host name or address.
     * @return the textual IP address, or null when the host does not resolve
     */
    public static String resolveHostname(String hostname)
    {
        if (hostname == null || hostname.trim().isEmpty())
            return null;
        String host = hostname.trim();
        String address = resolvedHosts.get(host);
        if (address != null)
            return address;
        try
        {
            address = InetAddress.getByName(host).getHostAddress();
            resolvedHosts.put(host, address);
            return address;
        } catch (UnknownHostException e)
        {
            Crashlytics.log(Log.WARN, TAG, "resolveHostname: Cannot resolve [" + hostname + "]");
            return null;
        }
    }

    /**
     * Measures one round trip to the host: an ICMP echo where allowed, else a TCP connection
     * attempt to the echo port and then port 80, where a refused connection also counts as a reply.
     * @return the round trip in milliseconds, or -1 when the host does not answer
     */
    public static long ping(String host)
    {
        try
        {
            InetAddress address = InetAddress.getByName(host);
            long start = System.nanoTime();
            if (!address.isReachable(TIMEOUT_MS))
            {
                start = System.nanoTime();
                try (Socket socket = new Socket())
                {
                    socket.connect(new InetSocketAddress(address, HTTP_PORT), TIMEOUT_MS);
                } catch (ConnectException e)
                {
                    // Refused means the host still answered; an unreachable network does not
                    if (e.getMessage() == null || !e.getMessage().contains("refused"))
                        throw e;
                }
            }
            return (System.nanoTime() - start) / 1000000;
        } catch (IOException e)
        {
            Crashlytics.log(Log.DEBUG, TAG, "ping: No reply from [" + host + "]: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Forgets the looked up addresses, so names are resolved afresh.
     */
    public static void destroy()
    {
        resolvedHosts.clear();
    }
}
