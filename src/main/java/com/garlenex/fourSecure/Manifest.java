/*
 * Holds permission name strings as constants, one app-specific and one standard Android
 * permission.
 */
package com.garlenex.fourSecure;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.sonisafe.nt.permission.C2D_MESSAGE";
        public static final String CALL_PHONE = "android.permission.CALL_PHONE";
    }
}
