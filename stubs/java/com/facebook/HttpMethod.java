// Stand-in for the Facebook SDK 3 HTTP method enum used by Request (the real SDK is not available to this build).
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
