package com.ralrolor.notfall_allesok_app;

/**
 * This class just contains some configuration-data.
 */
public interface Config {

    /**
     * Length of a user's ID-Code in characters.
     */
    public static final int LENGTHIDCODE = 6;       // the length of the ID-Code of one user
    /**
     * How many helper contacts a user may have unless configured otherwise.
     */
    public static final int DEFAULTNUMBER = 2;      // default number of allowed contacts on helpers per user
    /**
     * Hour of day; together with DEFAULTTO this gives a default window of 8 to 22, i.e. 14 hours.
     */
    public static final int DEFAULTFROM = 8;        // the earliest hour we allow any notchecks in default
    public static final int DEFAULTTO = 22;         // the latest hour we allow any notchecks in default
    /**
     * 600 seconds, so an unconfirmed user is asked again every 10 minutes.
     */
    public static final int REPEATTIME = 600;       // the time after which a notsigned user will be aksed again in seconds
    public static final int CONFIRMTIME = 60;       // the time after the vibration starts, which the user has to comfirm
    /**
     * In milliseconds; 60000 ms is 60 seconds.
     */
    public static final int VIBRATETIME = 60000;    // in milli second; the vibration time of the phone
    public static final int RANDOMTIMEDIFF = 1800; // in seconds; the time between the end and the beginning for the random algorithm
    /**
     * Request codes of startActivityForResult, matched again in onActivityResult.
     */
    public static final int REQUEST_CODE_0 = 0;
    public static final int REQUEST_CODE_1 = 1;
    public static final int REQUEST_CODE_2 = 2;
    public static final int REQUEST_CODE_3 = 3;
    public static final int REQUEST_CODE_4 = 4;
    public static final int REQUEST_CODE_5 = 5;
    public static final int REQUEST_CODE_6 = 6;
    public static final int REQUEST_CODE_7 = 7;
    public static final int REQUEST_CODE_8 = 8;

    /**
     * Address of the NotfallPHP server, which the system property notfall.server can point
     * elsewhere, for example at the stand-in in stubs/.
     */
    static String serverUrl() {
        return System.getProperty("notfall.server", "http://notfall-server.example/NotfallPHP/");
    }

}
