/*
 * The constructor parses the user JSON into fields, callers change settings and tokens through
 * setters, and the object writes JSON back in two shapes. getWebPutJSON gives the editable subset.
 * getEntireJSON adds id, Facebook token, picture and tokens, so the constructor can read its
 * output again with hasTokens true. Missing required keys throw JSONException: User, id and email,
 * plus access_token and expires when tokens are expected. Every other key falls back to a default.
 */
package com.elvotec.mobilesdk.engageweb;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user as the Engage web API describes it:
 * {"User":{id, first_name, last_name, email, units, buddy_tracking, buddy_tracking_stealth_mode,
 * facebook_access_token}, "UserProfile":{picture}} and, when the JSON carries them, the token
 * fields access_token, token_type, expires (epoch seconds) and refresh_token.
 */
public class UserInfo {

    public enum UNIT_TYPE {
        METRIC("metric"), IMPERIAL("imperial");

        private final String webName;

        UNIT_TYPE(String webName) {
            this.webName = webName;
        }

        static UNIT_TYPE parse(String webName) {
            // Only the exact text "imperial" gives IMPERIAL. A missing, empty or differently cased
            // value, such as "Imperial", gives METRIC.
            return IMPERIAL.webName.equals(webName) ? IMPERIAL : METRIC;
        }
    }

    private String userId;
    private String firstName;
    private String lastName;
    private String email;
    private String picture;
    private String facebookAccessToken;
    private UNIT_TYPE measurementUnit;
    private boolean buddyTrackingEnabled;
    private boolean buddyTrackingStealthModeEnabled;
    private String accessToken;
    private String accessTokenType;
    private long accessTokenExpires;
    private String refreshToken;

    /**
     * @param hasTokens True when the JSON carries the token fields.
     */
    public UserInfo(JSONObject json, boolean hasTokens) throws JSONException {
        JSONObject user = json.getJSONObject("User");
        userId = user.getString("id");
        // The names default to "" when absent, so they are never null.
        firstName = user.optString("first_name", "");
        lastName = user.optString("last_name", "");
        email = user.getString("email");
        // optString without a fallback returns "" for a missing key, which parse maps to METRIC.
        measurementUnit = UNIT_TYPE.parse(user.optString("units"));
        // Buddy tracking defaults to on and stealth mode to off when their keys are missing.
        buddyTrackingEnabled = user.optBoolean("buddy_tracking", true);
        buddyTrackingStealthModeEnabled = user.optBoolean("buddy_tracking_stealth_mode", false);
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // leaves the token null. It is never stored as the text "null" and never throws.
        facebookAccessToken = user.isNull("facebook_access_token") ? null : user.getString("facebook_access_token");
        JSONObject profile = json.optJSONObject("UserProfile");
        // A missing UserProfile object and a missing picture both give "", so picture is never
        // null.
        picture = profile == null ? "" : profile.optString("picture", "");
        // Without tokens, the token fields stay null and the expiry stays 0.
        if (hasTokens) {
            accessToken = json.getString("access_token");
            accessTokenType = json.optString("token_type", "bearer");
            accessTokenExpires = json.getLong("expires");
            // The null fallback keeps the refresh token null when the key is absent.
            refreshToken = json.optString("refresh_token", null);
        }
    }

    /**
     * @return The editable fields, as PUT /me.json takes them.
     */
    public JSONObject getWebPutJSON() throws JSONException {
        JSONObject user = new JSONObject();
        user.put("first_name", firstName);
        user.put("last_name", lastName);
        user.put("email", email);
        // Dereferences measurementUnit, so setMeasurementUnit must not be given null.
        user.put("units", measurementUnit.webName);
        user.put("buddy_tracking", buddyTrackingEnabled);
        user.put("buddy_tracking_stealth_mode", buddyTrackingStealthModeEnabled);
        // Wraps the fields under "User", the same shape the constructor reads.
        return new JSONObject().put("User", user);
    }

    /**
     * @return Everything, tokens included, in the form the constructor reads with hasTokens true.
     */
    public JSONObject getEntireJSON() throws JSONException {
        // Starts from the PUT object and extends its inner User object in place, so both shapes
        // share the same editable fields.
        JSONObject json = getWebPutJSON();
        JSONObject user = json.getJSONObject("User");
        user.put("id", userId);
        // putOpt skips a null value, so a missing Facebook token is left out. The constructor's
        // isNull check reads the absence back as null.
        user.putOpt("facebook_access_token", facebookAccessToken);
        json.put("UserProfile", new JSONObject().put("picture", picture));
        // org.json's put with a null value removes the key. An instance built without tokens
        // therefore yields JSON without access_token or token_type, which the constructor cannot
        // read with hasTokens true.
        json.put("access_token", accessToken);
        json.put("token_type", accessTokenType);
        // Written as a long, matching the getLong that reads it back.
        json.put("expires", accessTokenExpires);
        json.putOpt("refresh_token", refreshToken);
        return json;
    }

    public String getUserId() { return userId; }
    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public String getEmail() { return email; }
    /**
     * Email is the only identity field with a setter; the names and the id change only through
     * parsing.
     */
    public void setEmail(String email) { this.email = email; }
    public String getPicture() { return picture; }
    public String getFacebookAccessToken() { return facebookAccessToken; }
    public UNIT_TYPE getMeasurementUnit() { return measurementUnit; }
    public void setMeasurementUnit(UNIT_TYPE unit) { measurementUnit = unit; }
    public boolean isBuddyTrackingEnabled() { return buddyTrackingEnabled; }
    public void setBuddyTrackingEnabled(boolean enabled) { buddyTrackingEnabled = enabled; }
    public boolean isBuddyTrackingStealthModeEnabled() { return buddyTrackingStealthModeEnabled; }
    public void setBuddyTrackingStealthModeEnabled(boolean enabled) { buddyTrackingStealthModeEnabled = enabled; }
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public void setAccessTokenType(String accessTokenType) { this.accessTokenType = accessTokenType; }
    public long getAccessTokenExpires() { return accessTokenExpires; }
    public void setAccessTokenExpires(long accessTokenExpires) { this.accessTokenExpires = accessTokenExpires; }
    public void setRefreshToken(String refreshToken) { this.refreshToken = refreshToken; }
}
