// Stand-in for appcompat-v7's ActionBarActivity (not served); only the members MiviVio calls.
// MiviVio calls nothing beyond support-v4's FragmentActivity (its toolbar is a plain view it keeps itself).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {
}
