/*
 * Stand-in for appcompat's ActionBarActivity (appcompat is not served here): an Activity, whose
 * theme gives the action bar.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * Has no getSupportActionBar, unlike appcompat's ActionBarActivity.
 */
public class ActionBarActivity extends Activity {
}
