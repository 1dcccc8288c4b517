/*
 * Declares one custom permission name as a nested static string constant.
 */
package tw.garrivan.fcm;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE =
                "tw.garrivan.fcm.permission.C2D_MESSAGE";
    }
}
