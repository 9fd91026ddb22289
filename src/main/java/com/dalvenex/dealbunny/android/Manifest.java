/*
 * Holds the app's custom message permission name as a string constant.
 */
package com.dalvenex.dealbunny.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalvenex.dealbunny.android.permission.C2D_MESSAGE";
    }
}
