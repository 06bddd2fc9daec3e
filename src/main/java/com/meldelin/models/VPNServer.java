package com.meldelin.models;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import com.meldelin.R;
import com.meldelin.helper.Base64Utils;
import com.meldelin.helper.LocaleHelper;

import java.net.InetAddress;

/**
 * Define the vpn server that extracted from the back-end
 */
public class VPNServer implements Comparable<VPNServer> {

    private String city;
    private String country;
    private Bitmap countryImage;
    private String serverId;
    private String remoteId;
    private String hostname;
    private InetAddress ipAddress;
    private boolean premium;
    private int usersMax;
    private int usersCurrently;
    private String companyId;
    private String special;
    private String caCert;
    private String sharedSecret;
    private int proxyPort;
    private boolean proxyEnabled;
    private boolean openvpnEnabled;
    private boolean IPSecEnabled;
    private boolean ikev2Enabled;
    private boolean l2tpEnabled;
    private boolean p2pEnabled;
    private String config;

    /**
     * All 22 values are positional and many adjacent ones share a type, so swapped arguments still
     * compile. Callers must pass them in exactly this order. Nothing is checked here, though
     * isValid, getConfigWithValues and getContentValues later dereference some of them.
     */
    public VPNServer(String city, String country, Bitmap countryImage, String serverId, String remoteId, String hostname, InetAddress ipAddress, boolean premium, int usersMax, int usersCurrently, String companyId, String special, String caCert, String sharedSecret, int proxyPort, boolean proxyEnabled, boolean openvpnEnabled, boolean IPSecEnabled, boolean ikev2Enabled, boolean l2tpEnabled, boolean p2pEnabled, String config) {
        this.city = city;
        this.country = country;
        this.countryImage = countryImage;
        this.serverId = serverId;
        this.remoteId = remoteId;
        this.hostname = hostname;
        this.ipAddress = ipAddress;
        this.premium = premium;
        this.usersMax = usersMax;
        this.usersCurrently = usersCurrently;
        this.companyId = companyId;
        this.special = special;
        this.caCert = caCert;
        this.sharedSecret = sharedSecret;
        this.proxyPort = proxyPort;
        this.proxyEnabled = proxyEnabled;
        this.openvpnEnabled = openvpnEnabled;
        this.IPSecEnabled = IPSecEnabled;
        this.ikev2Enabled = ikev2Enabled;
        this.l2tpEnabled = l2tpEnabled;
        this.p2pEnabled = p2pEnabled;
        this.config = config;
    }

    /**
     * Gets the city
     *
     * @return city
     */
    public String getCity() {
        return city;
    }

    /**
     * Gets the country
     *
     * @return country
     */
    public String getCountry() {
        return country;
    }

    /**
     * Gets country image
     *
     * @return country image
     */
    public Bitmap getCountryImage() {
        return countryImage;
    }

    /**
     * Gets server id
     *
     * @return server id
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * Gets remote id
     *
     * @return remote id for the server
     */
    public String getRemoteId() {
        return remoteId;
    }

    /**
     * Gets the hostname
     *
     * @return hostname
     */
    public String getHostname() {
        return hostname;
    }

    /**
     * Gets the IP address
     *
     * @return ip address
     */
    public InetAddress getIpAddress() {
        return ipAddress;
    }

    /**
     * Check if it is premium server or not
     *
     * @return true if it is a premium server otherwise false
     */
    public boolean isPremium() {
        return premium;
    }

    /**
     * The max number of users allowed for this server
     *
     * @return max number of users
     */
    public int getUsersMax() {
        return usersMax;
    }

    /**
     * The current number of users for this server
     *
     * @return current number of users
     */
    public int getUsersCurrently() {
        return usersCurrently;
    }

    /**
     * The company id for this server
     *
     * @return company id
     */
    public String getCompanyId() {
        return companyId;
    }

    /**
     * Gets the special value of the server
     *
     * @return the special value
     */
    public String getSpecial() {
        return special;
    }

    /**
     * Returns the ca certificate of the server
     *
     * @return ca certificate
     */
    public String getCaCert() {
        return caCert;
    }

    /**
     * Shared secret between server and client
     *
     * @return shared secret
     */
    public String getSharedSecret() {
        return sharedSecret;
    }

    /**
     * Returns the proxy port for this server
     *
     * @return the proxy port
     */
    public int getProxyPort() {
        return proxyPort;
    }

    /**
     * Check if the proxy is enabled for this server
     *
     * @return true is the proxy is enabled otherwise false
     */
    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * Check if open vpn is enabled
     *
     * @return true if open vpn is enabled
     */
    public boolean isOpenvpnEnabled() {
        return openvpnEnabled;
    }

    /**
     * Check if is ipsec is enabled
     *
     * @return true is ipsec is enabled
     */
    public boolean isIPSecEnabled() {
        return IPSecEnabled;
    }

    /**
     * Check if ikev2 is enabled on the server
     *
     * @return true is ikev2 is enabled otherwise false
     */
    public boolean isIkev2Enabled() {
        return ikev2Enabled;
    }

    /**
     * Check if l2tp is enabled on the server
     *
     * @return true is l2tp is enabled otherwise false
     */
    public boolean isL2tpEnabled() {
        return l2tpEnabled;
    }

    /**
     * Check if p2p is enabled on the server
     *
     * @return true is p2p is enabled otherwise false
     */
    public boolean isP2pEnabled() {
        return p2pEnabled;
    }

    /**
     * Returns the ovpn config file
     *
     * @return string containing template of the ovpn config file
     */
    public String getConfig() {
        return config;
    }

    /**
     * Sets the ovpn config file
     *
     * @param config - the ovpn config file
     */
    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Convert vpn server data into content values
     *
     * @return The converted vpn server instance in the form of content values
     */
    public ContentValues getContentValues() {
        // Keys are the column names the row is stored under. Renaming one here needs the same
        // change wherever those columns are read back.
        ContentValues vpnServerContentValues = new ContentValues();
        vpnServerContentValues.put("server_id", this.getServerId());
        vpnServerContentValues.put("city", this.getCity());
        vpnServerContentValues.put("country", this.getCountry());
        vpnServerContentValues.put("remote_id", this.getRemoteId());
        vpnServerContentValues.put("hostname", this.getHostname());
        vpnServerContentValues.put("company_id", this.getCompanyId());
        vpnServerContentValues.put("special", this.getSpecial());
        vpnServerContentValues.put("ca_cert", this.getCaCert());
        vpnServerContentValues.put("shared_secret", this.getSharedSecret());
        vpnServerContentValues.put("premium", this.isPremium());
        vpnServerContentValues.put("proxy_enabled", this.isProxyEnabled());
        vpnServerContentValues.put("openvpn_enabled", this.isOpenvpnEnabled());
        vpnServerContentValues.put("ipsec_enabled", this.isIPSecEnabled());
        vpnServerContentValues.put("ikev2_enabled", this.isIkev2Enabled());
        vpnServerContentValues.put("l2tp_enabled", this.isL2tpEnabled());
        vpnServerContentValues.put("p2p_enabled", this.isP2pEnabled());
        vpnServerContentValues.put("users_max", this.getUsersMax());
        vpnServerContentValues.put("users_currently", this.getUsersCurrently());
        vpnServerContentValues.put("proxy_port", this.getProxyPort());
        // The bitmap is stored as Base64 text, since ContentValues has no bitmap type.
        vpnServerContentValues.put("country_image", Base64Utils.toBase64(this.getCountryImage()));
        // Stored as the textual address, and a null ipAddress throws here.
        vpnServerContentValues.put("ip_address", this.getIpAddress().getHostAddress());
        vpnServerContentValues.put("config", this.getConfig());

        return vpnServerContentValues;
    }

    /**
     * Replace config template with the values of the server
     *
     * @return config template filled with its values
     */
    public String getConfigWithValues() {
        // Every occurrence of the placeholder is replaced with hostname, not ipAddress, and config
        // itself is left unchanged. Example: "remote %serverIPAddress% 443" with hostname "host1"
        // gives "remote host1 443". Throws if config is null.
        return config.replace("%serverIPAddress%", hostname);
    }

    /**
     * Gets the formatted server city code and id for display use
     *
     * @param context - the context
     * @return the display name
     */
    public String getDisplayName(Context context) {
        // The arguments fill the string resource in the order server id, city, country code.
        return context.getString(R.string.settings_id_country_citycode, this.serverId, this.city, LocaleHelper.getCountryCode(this.country));
    }


    /**
     * Check if the server has city, country, server id and hostname not empty
     *
     * @return true is all these fields are not empty otherwise false
     */
    public boolean isValid() {
        // Checks run left to right and stop at the first empty field. If any of the four is null,
        // this throws instead of returning false.
        return (!city.isEmpty() && !country.isEmpty() && !serverId.isEmpty() && !hostname.isEmpty());
    }

    /**
     * Compares the vpn servers by country, then by city, ignoring case
     *
     * @param o - other server instance
     * @return the comparison result
     */
    @Override
    public int compareTo(VPNServer o) {
        // Two servers in the same country and city, for example "germany"/"Berlin" and
        // "Germany"/"berlin", compare as 0. A TreeSet ordered this way keeps only one of them.
        int countryCompareResult = this.getCountry().compareToIgnoreCase(o.getCountry());

        if (countryCompareResult == 0) {
            return this.getCity().compareToIgnoreCase(o.getCity());
        } else {
            return countryCompareResult;
        }
    }
}
