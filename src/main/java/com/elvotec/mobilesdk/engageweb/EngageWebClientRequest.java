/*
 * Immutable value that carries one request from the send methods to the background perform call,
 * which reads the public final fields directly. Arguments are stored as given: a null token means
 * no Authorization header, and a null map means no parameters.
 */
package com.elvotec.mobilesdk.engageweb;

import java.util.Map;

/**
 * One request to the Engage web API, as handed to EngageWebClient: method, path below the API
 * server, optional access token and parameters (form body for POST/PUT, query string otherwise).
 */
public class EngageWebClientRequest {

    public enum HTTP_METHOD { GET, POST, PUT, DELETE }

    public final HTTP_METHOD method;
    public final String path;
    public final String accessToken;
    public final Map<String, String> params;

    public EngageWebClientRequest(HTTP_METHOD method, String path, String accessToken, Map<String, String> params) {
        this.method = method;
        this.path = path;
        this.accessToken = accessToken;
        this.params = params;
    }
}
