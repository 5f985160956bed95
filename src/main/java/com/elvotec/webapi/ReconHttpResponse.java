/*
 * Response message that adds the HTTP status code to the shared JSON form under "response_code".
 * ReconHttpClient builds it from a finished connection, and the requesting side rebuilds it from
 * JSON.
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

public class ReconHttpResponse extends ReconHttpMessage {
	static final String JSON_ATTR_HTTP_RESPONSE_CODE = "response_code";
	private int responseCode;
	
	public static final Parcelable.Creator<ReconHttpResponse> CREATOR = new Parcelable.Creator<ReconHttpResponse>() {
		@Override
		public ReconHttpResponse createFromParcel(Parcel source) {
			ReconHttpResponse response = null;
			
			try {
				response = new ReconHttpResponse(new JSONObject(source.readString()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			return response;
		}
	
		@Override
		public ReconHttpResponse[] newArray(int size) {
			return new ReconHttpResponse[size];
		}
	};
	
	/**
	 * Headers come from getHeaderFields, whose status-line entry has a null key; toJSON drops that
	 * entry.
	 */
	ReconHttpResponse(int responseCode, String httpMethod, URL url, Map<String, List<String>> headers, byte[] body) {
		super(httpMethod, url, headers, body);
		this.responseCode = responseCode;
	}
	
	ReconHttpResponse(JSONObject json) throws MalformedURLException, JSONException {
		super(json);
	}
	
	public int getResponseCode() {
		return this.responseCode;
	}
	
	@Override
	public JSONObject toJSON() throws JSONException {
		JSONObject json = super.toJSON();
		json.put(JSON_ATTR_HTTP_RESPONSE_CODE, this.responseCode);
		return json;
	}
	
	@Override
	protected void fromJSON(JSONObject json) throws JSONException, MalformedURLException {
		// Unlike the request timeout, this key is required. Its absence throws JSONException,
		// which ReconWebApiClient reports as an UNKNOWN error.
		this.responseCode = json.getInt(JSON_ATTR_HTTP_RESPONSE_CODE);
		super.fromJSON(json);
	}
}
