/*
 * Exposes one permission-name constant under a nested permission class.
 */
package com.obsatix.tss;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obsatix.notifylib.permission.C2D_MESSAGE";
    }
}
