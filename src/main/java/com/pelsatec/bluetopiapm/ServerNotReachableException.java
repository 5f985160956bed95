/*
 * A checked failure with a fixed message, for when the platform manager's server cannot be
 * reached.
 */
package com.pelsatec.bluetopiapm;

/** The platform manager's server could not be reached, so nothing was registered. */
public class ServerNotReachableException extends BluetopiaPMException {

    public ServerNotReachableException() {
        super("The Bluetopia platform manager server is not reachable");
    }
}
