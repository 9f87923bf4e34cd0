/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package com.selvoza.feelic;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.selvoza.feelic.permission.C2D_MESSAGE";
    }
}
