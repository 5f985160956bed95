package com.elvotec.mobilesdk.hudconnectivity;

/**
 * Simple class to provide access to static constants
 */
public class Constants {
    /**
     * A mutable global flag shared across the package. It starts false.
     */
    public static boolean showToast = false;
}
