/*
 * Holds the custom C2D_MESSAGE permission name as a nested string constant.
 */
package jp.co.cylavik.chocola;

/**
 * Permission name constants.
 */
public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.cylavik.chocola.permission.C2D_MESSAGE";
    }
}
