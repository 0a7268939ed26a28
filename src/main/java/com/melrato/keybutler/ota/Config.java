/*
 * Holds app-wide settings: server and download addresses, switches for background senders and
 * pollers, their first and repeat delays in milliseconds, an event count limit, and date patterns
 * for server, database and log text.
 */
package com.melrato.keybutler.ota;

public class Config {
    public static final boolean ENABLE_LOGGING = false;

    /**
     * Not final, so these addresses and isProduction can be reassigned at run time.
     */
    public static String FRONTEND_DOMAIN = "https://www.lockservice.example/";
    public static String BACKEND_DOMAIN_TESTBED = "https://test.api.lockservice.example";
    public static String BACKEND_DOMAIN_PRODUCTION = "https://api.lockservice.example";
    /** Where the Settings tab's app-version row downloads the app from. */
    public static String APK_DOWNLOAD_URL = "http://192.168.1.114/apk/quaretor.apk";

    public static boolean isProduction = true;

    /**
     * Upper bounds rise from 11 to 100 to Integer.MAX_VALUE, so each tier ends above the previous
     * one.
     */
    public static final int GENERATION_YOUNG_MAX = 11;
    public static final int GENERATION_MIDDLE_MAX = 100;
    public static final int GENERATION_OLD_MAX = Integer.MAX_VALUE;

    /** Pending Request Sender */
    public static final boolean ENABLE_PENDING_REQUEST_SERVICE = true;
    public static final int SENDER_YOUNG_DELAY = 5 * 60 * 1000;     //5 minutes
    public static final int SENDER_MIDDLE_DELAY = 60 * 60 * 1000;   //1 hour
    /**
     * 25 hours is 90,000,000 ms, well inside int range.
     */
    public static final int SENDER_OLD_DELAY = 25 * 60 * 60 * 1000; //25 hours
    public static final int SENDER_FIRST_DELAY = 60 * 1000;         //1 minute

    /** Event Sender */
    public static final boolean ENABLE_EVENT_PUSHING_SERVICE = true;

    /** Event Poller */
    public static final boolean ENABLE_EVENT_POLLING_SERVICE = true;
    public static final int POLLER_NORMAL_DELAY = 15 * 60 * 1000;   //15 minutes
    public static final int POLLER_FIRST_DELAY = 30 * 1000;         //30 seconds

    public static final int MAX_EVENT_COUNT = 1000;

    public static final int GENERAL_NORMAL_DELAY = 25 * 60 * 60 * 1000; //25 hours
    public static final int GENERAL_FIRST_DELAY = 2 * 60 * 1000;        //2 minutes

    public static final boolean ENABLE_GENERAL_SERVICE = true;

    /**
     * The quoted 'T' is a literal in SimpleDateFormat patterns; SSS adds milliseconds, which the
     * log pattern leaves out.
     */
    public static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    public static final String DB_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    public static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String LOG_VERSION = "1";
    public static final String LOG_VERSION_CLIENT_SYNC = "2";   //client synchronized

    public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
}
