/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package org.ixtadex.locator;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "org.ixtadex.locator.permission.C2D_MESSAGE";
    }
}
