/*
 * connect creates a Link thread and sets the state to CONNECTING. The thread opens the socket,
 * reports CONNECTED and loops reading frames, handing each to deliver. When the loop ends, it
 * closes the socket and reports DISCONNECTED. state, link and every broadcast are handled only on
 * the main thread: the Link never touches them directly but posts through onLinkState and deliver,
 * and both drop reports from a Link that is no longer current. Writes go through the single writer
 * executor, so callers never block on the socket.
 */
package com.elvotec.mobilesdk.hudconnectivity;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener.HUD_STATE;
import com.elvotec.webapi.HttpRequestReceiver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The link to the HUD: one Bluetooth RFCOMM socket to the HUD's MAC address, opened on a
 * background thread. Every HUDConnectivityMessage travels as a frame: its length as a 4-byte
 * big-endian int, then its toByteArray(). Outgoing messages come from push() and from the channel
 * broadcasts (extra HUDConnectivityMessage.TAG); each incoming one is broadcast with the message's
 * intent filter as action and its bytes as extra "message". Every state change is broadcast for
 * HUDStateUpdateListener. While it runs, the service also answers the HUD's web requests
 * (HttpRequestReceiver).
 *
 * Not visible from the callers, so done the least way: all three channels share the one socket
 * (the channel count given to connect is not used), a message pushed while not connected is
 * dropped, and a lost link is not reconnected.
 */
public class HUDConnectivityService extends Service {
    private static final String TAG = HUDConnectivityService.class.getSimpleName();

    public enum Channel { OBJECT_CHANNEL, COMMAND_CHANNEL, FILE_CHANNEL }

    public enum DeviceType { ANDROID }

    /**
     * The three actions the channel receiver listens for. A sender broadcasts one of them with the
     * message bytes to push them on that channel.
     */
    private static final String ACTION_OBJECT_CHANNEL = "com.elvotec.mobilesdk.hudconnectivity.channel.object";
    private static final String ACTION_COMMAND_CHANNEL = "com.elvotec.mobilesdk.hudconnectivity.channel.command";
    private static final String ACTION_FILE_CHANNEL = "com.elvotec.mobilesdk.hudconnectivity.channel.file";
    /** The extra of a re-broadcast incoming message: its toByteArray(). */
    private static final String EXTRA_MESSAGE = "message";

    /** The service record the HUD listens on: the serial port profile. */
    private static final UUID HUD_SERVICE_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** The state of the running service's link, read by BTProperty. */
    static volatile HUD_STATE linkState = HUD_STATE.DISCONNECTED;

    /**
     * getService returns this running instance, so clients that bind in the same process call
     * connect, push and requestToDisconnect on it directly.
     */
    public class LocalBinder extends Binder {
        public HUDConnectivityService getService() {
            return HUDConnectivityService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Carries reports from the Link thread back to the main looper, where state and link are kept.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // One writer thread keeps the frames in order and the callers off the socket.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    // Both are read and changed on the main thread only.
    private HUD_STATE state = HUD_STATE.DISCONNECTED;
    /**
     * The current connection, null when there is none. A Link compares itself against it to learn
     * whether its reports still count.
     */
    private Link link;

    private final BroadcastReceiver channelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any action that is neither command nor file, the object action included, becomes
            // OBJECT_CHANNEL.
            Channel channel = ACTION_COMMAND_CHANNEL.equals(action) ? Channel.COMMAND_CHANNEL
                    : ACTION_FILE_CHANNEL.equals(action) ? Channel.FILE_CHANNEL : Channel.OBJECT_CHANNEL;
            // The extra has to hold a toByteArray() result; other bytes make the constructor throw
            // IllegalArgumentException.
            push(new HUDConnectivityMessage(intent.getByteArrayExtra(HUDConnectivityMessage.TAG)), channel);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(ACTION_OBJECT_CHANNEL);
        filter.addAction(ACTION_COMMAND_CHANNEL);
        filter.addAction(ACTION_FILE_CHANNEL);
        // Registered for the service's whole lifetime; onDestroy unregisters it.
        registerReceiver(channelReceiver, filter);
        HttpRequestReceiver.register(this);
    }

    @Override
    public void onDestroy() {
        // Closes any open link and broadcasts DISCONNECTED before the rest of the teardown.
        requestToDisconnect();
        HttpRequestReceiver.unregister();
        unregisterReceiver(channelReceiver);
        // shutdown lets writes already queued run but accepts no new ones.
        writer.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Opens the link unless one is open or opening; the outcome comes as state broadcasts. */
    public void connect(DeviceType deviceType, String macAddress, int channelCount) {
        // link is non-null only while CONNECTING or CONNECTED, because it is cleared on every
        // DISCONNECTED. A second call in either state is ignored instead of opening a second
        // socket.
        if (link != null) {
            Log.w(TAG, "connect ignored, the link is " + state);
            return;
        }
        link = new Link(macAddress);
        // The state becomes CONNECTING before the thread starts, so the thread's CONNECTED report,
        // posted later to the main thread, always comes after it.
        setState(HUD_STATE.CONNECTING);
        link.start();
    }

    public void push(HUDConnectivityMessage message, Channel channel) {
        // Captured before the check so the queued write goes to the link that was current at push
        // time. CONNECTED means link is non-null with its stream already set, because the Link
        // assigns out before it reports CONNECTED.
        final Link current = link;
        if (state != HUD_STATE.CONNECTED) {
            Log.w(TAG, "Not connected, dropped " + message + " on " + channel);
            return;
        }
        // Serialized on the caller's thread, so later changes to the message do not change what is
        // sent.
        final byte[] bytes = message.toByteArray();
        writer.execute(new Runnable() {
            @Override
            public void run() {
                // If this write fails, the Link closes itself and reports DISCONNECTED through the
                // main thread.
                current.write(bytes);
            }
        });
    }

    public void requestToDisconnect() {
        // Acts only when a link exists, so repeated calls broadcast nothing. Closing the socket
        // makes the Link's blocked read throw, and its later DISCONNECTED report fails the stale
        // check because link is already null.
        if (link != null) {
            link.close();
            link = null;
            setState(HUD_STATE.DISCONNECTED);
        }
    }

    public HUD_STATE getConnectionState() {
        return state;
    }

    /** Called on the main thread after each state change, before it is broadcast. */
    protected void onConnectionStateChanged(HUD_STATE state) {
    }

    private void setState(HUD_STATE newState) {
        // Repeated states are dropped, so listeners see only real changes.
        if (newState == state) {
            return;
        }
        Log.d(TAG, "HUD link " + state + " -> " + newState);
        state = newState;
        // The static copy lets BTProperty read the state without a reference to the service.
        linkState = newState;
        onConnectionStateChanged(newState);
        // The state travels as the enum name, which HUDStateUpdateListener turns back into the
        // enum with valueOf.
        sendBroadcast(new Intent(HUDStateUpdateListener.ACTION_HUD_STATE)
                .putExtra(HUDStateUpdateListener.EXTRA_HUD_STATE, newState.name()));
    }

    /** Runs on the main thread; reports of a link that was given up are ignored. */
    private void onLinkState(final Link from, final HUD_STATE newState) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A stale Link is closed again here. requestToDisconnect may have run before its
                // socket existed, and that socket could have connected afterwards.
                if (from != link) {
                    from.close();
                    return;
                }
                if (newState == HUD_STATE.DISCONNECTED) {
                    // Cleared so that connect accepts a new link once this one has ended.
                    link = null;
                }
                setState(newState);
            }
        });
    }

    private void deliver(final Link from, final HUDConnectivityMessage message, final byte[] bytes) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Messages from a stale link are dropped, so none are broadcast after a disconnect
                // has been handled.
                if (from == link) {
                    Log.d(TAG, "Received " + message);
                    // The action is the message's own intent filter. A receiver registers for that
                    // action and rebuilds the message from the "message" extra with the byte[]
                    // constructor.
                    sendBroadcast(new Intent(message.getIntentFilter()).putExtra(EXTRA_MESSAGE, bytes));
                }
            }
        });
    }

    /** One connection: connects, then reads frames until the socket ends. */
    private class Link extends Thread {
        private final String macAddress;
        /**
         * Both are volatile because this thread assigns them while close may run on the main
         * thread and write on the writer thread.
         */
        private volatile BluetoothSocket socket;
        private volatile DataOutputStream out;

        Link(String macAddress) {
            super("HUD link " + macAddress);
            this.macAddress = macAddress;
            // A daemon thread does not keep the JVM from exiting while it is blocked in a read.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // the second catch handles.
                socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress)
                        .createRfcommSocketToServiceRecord(HUD_SERVICE_UUID);
                // Blocks until the connection is made or fails, and close from another thread
                // interrupts it with an IOException.
                socket.connect();
                // out is set before CONNECTED is reported, so push never sees a null stream once
                // the state is CONNECTED.
                out = new DataOutputStream(socket.getOutputStream());
                DataInputStream in = new DataInputStream(socket.getInputStream());
                onLinkState(this, HUD_STATE.CONNECTED);
                while (true) {
                    // Each frame is a big-endian length followed by exactly that many bytes, which
                    // readFully waits for; a length of 18 reads an 18-byte message. Closing the
                    // socket makes the read throw IOException, which ends the loop.
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    // The raw bytes travel along, so the broadcast sends them as received without
                    // serializing them again.
                    deliver(this, new HUDConnectivityMessage(bytes), bytes);
                }
            } catch (IOException e) {
                Log.w(TAG, "HUD link to " + macAddress + " ended: " + e.getMessage());
            } catch (IllegalArgumentException e) {
                // A malformed address, or a frame that is no message: the stream is out of step.
                Log.e(TAG, "HUD link to " + macAddress + " failed: " + e.getMessage());
            }
            // Runs on every exit path, whether the connect failed, the peer closed, or a frame was
            // malformed.
            close();
            onLinkState(this, HUD_STATE.DISCONNECTED);
        }

        /**
         * Runs only on the single writer thread, so frames from different pushes never interleave.
         */
        void write(byte[] bytes) {
            try {
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                Log.w(TAG, "Write to the HUD failed: " + e.getMessage());
                // Ends the link the same way a read failure does. The read loop then fails too and
                // reports DISCONNECTED again, which setState or the stale check ignores.
                close();
                onLinkState(this, HUD_STATE.DISCONNECTED);
            }
        }

        /**
         * Can run more than once and from several threads. A socket not yet created is skipped,
         * and errors from closing are only logged.
         */
        void close() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "Closing the HUD link: " + e.getMessage());
            }
        }
    }
}
