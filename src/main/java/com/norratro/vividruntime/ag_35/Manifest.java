/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.norratro.vividruntime.ag_35;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.norratro.vividruntime.ag_35.permission.C2D_MESSAGE";
    }
}
