// Stand-in for the ics-openvpn library (de.blinkt.openvpn), a device-level VPN host, written from
// the app's callers: a connection profile as ConfigParser fills it and VPNHelper completes it.
package de.blinkt.openvpn;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class VpnProfile {
    public static final int TYPE_CERTIFICATES = 0;
    public static final int TYPE_USERPASS = 1;

    public String mName;
    public String mServerName;
    public String mServerPort;
    public String mUsername;
    public String mPassword;
    /** Inline &lt;ca&gt; block, null when the config has none. */
    public String mCaCert;
    /** Every option the parser does not map to a field, as config text. */
    public String mCustomConfigOptions = "";
    public boolean mUseUdp = true;
    public boolean mUsePull;
    public int mAuthenticationType = TYPE_CERTIFICATES;
    /** One {host, port, proto or null} per remote line, in config order. */
    public final List<String[]> mConnections = new ArrayList<>();
    private final UUID mUuid = UUID.randomUUID();

    public VpnProfile(String name) {
        mName = name;
    }

    public String getUUIDString() {
        return mUuid.toString();
    }
}
