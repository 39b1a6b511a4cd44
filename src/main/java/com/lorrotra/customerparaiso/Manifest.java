/*
 * Holds the names of the app's two custom permissions as string constants for code that refers to
 * them.
 */
package com.lorrotra.customerparaiso;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.lorrotra.customerparaiso.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.lorrotra.permission.MAPS_RECEIVE";
    }
}
