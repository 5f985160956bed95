/*
 * Holds app-wide keys for crash reporting, analytics, push registration and the web client, plus
 * analytics event categories.
 */
package com.elvotec.engage;

public class Constants {

    public static final String DEBUG_HOCKEYAPP_ID = "YOUR_DEBUG_HOCKEYAPP_ID";
    public static final String RELEASE_HOCKEYAPP_ID = "YOUR_RELEASE_HOCKEYAPP_ID";

    public static final String KEY_GOOGLE_ANALYTICS = "YOUR_GOOGLE_ANALYTICS_KEY";

    public static final String GOOGLE_API_PROJECT_NUMBER = "YOUR_GOOGLE_API_PROJECT_NUMBER";

    /**
     * The client id and secret are non-final. They are assigned in the static block below, so
     * other code can still reassign them.
     */
    public static String ENGAGE_CLIENT_ID;
    public static String ENGAGE_CLIENT_SECRET;

    public static enum GA_EVENT_CATEGORY {
        USER_PROFILE, BUDDY_TRACKING, HUD, MEDIA_PLAYER, TRIP_VIEWER, LOGIN
    }

    static {
        ENGAGE_CLIENT_ID = "YOUR_ENGAGE_CLIENT_ID";
        ENGAGE_CLIENT_SECRET = "YOUR_ENGAGE_CLIENT_SECRET";
    }

    /**
     * Private constructor, so the class is used only through its static members.
     */
    private Constants() {}

}
