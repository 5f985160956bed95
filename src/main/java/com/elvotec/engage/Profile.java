/*
 * Persists login details and app settings in a private SharedPreferences file named after this
 * class, exposing static getters and setters per key. init must run before any other method,
 * because all of them use the static prefs field, which stays null until then. Writes use apply,
 * so the in-memory values change at once and reach disk asynchronously. The user info is stored as
 * its full JSON text and rebuilt into a new UserInfo on every read.
 */
package com.elvotec.engage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile {

    private static SharedPreferences prefs;
    private static final String TAG = Profile.class.getSimpleName();
    private static final String PREFS_NAME = Profile.class.getCanonicalName();
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_HUD_MAC_ADDRESS = "hud_mac_address";
    private static final String KEY_LAST_VERSION = "last_version";
    private static final String KEY_API_SERVER = "api_server";
    private static final String KEY_WELCOME_COMPLETED = "weclome_complete";
    private static final String KEY_ENGAGE_POPUP_DISMISSED = "engage_popup_dismissed";

    public enum LOGIN_STATUS {
        NO_LOGIN, ENGAGE_LOGIN
    }

    /**
     * Opens the preferences through the given application instance; calling it again just replaces
     * the field.
     */
    public static void init(Engage instance) {
        prefs = instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves/removes login details.
     * 
     * @param userInfo
     *            Should be null when logged out.
     */
    public static void saveLoginInfo(UserInfo userInfo) {
        // If the user info cannot be turned into JSON, only a warning is logged and the editor
        // applies no change, so any earlier saved login stays in place.
        SharedPreferences.Editor editor = prefs.edit();

        if (userInfo == null) {
            // Log-out
            editor.remove(KEY_USER_INFO);
        } else {
            // Log-in
            try {
                editor.putString(KEY_USER_INFO, userInfo.getEntireJSON().toString());
            } catch (JSONException e) {
                Log.w(TAG, "Could not save login info: " + e.getMessage());
            }
        }

        editor.apply();
    }

    /**
     * @return User info if user is logged in, or null otherwise.
     */
    public static UserInfo getUserInfo() {
        // Unparseable saved text gives null, the same result as being logged out, and the stored
        // text is left as it is.
        UserInfo info = null;
        String jsonUserInfo = prefs.getString(KEY_USER_INFO, null);
        if (jsonUserInfo != null) {
            try {
                info = new UserInfo(new JSONObject(jsonUserInfo), true);
            } catch (JSONException e) {
                Log.w(TAG, "Could not parse saved user info object: " + e.getMessage());
            }
        }
        return info;
    }

    public static String getHudMacAddress() {
        // Returns null until a value has been saved.
        return prefs.getString(KEY_HUD_MAC_ADDRESS, null);
    }

    public static void saveHudMacAddress(String macAddress) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_HUD_MAC_ADDRESS, macAddress);
        editor.apply();
    }

    public static String getLastVersion() {
        return prefs.getString(KEY_LAST_VERSION, "");
    }

    public static void saveLastVersion(String version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_LAST_VERSION, version);
        editor.apply();
    }

    public static String getApiServerUrl() {
        // Without a saved value the live server URL from EngageWebClient is returned.
        return prefs.getString(KEY_API_SERVER, EngageWebClient.API_SERVER.LIVE.getUrl());
    }

    public static void saveApiServerUrl(String url) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_API_SERVER, url);
        editor.apply();
    }
    
    public static boolean getWelcomeCompleted() {
        // False until setWelcomeCompleted stores true.
        return prefs.getBoolean(KEY_WELCOME_COMPLETED, false);
    }

    public static void setWelcomeCompleted(Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_WELCOME_COMPLETED, value);
        editor.apply();
    }

    public static boolean getNewEngagePopupDismissed() {
        // False until the popup is recorded as dismissed.
        return prefs.getBoolean(KEY_ENGAGE_POPUP_DISMISSED, false);
    }

    public static void setNewEngagePopupDismissed(boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(KEY_ENGAGE_POPUP_DISMISSED, value);
        editor.apply();
    }

}
