/*
 * Turns an EngageWebClientRequest into one HttpURLConnection exchange and delivers an
 * EngageWebResponse to the callback. sendReq and sendReqWithAuth log the call, wrap their
 * arguments in a request object and pass it to send. send starts a ConcurrentAsyncTask: its
 * doInBackground calls perform, and its onPostExecute hands the result to the callback. The
 * request object is returned at once, before any response exists. The server address is static
 * state shared by every instance, and perform reads it only when it builds the URL, not when the
 * request is queued.
 */
package com.elvotec.mobilesdk.engageweb;

import android.util.Log;

import com.elvotec.mobilesdk.ConcurrentAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends requests to the Engage web API off the main thread and hands the response to the callback
 * on the main thread. A timeout gives 408, any other connection failure 503; error bodies are
 * passed on as they come.
 */
public class EngageWebClient {

    private static final String TAG = EngageWebClient.class.getSimpleName();

    /**
     * The API servers, as host[:port] without scheme. LIVE's address is read from the system
     * property "engage.api.server", by default this machine.
     */
    public enum API_SERVER {
        LIVE("engage.api.server", "localhost:8080");

        private final String property;
        private final String defaultUrl;

        API_SERVER(String property, String defaultUrl) {
            this.property = property;
            this.defaultUrl = defaultUrl;
        }

        public String getUrl() {
            // The property is read on every call, so a property set later changes what getUrl
            // returns, but apiServerUrl takes the value only once, when the class loads.
            return System.getProperty(property, defaultUrl);
        }
    }

    /**
     * Package-visible and mutable, so code in the same package can change it. Each connection
     * reads it when it opens and uses it as both the connect timeout and the read timeout, 20
     * seconds by default.
     */
    static int timeoutMillis = 20000;

    /**
     * Initialized once when the class loads. After that, only setApiServerUrl changes it, and
     * later changes to the system property never reach it.
     */
    private static String apiServerUrl = API_SERVER.LIVE.getUrl();

    public static String getApiServerUrl() {
        return apiServerUrl;
    }

    /**
     * @param url host[:port], without scheme
     * @throws MalformedURLException when it doesn't make a URL
     */
    public static void setApiServerUrl(String url) throws MalformedURLException {
        new URL("http://" + url);
        apiServerUrl = url;
    }

    private final IEngageWebClientCallback callback;

    public EngageWebClient(IEngageWebClientCallback callback) {
        this.callback = callback;
    }

    /**
     * @param sendsCredentials the parameters hold credentials, so they are kept out of the log
     */
    public EngageWebClientRequest sendReq(EngageWebClientRequest.HTTP_METHOD method, String path,
                                          boolean sendsCredentials, Map<String, String> params) {
        // The parameters are appended only when they are not credentials and not null. Example:
        // GET "/me.json" with {a=1} and sendsCredentials false logs "GET /me.json {a=1}"; with
        // sendsCredentials true it logs only "GET /me.json".
        Log.d(TAG, method + " " + path + (sendsCredentials || params == null ? "" : " " + params));
        // A null access token means perform adds no Authorization header.
        return send(new EngageWebClientRequest(method, path, null, params));
    }

    public EngageWebClientRequest sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD method, String path,
                                                  String accessToken, Map<String, String> params) {
        // Only the method and path are logged, so neither the token nor the parameters reach the
        // log.
        Log.d(TAG, method + " " + path);
        return send(new EngageWebClientRequest(method, path, accessToken, params));
    }

    private EngageWebClientRequest send(final EngageWebClientRequest request) {
        new ConcurrentAsyncTask<Void, Void, EngageWebResponse>() {
            @Override
            protected EngageWebResponse doInBackground(Void... params) {
                return perform(request);
            }

            @Override
            protected void onPostExecute(EngageWebResponse response) {
                // A null callback is allowed: the request still runs and its result is dropped.
                if (callback != null) {
                    callback.onConnectionFinished(response);
                }
            }
        }.concurrentExecute();
        // Returned while the task may still be running, so the caller gets the request object,
        // never the response.
        return request;
    }

    private static EngageWebResponse perform(EngageWebClientRequest request) {
        HttpURLConnection conn = null;
        try {
            // Encoded once up front, because the same string becomes either the query string or
            // the request body, depending on the method.
            String query = encode(request.params);
            // Only POST and PUT send a form body; GET and DELETE carry their parameters in the
            // URL.
            boolean hasBody = request.method == EngageWebClientRequest.HTTP_METHOD.POST
                    || request.method == EngageWebClientRequest.HTTP_METHOD.PUT;
            String url = "http://" + apiServerUrl + request.path
                    + (!hasBody && query.length() > 0 ? "?" + query : "");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMillis);
            conn.setReadTimeout(timeoutMillis);
            conn.setRequestMethod(request.method.name());
            conn.setRequestProperty("Accept", "application/json");
            if (request.accessToken != null) {
                conn.setRequestProperty("Authorization", "Bearer " + request.accessToken);
            }
            if (hasBody) {
                byte[] body = query.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body is written and its stream closed before getResponseCode, which
                // completes the request and waits for the status.
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int code = conn.getResponseCode();
            // For status 400 and above, HttpURLConnection gives the body only through
            // getErrorStream, and getInputStream would throw. getErrorStream can return null,
            // which read turns into an empty string.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            return new EngageWebResponse(code, read(in));
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "Timeout: " + request.path);
            return new EngageWebResponse(HttpURLConnection.HTTP_CLIENT_TIMEOUT, e.getMessage());
        } catch (IOException e) {
            Log.w(TAG, "Connection failed: " + request.path + ": " + e);
            // String.valueOf turns a null exception message into the text "null", so this body is
            // never null.
            return new EngageWebResponse(HttpURLConnection.HTTP_UNAVAILABLE, String.valueOf(e.getMessage()));
        } finally {
            // Runs on every path, exceptions included, so each connection is released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Pairs follow the map's iteration order, and a null value is sent as empty. Example: {a=1,
     * b=null} encodes as "a=1&b=", and a null or empty map gives "".
     */
    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Adds the separator only between pairs, so the result has no leading or trailing
                // '&'.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                  .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        // A response without a body stream yields an empty body, not null.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at end of stream, which ends the loop. The bytes collect in memory and
        // are decoded as UTF-8 only once at the end, so a multi-byte character split across two
        // reads stays whole.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
