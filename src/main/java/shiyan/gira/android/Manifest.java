/*
 * Holds one custom permission name string, scoped under the app's package.
 */
package shiyan.gira.android;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="shiyan.gira.android.permission.JPUSH_MESSAGE";
    }
}
