package ru.pelvivio.clicktovpn;

import android.view.View;

/**
 * Fills StartActivity's progress bar and status text, and unbind clears both. The ids must match
 * the start layout.
 */
public class StartActivity$$ViewBinder<T extends StartActivity> implements a.g<T>{
    @Override public void bind(final a.c_2 finder, final T target, Object source) {
        View view;
        view = finder.a(source, 2131624058, "field 'mProgressBar'");
        target.progressBar = finder.a(view, 2131624058, "field 'mProgressBar'");
        view = finder.a(source, 2131624059, "field 'mTextView'");
        target.statusText = finder.a(view, 2131624059, "field 'mTextView'");
    }

    @Override public void unbind(T target) {
        target.progressBar = null;
        target.statusText = null;
    }
}
