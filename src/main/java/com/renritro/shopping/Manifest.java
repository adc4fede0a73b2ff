/*
 * Exposes this app's package-scoped C2D_MESSAGE permission name as a compile-time string constant.
 */
package com.renritro.shopping;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renritro.shopping.permission.C2D_MESSAGE";
    }
}
