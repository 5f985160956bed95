// Stand-in for the Facebook SDK 3 Response: the outcome of a Request (error or graph object).
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final Request request;
    private final FacebookRequestError error;
    private final GraphObject graphObject;

    /** Public so tests can build responses of their own. */
    public Response(Request request, FacebookRequestError error, GraphObject graphObject) {
        this.request = request;
        this.error = error;
        this.graphObject = graphObject;
    }

    public FacebookRequestError getError() { return error; }

    public GraphObject getGraphObject() { return graphObject; }

    public Request getRequest() { return request; }

    @Override
    public String toString() {
        return "Response{request=" + request + ", error=" + error + ", graphObject="
                + (graphObject == null ? null : graphObject.getInnerJSONObject()) + "}";
    }
}
