/*
 * Checked base of the platform manager's failures; it carries only a message, and callers catch
 * subclasses of it.
 */
package com.pelsatec.bluetopiapm;

/**
 * A failure of the Bluetopia platform manager. Abstract: AUDM reports each failure as a subclass
 * (an anonymous one for a claimed registration, ServerNotReachableException for no server).
 */
public abstract class BluetopiaPMException extends Exception {

    public BluetopiaPMException(String message) {
        super(message);
    }
}
