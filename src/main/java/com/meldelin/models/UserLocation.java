package com.meldelin.models;

import android.graphics.Bitmap;

import java.net.InetAddress;

/**
 * Gets the user location information
 */
public class UserLocation {

    /**
     * Set only by the constructor and never checked for null. There are no setters, so each
     * instance keeps the values it was built with.
     */
    private InetAddress publicIP;
    private String countryName;
    private Bitmap countryFlag;

    /**
     * Default constructor to carry our location data
     * @param publicIP - the ip address of the client
     * @param countryName - client country name
     * @param countryFlag - client country flag
     */
    public UserLocation(InetAddress publicIP, String countryName, Bitmap countryFlag) {
        this.publicIP = publicIP;
        this.countryName = countryName;
        this.countryFlag = countryFlag;
    }

    /**
     * Retrieve the user ip address
     * @return the ip address of the client
     */
    public InetAddress getPublicIP() {
        return publicIP;
    }

    /**
     * Retrieve the user country name
     * @return the name of the country
     */
    public String getCountryName() {
        return countryName;
    }

    /**
     * Retrieve the country flag
     * @return the bitmap of the user country
     */
    public Bitmap getCountryFlag() {
        return countryFlag;
    }
}
