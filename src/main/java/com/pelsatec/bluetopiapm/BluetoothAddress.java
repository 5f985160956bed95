/*
 * Holds a six-byte Bluetooth address in a private array that callers never reach directly.
 */
package com.pelsatec.bluetopiapm;

/**
 * A six-byte Bluetooth device address as the native layer passes it, most significant byte first.
 * Only what AUDM calls: the two constructors and internalByteArray().
 */
public class BluetoothAddress {

    private final byte[] address;

    public BluetoothAddress(byte a, byte b, byte c, byte d, byte e, byte f) {
        address = new byte[] { a, b, c, d, e, f };
    }

    /** @throws IllegalArgumentException unless the array holds exactly six bytes */
    public BluetoothAddress(byte[] address) {
        if (address == null || address.length != 6) {
            throw new IllegalArgumentException("A Bluetooth address has six bytes");
        }
        // Copied, so later changes to the caller's array don't alter this address.
        this.address = address.clone();
    }

    /** The six bytes in order, index 0 first. */
    byte[] internalByteArray() {
        // A fresh copy each time, so changes by the caller don't reach the stored bytes.
        return address.clone();
    }
}
