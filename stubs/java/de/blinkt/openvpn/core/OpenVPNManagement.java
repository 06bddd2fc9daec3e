// Stand-in for the ics-openvpn library (de.blinkt.openvpn), a device-level VPN host, written from
// the app's callers: the control interface of a running connection.
package de.blinkt.openvpn.core;

public interface OpenVPNManagement {
    enum pauseReason {
        noNetwork,
        userPause
    }

    void pause(pauseReason reason);

    void resume();

    /** @param replaceConnection true when another connection starts right after, so the service stays. */
    boolean stopVPN(boolean replaceConnection);
}
