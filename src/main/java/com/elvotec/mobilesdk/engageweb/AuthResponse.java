/*
 * Immutable result of an authentication call. The constructor sets all four fields once, and only
 * the error message and the response code have getters, so callers learn what failed and with
 * which status from it.
 */
package com.elvotec.mobilesdk.engageweb;

/**
 * Outcome of an AuthenticationManager call: whether it succeeded, whether a user is logged in
 * after it, the error message (null on success) and the HTTP status (-1 without internet).
 */
public class AuthResponse {
    private final boolean success;
    private final boolean loggedIn;
    private final String errorMsg;
    private final int responseCode;

    public AuthResponse(boolean success, boolean loggedIn, String errorMsg, int responseCode) {
        this.success = success;
        this.loggedIn = loggedIn;
        this.errorMsg = errorMsg;
        this.responseCode = responseCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
