/*
 * Receives broadcasts from the HUD and acts according to the intent action. A HUD status change is
 * unpacked from a HUDConnectivityMessage. An ID_FILE action carries a file path, and that file is
 * read, Base64-encoded and POSTed to the Engage server with the logged-in user's access token. Any
 * other action is treated as a request for phone status, which gathers battery level, connectivity
 * type and the Facebook session state, serializes them as XML, wraps them in a
 * HUDConnectivityMessage and broadcasts the result on the object channel.
 */
package com.elvotec.mobilesdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.util.Base64;
import android.util.Log;

import com.facebook.Session;
import com.elvotec.hud_phone_status_exchange.HudStateMessage;
import com.elvotec.hud_phone_status_exchange.PhoneStateMessage;
import com.elvotec.mobilesdk.engageweb.AuthenticationService;
import com.elvotec.mobilesdk.engageweb.EngageWebClient;
import com.elvotec.mobilesdk.engageweb.EngageWebClientRequest;
import com.elvotec.mobilesdk.engageweb.EngageWebResponse;
import com.elvotec.mobilesdk.engageweb.IEngageWebClientCallback;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.mobilesdk.utils.InternetUtils;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This BroadcastReceiver listens for messages coming from the HUD, and does the appropriate actions
 * with them.
 *
 */
public class PhoneStateListener extends BroadcastReceiver {

    private static final String TAG = PhoneStateListener.class.getSimpleName();

    // Path on the engage server that we should upload the HUD's ID_FILE to
    private static final String URL_ID_FILE_UPLOAD = "/recon_units.json";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v(TAG, "Received broadcast with action: " + intent.getAction());

        // Actions are matched exactly, and anything that is neither of these two falls through to
        // a phone state reply. An intent with no action throws NullPointerException here.
        if (intent.getAction().equals("com.elvotec.hud_phone_status_exchange.HUD_STATUS_CHANGE")) {
            byte[] messageBytes = intent.getByteArrayExtra("message");
            HUDConnectivityMessage cMsg = new HUDConnectivityMessage(messageBytes);

            Log.v(TAG, "Received new hud state: " + new String(cMsg.getData()));
            new HudStateMessage(new String(cMsg.getData()));

        } else if (intent.getAction().equals("ID_FILE")){
            Log.d(TAG, "ID_FILE received from HUD");

            // Get the ID_FILE path from inside the HUD connectivity message
            byte[] msgBytes = intent.getExtras().getByteArray("message");
            HUDConnectivityMessage hMsg = new HUDConnectivityMessage(msgBytes);
            // The payload is decoded with the platform default charset and used directly as a
            // local file path.
            String idFilePath = new String(hMsg.getData());
            
            uploadIdFileToEngage(context, idFilePath);
        } else {
            // The only other thing the phone state listener should receive is a request
            // to send back the current phone state, so do that.
            sendCurrentPhoneState(context);
        }
    }

    /**
     * Upload the HUD's ID_FILE to engage.
     * @param c
     * @param idFilePath
     */
    private static void uploadIdFileToEngage(Context c, String idFilePath) {

        Log.d(TAG, "Uploading ID_FILE...");

        // Both preconditions return after only a warning, so a failed upload is not retried by
        // this code.
        if (!InternetUtils.isInternetConnected(c)) {
            Log.w(TAG, "Could not upload HUD ID_FILE, no internet connection.");
            return;
        }

        if(!AuthenticationService.isLoggedIn()){
            Log.w(TAG, "Could not upload HUD ID_FILE, user not logged in.");
            return;
        }

        // Read the bytes from the HUD's ID_FILE
        byte[] idFileBytes = null;
        try{
            RandomAccessFile f = new RandomAccessFile(idFilePath, "r");
            try {
                // The whole file is read into memory, with its length cast to int. If the file
                // shrinks before the read, readFully throws EOFException, which is an IOException
                // and ends the upload through the catch below. The finally block closes the file
                // on every path.
                idFileBytes = new byte[(int) f.length()];
                Log.d(TAG, "ID_FILE has length: " + idFileBytes.length);
                f.readFully(idFileBytes);
            } finally {
                f.close();
            }
        }
        catch(IOException e){
            Log.e(TAG, "Error reading ID_FILE: "+ e.getMessage());
            e.printStackTrace();
            return;
        }

        String authorization = AuthenticationService.getUserInfo().getAccessToken();

        EngageWebClient ewc = new EngageWebClient(new IEngageWebClientCallback() {
            @Override
            public void onConnectionFinished(EngageWebResponse response) {
                // Only HTTP 200 counts as success, so any other code, even 201, is logged as an
                // error. The callback only logs and does not retry.
                switch (response.mResponseCode) {
                    case (HttpURLConnection.HTTP_OK) :
                        Log.d(TAG, "Sucessfully uploaded HUD ID FILE");
                        break;

                    default:
                        Log.e(TAG, "Error uploading ID File: " + response.mResponseString);
                        break;
                }
            }
        });

        //Construct a Map for the request data
        Map<String, String> data = new HashMap<String, String>();
        // NO_WRAP produces a single line with no line breaks. For example, a 3-byte file becomes 4
        // Base64 characters.
        String idString = Base64.encodeToString(idFileBytes, Base64.NO_WRAP);
        Log.d(TAG, "ID_FILE String: "+idString);
        data.put("id_string", idString);

        // Sends the map as a POST to URL_ID_FILE_UPLOAD with the access token fetched above.
        ewc.sendReqWithAuth(EngageWebClientRequest.HTTP_METHOD.POST, URL_ID_FILE_UPLOAD, authorization, data);
    }

    /**
     * Send the HUD information on the current state of the phone.
     * @param context The Android context.
     */
    public static void sendCurrentPhoneState(Context context) {

        int batteryPercentage = getBatteryPercentage(context);
        PhoneStateMessage.CONNECTIVITY_STATE connectivityState = getCurrentConnectivityState(context);

        Collection<PhoneStateMessage.SOCIAL_NETWORK> networks = new ArrayList<PhoneStateMessage.SOCIAL_NETWORK>();
        // Facebook is the only network this code checks. An open active session adds it, and
        // otherwise the collection is sent empty.
        if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
            networks.add(PhoneStateMessage.SOCIAL_NETWORK.FACEBOOK);
        }

        PhoneStateMessage msg = new PhoneStateMessage(batteryPercentage,
                connectivityState,
                networks);
        sendStateMessage(context, msg);
    }

    /**
     * Get the current connectivity state of the phone.
     */
    public static PhoneStateMessage.CONNECTIVITY_STATE getCurrentConnectivityState(Context context) {
        // Figure out the current connectivity state
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns null when there is no default network, which the next line maps to NONE.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected());

        PhoneStateMessage.CONNECTIVITY_STATE connectivityState = null;

        if (!isConnected) {
            connectivityState = PhoneStateMessage.CONNECTIVITY_STATE.NONE;
        } else {
            // Only mobile and Wi-Fi get their own states, and every other connected network type
            // is reported as OTHER.
            switch (activeNetwork.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    connectivityState = PhoneStateMessage.CONNECTIVITY_STATE.MOBILE;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    connectivityState = PhoneStateMessage.CONNECTIVITY_STATE.WIFI;
                    break;

                default:
                    connectivityState = PhoneStateMessage.CONNECTIVITY_STATE.OTHER;
                    break;
            }
        }

        return connectivityState;

    }

    /**
     * Return the current battery level as a percentage.
     */
    private static int getBatteryPercentage(Context context) {
        // Get the current battery percentage
        Intent batteryStatus = context.getApplicationContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Registering a null receiver for ACTION_BATTERY_CHANGED returns the last sticky battery
        // intent without registering anything. Missing extras default to -1.
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Multiplying before dividing keeps the precision. For example, level 57 with scale 100
        // gives 57, and level 150 with scale 200 gives 75, whereas 57 / 100 * 100 would give 0. If
        // both extras are missing, -1 * 100 / -1 gives 100.
        return level * 100 / scale;
    }

    /**
     * Send a PhoneStateMessage to the HUD.
     */
    private static void sendStateMessage(Context context, PhoneStateMessage message) {
        // This is the same object channel action that HUDConnectivityHelper uses for
        // OBJECT_CHANNEL.
        Intent intent = new Intent("com.elvotec.mobilesdk.hudconnectivity.channel.object");

        // Build the HUDConnectivityMessage which will be send across the channel
        HUDConnectivityMessage cMsg = new HUDConnectivityMessage();
        cMsg.setSender(PhoneStateListener.class.getCanonicalName());
        // Tags the payload with the PHONE_STATUS_CHANGE action, as a counterpart to the
        // HUD_STATUS_CHANGE action handled in onReceive.
        cMsg.setIntentFilter("com.elvotec.hud_phone_status_exchange.PHONE_STATUS_CHANGE");
        String xml = message.serialize();
        // The XML is encoded with the platform default charset.
        cMsg.setData(xml.getBytes());

        intent.putExtra(HUDConnectivityMessage.TAG, cMsg.toByteArray());
        context.sendBroadcast(intent);

        Log.v(TAG, "Sending phone state: " + xml);
    }

}
