/*
 * Declares an empty class with no members and no behavior.
 */
package shiyan.gira.android.ui;

public class VerifyUserInfoActivity {
}
