// Stand-in for the Facebook SDK 3 request error carried by Response (there is no Graph server in this build).
package com.facebook;

public final class FacebookRequestError {
    private final String errorMessage;

    public FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() { return errorMessage; }

    @Override
    public String toString() {
        return "FacebookRequestError{" + errorMessage + "}";
    }
}
