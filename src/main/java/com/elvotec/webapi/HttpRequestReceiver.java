/*
 * Handles web API requests that arrive as broadcasts from the HUD side, runs each one over HTTP
 * and broadcasts back a success or failure message that carries the same request key. One static
 * receiver and the context it was registered on form shared state: register replaces any earlier
 * registration and unregister clears both. onReceive decodes the message, parses its data as a
 * JSON request and hands it to a ReconHttpClient. That client's callback runs on the client's
 * worker thread and replies through sendResponse or sendErrorResponse, which both wrap the payload
 * in a HUDConnectivityMessage.
 */
package com.elvotec.webapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.elvotec.mobilesdk.EngageSdkService;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;

import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequestReceiver extends BroadcastReceiver {
	private static final String TAG = HttpRequestReceiver.class.getSimpleName();
	/**
	 * registeredContext and instance are set together in register and cleared together in
	 * unregister, so a non-null context means instance is the live receiver.
	 */
	private static Context registeredContext = null;
	private static HttpRequestReceiver instance = null;

	/**
	 * Instances come only from register, so this class keeps at most one receiver registered at a
	 * time.
	 */
	private HttpRequestReceiver() {
	}
	
	public static void register(Context context) {
		// Re-registering first removes the old receiver from its old context; otherwise it would
		// stay registered and also handle each request.
		if (registeredContext != null) {
			unregister();
		}
		
		instance = new HttpRequestReceiver();
		registeredContext = context;
		// Only senders holding the app's private permission, the app itself, are heard.
		context.registerReceiver(instance, new IntentFilter(ReconHttpMessage.INTENT_REQUEST),
				EngageSdkService.PERMISSION_PRIVATE, null);
		Log.d(TAG, "Receiver Registered. Ready to receive WebAPI requests from HUD");
	}
	
	public static void unregister() {
		// With nothing registered this does nothing, so repeated calls are harmless.
		if (registeredContext != null) {
			registeredContext.unregisterReceiver(instance);
			registeredContext = null;
			instance = null;
			Log.d(TAG, "Receiver Unregistered. Ignoring WebAPI requests from HUD");
		}
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction().equals(ReconHttpMessage.INTENT_REQUEST)) {			
			HUDConnectivityMessage msg = new HUDConnectivityMessage(intent.getByteArrayExtra("message"));
			Log.d(TAG, "Received WebAPI request #" + msg.getRequestKey());

			try {
				// A missing method or url field throws JSONException, and an unparsable url throws
				// MalformedURLException; both are caught below.
				ReconHttpRequest request = new ReconHttpRequest(new JSONObject(new String(msg.getData())));
				// These callbacks run on the thread started by client.connect, not on the thread
				// running onReceive; the context is captured as final for that use.
				ReconHttpClient client = new ReconHttpClient(new IReconHttpCallback() {
						@Override
						public void onReceive(int requestId, final ReconHttpResponse response) {
							Log.d(TAG, "Received response for WebAPI request #" + requestId);
							sendResponse(context, response, requestId);
						}
						
						@Override
						public void onError(int requestId, ERROR_TYPE type, String message) {
							// Only UNKNOWN errors log their message text; other types log just the
							// type name, but the message is still sent back either way.
							if (type == ERROR_TYPE.UNKNOWN) {
								Log.e(TAG, String.format("Unknown error occured for WebAPI request #%d: %s", requestId, message));
							} else {
								Log.w(TAG, String.format("Error occured for WebAPI request #%d: %s", requestId, type.toString()));								
							}
							
							sendErrorResponse(context, type, message, requestId);
						}
					});
					
				// The request key doubles as the client's request id, so each reply goes out under
				// the key the sender chose; connect returns before the HTTP call completes.
				client.connect(msg.getRequestKey(), request);
			} catch (MalformedURLException e) {
				// Parse failures happen before any connection, yet the sender still gets an
				// UNKNOWN failure reply for its key.
				sendErrorResponse(context, IReconHttpCallback.ERROR_TYPE.UNKNOWN, "MalformedURLException: " + e.getMessage(), msg.getRequestKey());
				Log.e(TAG, "MalformedURLException: " + e.getMessage());
				e.printStackTrace();
			} catch (JSONException e) {
				sendErrorResponse(context, IReconHttpCallback.ERROR_TYPE.UNKNOWN, "JSONException: " + e.getMessage(), msg.getRequestKey());
				Log.e(TAG, "JSONException: " + e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	private void sendResponse(Context c, ReconHttpResponse response, int requestKey) {
		HUDConnectivityMessage msg = new HUDConnectivityMessage();
		msg.setIntentFilter(ReconHttpMessage.INTENT_RESPONSE_SUCCESS);
		msg.setRequestKey(requestKey);
		msg.setSender(getClass().getCanonicalName());
		// The response is serialized as compact JSON, with its body Base64 encoded.
		msg.setData(response.toString().getBytes());

		// responses of 25kb or more are reported as a failure instead
		if (msg.toByteArray().length < 25 * 1024) {
			// The limit applies to the whole serialized message, not just the body. Base64 alone
			// makes a 19 KB body (19456 bytes) grow to 25944 characters, which is over the 25600
			// limit.
			sendResponse(c, msg);
		} else {
			sendErrorResponse(c, IReconHttpCallback.ERROR_TYPE.RESPONSE_TOO_LARGE, "Max response size: " + 25 * 1024, requestKey);
		}
	}
	
	private void sendErrorResponse(Context c, IReconHttpCallback.ERROR_TYPE type, String message, int requestKey) {
		HUDConnectivityMessage msg = new HUDConnectivityMessage();
		msg.setIntentFilter(ReconHttpMessage.INTENT_RESPONSE_FAILURE);
		msg.setRequestKey(requestKey);
		// The info field carries the enum name, so the requesting side can turn it back into an
		// ERROR_TYPE.
		msg.setInfo(type.name());
		msg.setSender(getClass().getCanonicalName());
		msg.setData(message.getBytes());

		sendResponse(c, msg);
	}
	
	private void sendResponse(Context c, HUDConnectivityMessage message) {
		Intent intent = new Intent ("com.elvotec.mobilesdk.hudconnectivity.channel.object");
		byte[] messageBytes = message.toByteArray();

		// Both success and failure replies end up here, so this log shows the size of every reply
		// sent.
		Log.d(TAG, "Sending response to HUD with length: " + messageBytes.length);
		intent.putExtra(HUDConnectivityMessage.TAG, messageBytes);
		// Delivered only within the app, to its HUD connectivity service.
		intent.setPackage(c.getPackageName());
		c.sendBroadcast(intent);		
	}
}
