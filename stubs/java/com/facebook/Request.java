// Stand-in for the Facebook SDK 3 Graph API Request. There is no Graph server in this build: every
// request completes, on the main thread, with a Response whose error is set and graph object is null.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;

public class Request {

    public interface Callback {
        void onCompleted(Response response);
    }

    private final Session session;
    private final String graphPath;
    private final Bundle parameters;
    private final HttpMethod httpMethod;
    private final Callback callback;

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.session = session;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.httpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        this.callback = callback;
    }

    /** Completes each request later on the main Looper, in order, with an error Response. */
    public static void executeBatchAsync(Collection<Request> requests) {
        // Returns nothing here, while the SDK's executeBatchAsync returns the RequestAsyncTask
        // that runs the batch.
        final ArrayList<Request> copy = new ArrayList<Request>(requests);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (Request r : copy) {
                    Response response = new Response(r, new FacebookRequestError(
                            "No Graph server in this build: " + r.httpMethod + " " + r.graphPath), null);
                    if (r.callback != null) {
                        r.callback.onCompleted(response);
                    }
                }
            }
        });
    }

    public Session getSession() { return session; }

    public String getGraphPath() { return graphPath; }

    public Bundle getParameters() { return parameters; }

    public HttpMethod getHttpMethod() { return httpMethod; }

    @Override
    public String toString() {
        return "Request{" + httpMethod + " " + graphPath + ", parameters=" + parameters + "}";
    }
}
