/*
 * Exposes the package's custom C2D_MESSAGE permission name as a compile-time string constant.
 */
package ru.ellavia.mxmessenger;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ru.ellavia.mxmessenger.permission.C2D_MESSAGE";
    }
}
