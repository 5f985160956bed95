/*
 * Request message that adds a timeout in milliseconds, applied as both the connect and the read
 * timeout. It is stored in the shared JSON form under "timeout" and defaults to 15000 when the key
 * is absent or the constructor without a timeout is used.
 */
package com.elvotec.webapi;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReconHttpRequest extends ReconHttpMessage {
	private static final String TAG = ReconHttpRequest.class.getSimpleName();
	private static final String JSON_ATTR_TIMEOUT = "timeout";
	private static final int DEFAULT_TIMEOUT_MS = 15000;
	
	private int millisecondTimeout;
	
	public static final Parcelable.Creator<ReconHttpRequest> CREATOR = new Parcelable.Creator<ReconHttpRequest>() {
		@Override
		public ReconHttpRequest createFromParcel(Parcel source) {
			// Reads back the JSON string written by writeToParcel; any parse failure becomes a
			// RuntimeException.
			ReconHttpRequest request = null;
			
			try {
				request = new ReconHttpRequest(new JSONObject(source.readString()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			return request;
		}

		@Override
		public ReconHttpRequest[] newArray(int size) {
			return new ReconHttpRequest[size];
		}
	};
	
	/**
	 * Package-private, so only code in this package builds requests from JSON.
	 */
	ReconHttpRequest(JSONObject json) throws MalformedURLException, JSONException {
		super(json);
	}
	
	public ReconHttpRequest(String httpMethod, URL url, Map<String, List<String>> headers, byte[] body) {
		super(httpMethod, url, headers, body);
		
		this.millisecondTimeout = DEFAULT_TIMEOUT_MS;
	}
	
	public ReconHttpRequest(String httpMethod, URL url, int millisecondTimeout, Map<String, List<String>> headers, byte[] body) {
		super(httpMethod, url, headers, body);
		
		// The value is stored without a range check and goes unchanged to both timeouts in
		// ReconHttpClient.
		this.millisecondTimeout = millisecondTimeout;
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		json.put(JSON_ATTR_TIMEOUT, this.millisecondTimeout);
		return json;
	}
	
	@Override
	protected void fromJSON(JSONObject json) throws JSONException, MalformedURLException {
		// Both branches assign, so a decoded request never keeps a stale value. Example:
		// "timeout":5000 gives 5000, and no key gives 15000. The field has no initializer, so this
		// value survives construction.
		if (json.has(JSON_ATTR_TIMEOUT)) {
			this.millisecondTimeout = json.getInt(JSON_ATTR_TIMEOUT);
		} else {
			this.millisecondTimeout = DEFAULT_TIMEOUT_MS;
		}
		
		super.fromJSON(json);
	}
	
	public int getTimeout() {
		return this.millisecondTimeout;
	}
}
