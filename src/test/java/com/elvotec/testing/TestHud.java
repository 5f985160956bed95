/*
 * Plays the HUD over Robolectric's Bluetooth shadows. Construction makes the app's HUD service
 * bindable, enables the adapter, bonds one device at MAC and keeps that device's shadow socket.
 * connect asks the service to connect and waits for CONNECTED. After that, readFrame pulls the
 * length-prefixed frames the phone wrote from the socket's output pipe, and send writes frames
 * into the socket's input pipe for the phone to read. echo hands a message back to the phone
 * unchanged.
 */
package com.elvotec.testing;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.elvotec.engage.services.EngageHudConnectivityService;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityMessage;
import com.elvotec.mobilesdk.hudconnectivity.HUDConnectivityService;
import com.elvotec.mobilesdk.hudconnectivity.HUDStateUpdateListener.HUD_STATE;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Collections;
import java.util.UUID;

/**
 * The HUD end of Robolectric's Bluetooth stand-in: a bonded HUD, the app's HUD service made
 * bindable (TestApp.destroyServices ends it), and the frames on the socket (4-byte big-endian
 * length, then the message bytes).
 */
public final class TestHud {

    public static final String MAC = "00:11:22:33:44:55";

    /**
     * Field initializers run before the constructor body, so the service exists before Bluetooth
     * is set up; it goes into TestApp's list, and TestApp.destroyServices ends it.
     */
    public final EngageHudConnectivityService service = TestApp.bindable(EngageHudConnectivityService.class);
    public final BluetoothSocket socket;

    public TestHud() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The stand-in hands out one socket, whatever the service record.
        socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    public void connect() throws Exception {
        // The service is given only the MAC, so it reaches the bonded device set up in the
        // constructor; the wait then polls getConnectionState for up to 15 s.
        service.connect(HUDConnectivityService.DeviceType.ANDROID, MAC, 1);
        TestWeb.await(() -> service.getConnectionState() == HUD_STATE.CONNECTED);
    }

    /** The next frame the phone wrote, waiting for it. */
    public byte[] readFrame() throws Exception {
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        // Only the 4-byte length is awaited; readFully then blocks with no timeout until the whole
        // body has been written.
        TestWeb.await(() -> sink.available() >= 4);
        DataInputStream in = new DataInputStream(sink);
        // For example, the header bytes 00 00 01 2C give a 300-byte body.
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    public HUDConnectivityMessage read() throws Exception {
        return new HUDConnectivityMessage(readFrame());
    }

    /** Sends a message from the HUD to the phone. */
    public void send(HUDConnectivityMessage message) throws IOException {
        // Uses the same framing as readFrame: writeInt puts a big-endian length first, then the
        // bytes follow, and flush makes them readable by the phone.
        DataOutputStream out = new DataOutputStream(shadowOf(socket).getInputStreamFeeder());
        byte[] bytes = message.toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
    }

    /** Plays the HUD side of the HUD's own web client: what the phone sent comes back from the HUD. */
    public HUDConnectivityMessage echo() throws Exception {
        HUDConnectivityMessage message = read();
        send(message);
        return message;
    }

    public static HUDConnectivityMessage message(String intentFilter, String data) {
        HUDConnectivityMessage message = new HUDConnectivityMessage();
        message.setSender("HUD");
        message.setIntentFilter(intentFilter);
        // getBytes uses the platform default charset.
        message.setData(data.getBytes());
        return message;
    }
}
