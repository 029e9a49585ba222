/*
 * Holds one permission name as a string constant inside a nested permission class.
 */
package uk.co.jaltatix.storage;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "uk.co.jaltatix.storage.permission.C2D_MESSAGE";
    }

}
