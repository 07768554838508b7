/*
 * Holds the app's custom permission name as a string constant.
 */
package de.zentanor.mathealarmclock;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="de.zentanor.mathealarmclock.permission.C2D_MESSAGE";
    }
}
