/*
 * Sends HTTP requests over the HUD channel and delivers the replies to a callback. sendRequest
 * numbers each request from a counter shared by the whole process, records that number in this
 * client's set and broadcasts the request. The receiver handles only success or failure replies
 * whose key is in that set. It removes the key, then decodes either a ReconHttpResponse or an
 * error type and text. The constructor registers the receiver, so close must be called to
 * unregister it.
 */
package com.elvotec.webapi;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.elvotec.hudservice.helper.BTPropertyReader;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;

import java.net.MalformedURLException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class ReconWebApiClient {
	private static final String TAG = ReconWebApiClient.class.getSimpleName();
	
	/**
	 * Static, so numbers stay distinct across every client in the process; each client sees all
	 * replies but handles only its own keys.
	 */
	private static AtomicInteger requestNumber = new AtomicInteger();
	private final Set<Integer> myRequests = new HashSet<Integer>();
	private final Context context;
	private final IReconHttpCallback callback;
	
	private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			HUDConnectivityMessage msg = new HUDConnectivityMessage(intent.getByteArrayExtra("message"));
			
			// handle only our requests
			if (myRequests.contains(msg.getRequestKey())) {
				// The key is removed before decoding, so a reply that fails to parse still ends
				// tracking, and a duplicate reply is ignored.
				myRequests.remove(msg.getRequestKey());
				
				try {
					if (intent.getAction().equals(ReconHttpMessage.INTENT_RESPONSE_SUCCESS)) {
						ReconHttpResponse response = new ReconHttpResponse(new JSONObject(new String(msg.getData())));
						callback.onReceive(msg.getRequestKey(), response);
					} else if (intent.getAction().equals(ReconHttpMessage.INTENT_RESPONSE_FAILURE)) {
						String errorMessage = new String(msg.getData());
						// The info string is the enum name that HttpRequestReceiver wrote with
						// name(), which valueOf turns back into the type.
						callback.onError(msg.getRequestKey(), IReconHttpCallback.ERROR_TYPE.valueOf(msg.getInfo()), errorMessage);
					}
				} catch (JSONException e) {
					// Decode failures still reach the callback once, as UNKNOWN errors under the
					// same key.
					handleException(msg.getRequestKey(), e);
				} catch (MalformedURLException e) {
					handleException(msg.getRequestKey(), e);					
				}
			}
		}
	};
	
	public ReconWebApiClient(Context context, IReconHttpCallback callback) {
		if (context == null || callback == null) {
			throw new IllegalArgumentException("Both context and callback must not be null");
		}
		
		this.context = context;
		this.callback = callback;
				
		IntentFilter filter = new IntentFilter();
		filter.addAction(ReconHttpMessage.INTENT_RESPONSE_SUCCESS);
		filter.addAction(ReconHttpMessage.INTENT_RESPONSE_FAILURE);
		
		context.registerReceiver(this.responseReceiver, filter);
	}
	
	public void close() {
		context.unregisterReceiver(this.responseReceiver);
	}
	
	// will return -1 if the request did NOT get sent. this is because a channel message is
	// not guaranteed to be delivered (e.g: if there's no connected device).
	// hence if the request does not get sent, the listener must realize that it could not 
	// be sent.
	public int sendRequest(ReconHttpRequest request) {
		boolean isConnected = BTPropertyReader.getBTConnectionState(context) == BluetoothAdapter.STATE_CONNECTED;

		int req = -1;
		if (isConnected) {
			// Numbers start at 0 and rise by one for each request actually sent; nothing is
			// recorded when the device is not connected.
			req = requestNumber.getAndIncrement();
			myRequests.add(req);

			HUDConnectivityMessage msg = new HUDConnectivityMessage();
			msg.setIntentFilter(ReconHttpMessage.INTENT_REQUEST);
			msg.setRequestKey(req);
			msg.setSender(context.getClass().getCanonicalName());
			// The compact JSON includes the timeout, and HttpRequestReceiver parses exactly this
			// payload.
			msg.setData(request.toString().getBytes());

			sendRequest(msg);
		}

		return req;
	}

	private void sendRequest(HUDConnectivityMessage message) {
		// This is the same channel action the receiving side uses when it sends replies.
		Intent intent = new Intent ("com.elvotec.mobilesdk.hudconnectivity.channel.object");
		intent.putExtra(HUDConnectivityMessage.TAG, message.toByteArray());
		context.sendBroadcast(intent);
	}
	
	private void handleException(int requestNumber, Exception e) {
		Log.e(TAG, "Error: " + e.getMessage());
		e.printStackTrace();
		// The message reads like "JSONException: " followed by the exception text, matching
		// ReconHttpClient's UNKNOWN format.
		callback.onError(requestNumber, IReconHttpCallback.ERROR_TYPE.UNKNOWN, e.getClass().getSimpleName() + ": " + e.getMessage());		
	}

}
