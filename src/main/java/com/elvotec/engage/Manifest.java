/*
 * Declares one permission-name string constant nested as Manifest.permission.
 */
package com.elvotec.engage;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
