// Stand-in for the Facebook SDK 3 session state enum (the real SDK is not available to this build).
package com.facebook;

/** States a stand-in Session goes through: CREATED, OPENING, OPENED / OPENED_TOKEN_UPDATED, CLOSED. */
public enum SessionState {
    /**
     * Lacks the SDK's CREATED_TOKEN_LOADED state and its isOpened and isClosed methods.
     */
    CREATED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
