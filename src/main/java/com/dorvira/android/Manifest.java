/*
 * Declares the custom permission name used for C2D messaging.
 */
package com.dorvira.android;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dorvira.android.permission.C2D_MESSAGE";
    }
}
