/*
 * Holds this app's C2D_MESSAGE permission name as a constant.
 */
package com.tallerex.shirokuro;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.tallerex.shirokuro.permission.C2D_MESSAGE";
    }
}
