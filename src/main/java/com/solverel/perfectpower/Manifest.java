/*
 * Exposes one custom permission string constant under a nested permission class.
 */
package com.solverel.perfectpower;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.solverel.perfectpower.permission.JPUSH_MESSAGE";
    }
}
