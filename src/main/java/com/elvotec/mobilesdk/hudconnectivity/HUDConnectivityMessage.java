/*
 * Serializes a message with DataOutputStream in a fixed order: sender, intent filter, request key,
 * info, data length, data. The byte[] constructor reads the same fields in the same order, so
 * changing one side without the other breaks every peer. No field is ever null: the initializers
 * and setters replace null with "" or an empty array, which writeUTF and data.length rely on.
 */
package com.elvotec.mobilesdk.hudconnectivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message between the phone and the HUD: who sent it, the intent filter (broadcast action) it is
 * delivered under on the other side, a request key that pairs a response with its request, a
 * short info string and the data. toByteArray() and the byte[] constructor are each other's
 * inverse.
 */
public class HUDConnectivityMessage {

    public static final String TAG = "HUDConnectivityMessage";

    private String sender = "";
    private String intentFilter = "";
    private int requestKey;
    private String info = "";
    private byte[] data = new byte[0];

    public HUDConnectivityMessage() {
    }

    public HUDConnectivityMessage(byte[] bytes) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            // readUTF expects the 2-byte length and modified UTF-8 that writeUTF produced.
            // Truncated or foreign input throws an IOException subclass, which is rethrown below.
            sender = in.readUTF();
            intentFilter = in.readUTF();
            requestKey = in.readInt();
            info = in.readUTF();
            // The stored length sizes the array, and readFully throws EOFException if fewer bytes
            // follow.
            data = new byte[in.readInt()];
            in.readFully(data);
        } catch (IOException e) {
            // Unchecked, so callers such as the link's read loop catch IllegalArgumentException.
            throw new IllegalArgumentException("Not a HUDConnectivityMessage", e);
        }
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF allows at most 65535 encoded bytes per string and throws
            // UTFDataFormatException past that, which comes out as IllegalStateException.
            out.writeUTF(sender);
            out.writeUTF(intentFilter);
            out.writeInt(requestKey);
            out.writeUTF(info);
            // Example: sender "", filter "a", key 7, info "" and 3 data bytes give 2 + 3 + 4 + 2 +
            // 4 + 3 = 18 bytes.
            out.writeInt(data.length);
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public String getSender() { return sender; }
    public void setSender(String sender) { this.sender = sender == null ? "" : sender; }
    public String getIntentFilter() { return intentFilter; }
    public void setIntentFilter(String intentFilter) { this.intentFilter = intentFilter == null ? "" : intentFilter; }
    public int getRequestKey() { return requestKey; }
    public void setRequestKey(int requestKey) { this.requestKey = requestKey; }
    public String getInfo() { return info; }
    public void setInfo(String info) { this.info = info == null ? "" : info; }
    /**
     * The stored array itself is returned, and setData keeps the caller's array, so changing that
     * array changes the message.
     */
    public byte[] getData() { return data; }
    public void setData(byte[] data) { this.data = data == null ? new byte[0] : data; }

    @Override
    public String toString() {
        return "HUDConnectivityMessage[" + intentFilter + " from " + sender + ", key " + requestKey + ", "
                + data.length + " bytes]";
    }
}
