/*
 * Immutable pair built by EngageWebClient.perform and handed unchanged to the callback. Its body
 * is decoded as UTF-8 and is empty when the server sends none.
 */
package com.elvotec.mobilesdk.engageweb;

/**
 * HTTP status and body of an Engage web API call. 408 means the request timed out, 503 that the
 * connection failed otherwise.
 */
public class EngageWebResponse {
    public final int mResponseCode;
    public final String mResponseString;

    public EngageWebResponse(int responseCode, String responseString) {
        mResponseCode = responseCode;
        mResponseString = responseString;
    }
}
