/*
 * Defines the schema of one SQLite table that caches server records: its table and column names,
 * three ascending sort orders, a projection of every column, and its DROP and CREATE statements.
 * Queries, projections and DDL all draw on these shared constants, so the names cannot drift
 * apart. CacheContractDbHelper runs the create statement when the database is first made. It runs
 * drop then create when the version changes and when the cache is cleared. The outer class cannot
 * be instantiated and only groups the nested table class.
 */
package com.meldelin.database;

import android.provider.BaseColumns;

public final class CacheContract
{
    private static final String TAG = CacheContract.class.getSimpleName();

    /**
     * The private constructor stops instances, so the class acts only as a holder of constants.
     */
    private CacheContract() {}

    /**
     * Implementing BaseColumns gives the table the inherited _ID column ("_id"), which the create
     * statement makes the integer primary key.
     */
    public static class ServerCache implements BaseColumns
    {
        public static final String TABLE_NAME = "server_cache";
        public static final String COLUMN_NAME_SERVER_ID = "server_id";
        public static final String COLUMN_NAME_COMPANY_ID = "company_id";
        public static final String COLUMN_NAME_CITY = "city";
        public static final String COLUMN_NAME_COUNTRY = "country";
        public static final String COLUMN_NAME_SPECIAL = "special";
        public static final String COLUMN_NAME_HOSTNAME = "hostname";
        public static final String COLUMN_NAME_REMOTE_ID = "remote_id";
        public static final String COLUMN_NAME_CA_CERT = "ca_cert";
        public static final String COLUMN_NAME_SHARED_SECRET = "shared_secret";
        public static final String COLUMN_NAME_PREMIUM = "premium";
        public static final String COLUMN_NAME_PROXY_ENABLED = "proxy_enabled";
        public static final String COLUMN_NAME_OPENVPN_ENABLED = "openvpn_enabled";
        public static final String COLUMN_NAME_IPSEC_ENABLED = "ipsec_enabled";
        public static final String COLUMN_NAME_IKEV2_ENABLED = "ikev2_enabled";
        public static final String COLUMN_NAME_L2TP_ENABLED = "l2tp_enabled";
        public static final String COLUMN_NAME_P2P_ENABLED = "p2p_enabled";
        public static final String COLUMN_NAME_USERS_MAX = "users_max";
        /**
         * The SQL column name is "users_currently", not the constant's spelling, so raw SQL must
         * use this string or the constant.
         */
        public static final String COLUMN_NAME_USERS_CURRENT = "users_currently";
        public static final String COLUMN_NAME_PROXY_PORT = "proxy_port";
        public static final String COLUMN_NAME_COUNTRY_IMAGE = "country_image";
        public static final String COLUMN_NAME_SPEED_TEST_IMAGE = "speed_test_image";
        public static final String COLUMN_NAME_SERVER_TYPE = "server_type";
        public static final String COLUMN_NAME_CONFIG = "config";
        public static final String COLUMN_NAME_IP_ADDRESS = "ip_address";


        /**
         * Each sort string is a bare ORDER BY clause without the keyword, the form expected by the
         * sortOrder argument of SQLiteDatabase.query; SORT_LOWEST_USERS becomes "users_currently
         * ASC", listing servers with the fewest current users first.
         */
        public static final String SORT_SERVER_ID = COLUMN_NAME_SERVER_ID + " ASC";
        public static final String SORT_COUNTRY = COLUMN_NAME_COUNTRY + " ASC";
        public static final String SORT_LOWEST_USERS = COLUMN_NAME_USERS_CURRENT + " ASC";


        /**
         * Cursor columns follow this array's order, not the table's: here ip_address comes before
         * config and server_type is last, while the create statement has the reverse, so read
         * columns by name or by this order. A new column must be added both here and to the create
         * statement.
         */
        public static final String[] FULL_PROJECTION = {
                ServerCache._ID,
                COLUMN_NAME_SERVER_ID,
                COLUMN_NAME_CITY,
                COLUMN_NAME_COUNTRY,
                COLUMN_NAME_REMOTE_ID,
                COLUMN_NAME_HOSTNAME,
                COLUMN_NAME_COMPANY_ID,
                COLUMN_NAME_SPECIAL,
                COLUMN_NAME_CA_CERT,
                COLUMN_NAME_SHARED_SECRET,
                COLUMN_NAME_PREMIUM,
                COLUMN_NAME_PROXY_ENABLED,
                COLUMN_NAME_OPENVPN_ENABLED,
                COLUMN_NAME_IPSEC_ENABLED,
                COLUMN_NAME_IKEV2_ENABLED,
                COLUMN_NAME_L2TP_ENABLED,
                COLUMN_NAME_P2P_ENABLED,
                COLUMN_NAME_USERS_MAX,
                COLUMN_NAME_USERS_CURRENT,
                COLUMN_NAME_PROXY_PORT,
                COLUMN_NAME_COUNTRY_IMAGE,
                COLUMN_NAME_SPEED_TEST_IMAGE,
                COLUMN_NAME_IP_ADDRESS,
                COLUMN_NAME_CONFIG,
                COLUMN_NAME_SERVER_TYPE
        };

        /**
         * IF EXISTS lets the drop run without error when the table is absent.
         */
        static final String SQL_DROP_TABLE_SERVER_CACHE =
                "DROP TABLE IF EXISTS " + ServerCache.TABLE_NAME;

        /**
         * Flag columns are stored as INTEGER because SQLite has no boolean type. There is no IF
         * NOT EXISTS, so running this while the table exists fails, which is why callers drop
         * first. Schema changes here reach existing installs only when DATABASE_VERSION in the
         * helper is raised, because SQLiteOpenHelper runs onCreate only once per database file.
         */
        static final String SQL_CREATE_TABLE_SERVER_CACHE =
            "CREATE TABLE " + ServerCache.TABLE_NAME + " (" +
            ServerCache._ID + " INTEGER PRIMARY KEY," +
            ServerCache.COLUMN_NAME_SERVER_ID + " INTEGER," +
            ServerCache.COLUMN_NAME_CITY + " TEXT," +
            ServerCache.COLUMN_NAME_COUNTRY + " TEXT," +
            ServerCache.COLUMN_NAME_REMOTE_ID + " TEXT," +
            ServerCache.COLUMN_NAME_HOSTNAME + " TEXT," +
            ServerCache.COLUMN_NAME_COMPANY_ID + " TEXT," +
            ServerCache.COLUMN_NAME_SPECIAL + " TEXT," +
            ServerCache.COLUMN_NAME_CA_CERT + " TEXT," +
            ServerCache.COLUMN_NAME_SHARED_SECRET + " TEXT," +
            ServerCache.COLUMN_NAME_PREMIUM + " INTEGER," +
            ServerCache.COLUMN_NAME_PROXY_ENABLED + " INTEGER," +
            ServerCache.COLUMN_NAME_OPENVPN_ENABLED + " INTEGER," +
            ServerCache.COLUMN_NAME_IPSEC_ENABLED + " INTEGER," +
            ServerCache.COLUMN_NAME_IKEV2_ENABLED + " INTEGER," +
            ServerCache.COLUMN_NAME_L2TP_ENABLED + " INTEGER," +
            ServerCache.COLUMN_NAME_P2P_ENABLED + " INTEGER," +
            ServerCache.COLUMN_NAME_USERS_MAX + " INTEGER," +
            ServerCache.COLUMN_NAME_USERS_CURRENT + " INTEGER," +
            ServerCache.COLUMN_NAME_PROXY_PORT + " INTEGER," +
            ServerCache.COLUMN_NAME_COUNTRY_IMAGE + " TEXT," +
            ServerCache.COLUMN_NAME_SPEED_TEST_IMAGE + " TEXT," +
            ServerCache.COLUMN_NAME_SERVER_TYPE + " TEXT," +
            ServerCache.COLUMN_NAME_CONFIG + " TEXT," +
            ServerCache.COLUMN_NAME_IP_ADDRESS + " TEXT" +
            ")";

    }


}
