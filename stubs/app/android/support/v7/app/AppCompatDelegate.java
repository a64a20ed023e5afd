package android.support.v7.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the support library's AppCompatDelegate: it hands on to the framework action bar of
 * the activity that it was made for.
 */
public class AppCompatDelegate {
    private final Activity activity;

    private AppCompatDelegate(Activity activity) {
        this.activity = activity;
    }

    /**
     * The callback is ignored, whereas the support library's delegate reports its action mode
     * events to it.
     */
    public static AppCompatDelegate create(Activity activity, Object callback) {
        return new AppCompatDelegate(activity);
    }

    /** Null when the activity's theme has no action bar. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = activity.getActionBar();
        return bar == null ? null : new ActionBar(bar);
    }

    /** The framework activity sets itself up. */
    public void onCreate(Bundle savedInstanceState) {
    }

    /** The framework inflater builds the views. */
    public void installViewFactory() {
    }
}
