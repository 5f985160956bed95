// Stand-in for the Facebook SDK 3 GraphObject: a view of a Graph API JSON result.
package com.facebook.model;

import org.json.JSONObject;

/** Single-method interface, so a test can supply one as a lambda: () -> json. */
public interface GraphObject {
    /**
     * The SDK's GraphObject also has property accessors and cast, which are absent here.
     */
    JSONObject getInnerJSONObject();
}
