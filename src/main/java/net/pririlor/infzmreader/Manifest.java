/*
 * Exposes one custom permission name as a constant under a nested class.
 */
package net.pririlor.infzmreader;

public final class Manifest {
    public static final class permission {
        public static final String MESSAGE = "org.agoo.android.permission.MESSAGE";
    }
}
