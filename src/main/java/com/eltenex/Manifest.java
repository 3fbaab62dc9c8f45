/*
 * Holds one string constant naming a custom permission, nested under a permission class.
 */
package com.eltenex;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.eltenex.finder500.permission.C2D_MESSAGE";
    }
}
