package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the support library's AppCompatDelegate: it hands on to the framework action bar of
 * the activity that it was made for.
 */
public class w {
    private final Activity activity;

    private w(Activity activity) {
        this.activity = activity;
    }

    /** create(activity, callback) */
    public static w a(Activity activity, Object callback) {
        return new w(activity);
    }

    /** getSupportActionBar(): null when the activity's theme has no action bar. */
    public a_2 a() {
        ActionBar bar = activity.getActionBar();
        return bar == null ? null : new a_2(bar);
    }

    /** onCreate(savedInstanceState): the framework activity sets itself up. */
    public void a(Bundle savedInstanceState) {
    }

    /** installViewFactory(): the framework inflater builds the views. */
    public void g() {
    }
}
