package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity, the base of the app's activities. The
 * support library ships as an AAR with its own resources; here the framework Activity, with the
 * action bar of the app's theme, does the work.
 */
public class AppCompatActivity extends Activity {
}
