/*
 * Base for HTTP request and response messages that travel between devices as JSON text. It holds
 * the method, the URL and an optional header map and body. toJSON writes these under fixed keys,
 * with the body Base64 encoded and each header as an array of values, and fromJSON reads the same
 * shape back; subclasses extend both with their own keys. toString yields the compact JSON used as
 * the message payload, and writeToParcel writes that same string, which each subclass's CREATOR
 * parses back.
 */
package com.elvotec.webapi;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is abstract, so it has no CREATOR of its own; each concrete subclass declares one.
 */
@SuppressLint("ParcelCreator")
public abstract class ReconHttpMessage implements Parcelable {
	public static final String INTENT_REQUEST = "com.elvotec.webapi.request";
	public static final String INTENT_RESPONSE_SUCCESS = "com.elvotec.webapi.response.success";
	public static final String INTENT_RESPONSE_FAILURE = "com.elvotec.webapi.response.failure";

	static final String JSON_ATTR_HTTP_METHOD = "method";
	static final String JSON_ATTR_URL = "url";
	static final String JSON_ATTR_HEADERS = "headers";
	static final String JSON_ATTR_BODY = "body";

	protected String httpMethod;
	protected URL url;
	protected Map<String, List<String>> headers; // can be null
	protected byte[] body; // can be null

	/**
	 * Leaves every field null.
	 */
	protected ReconHttpMessage() { }

	// if any required fields are null throw an exception, except for optional ones (headers, body)
	public ReconHttpMessage(String httpMethod, URL url, Map<String, List<String>> headers, byte[] body) {
		if (httpMethod == null || url == null) {
			throw new IllegalArgumentException("HTTP method and URL cannot be null");
		}

		this.httpMethod = httpMethod;
		this.url = url;
		this.headers = headers;
		this.body = body;
	}

	/**
	 * This calls the overridable fromJSON before subclass fields are initialized. A subclass field
	 * set there must therefore have no initializer, or the initializer would overwrite the parsed
	 * value.
	 */
	public ReconHttpMessage(JSONObject json) throws MalformedURLException, JSONException {
		fromJSON(json);
	}

	protected void fromJSON(JSONObject json) throws JSONException, MalformedURLException {
		httpMethod = json.getString(JSON_ATTR_HTTP_METHOD);
		url = new URL(json.getString(JSON_ATTR_URL));

		// Headers must be an object whose values are arrays; a header given as a plain string
		// makes getJSONArray throw JSONException.
		if (json.has(JSON_ATTR_HEADERS)) {
			this.headers = new HashMap<String, List<String>>();
			JSONObject headers = json.getJSONObject(JSON_ATTR_HEADERS);
			Iterator<String> headerIter = headers.keys();

			while (headerIter.hasNext()) {
				String key = headerIter.next();
				JSONArray values = headers.getJSONArray(key);

				List<String> strValues = new ArrayList<String>();
				for (int i = 0; i < values.length(); i++) {
					strValues.add(values.getString(i));
				}

				this.headers.put(key, strValues);
			}
		} else {
			// An absent key gives null, not an empty map, so toJSON leaves the key out again and a
			// round trip keeps it absent.
			this.headers = null;
		}

		if (json.has(JSON_ATTR_BODY)) {
			// DEFAULT decoding accepts the line breaks that DEFAULT encoding puts into toJSON's
			// output.
			this.body = Base64.decode(json.getString(JSON_ATTR_BODY), Base64.DEFAULT);
		} else {
			this.body = null;
		}
	}

	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();

		json.put(JSON_ATTR_HTTP_METHOD, this.httpMethod);
		json.put(JSON_ATTR_URL, this.url.toString());

		// An empty map is still written, as an empty headers object.
		if (this.headers != null) {
			JSONObject headers = new JSONObject();
			for (Map.Entry<String, List<String>> header : this.headers.entrySet()) {
				// some headers may have null keys, which a JSON object cannot hold,
				// so these headers are skipped
				if (header.getKey() != null) {
					headers.put(header.getKey(), new JSONArray(header.getValue()));
				}
			}

			json.put(JSON_ATTR_HEADERS, headers);
		}

		if (this.body != null) {
			// DEFAULT encoding inserts line breaks, which the JSON string escapes.
			json.put(JSON_ATTR_BODY, new String(Base64.encode(this.body, Base64.DEFAULT)));
		}

		return json;
	}

	@Override
	public String toString() {
		try {
			// JSONException becomes an unchecked RuntimeException, so callers that send a message
			// through toString need no checked handling.
			return toJSON().toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public String toString(int indentSpaces) {
		try {
			return toJSON().toString(indentSpaces);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parcel holds only the JSON string; flags are ignored.
		dest.writeString(this.toString());
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public URL getUrl() {
		return url;
	}

	/**
	 * These getters return the stored map and array themselves, so changes made through them
	 * change the message.
	 */
	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public byte[] getBody() {
		return body;
	}
}
