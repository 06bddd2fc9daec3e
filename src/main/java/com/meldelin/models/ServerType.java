/*
 * Server tiers; parse maps a category name to a tier regardless of letter case.
 */
package com.meldelin.models;

/**
 * Server Type enumeration
 */
public enum ServerType {Free, Private, Premium;
    public static ServerType parse(final String category) {
        ServerType serverTypeParsed = Free;

        // "PREMIUM" gives Premium, while unrecognised names such as "gold" fall back to Free; a
        // null category fails at toLowerCase.
        switch (category.toLowerCase()) {
            case "premium":
                serverTypeParsed = Premium;
                break;
            case "private":
                serverTypeParsed = Private;
                break;
            case "free":
            default:
                serverTypeParsed = Free;
                break;
        }

        return serverTypeParsed;
    }
}
