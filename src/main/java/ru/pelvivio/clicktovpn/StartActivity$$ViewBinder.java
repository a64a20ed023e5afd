package ru.pelvivio.clicktovpn;

import android.view.View;

/**
 * Fills StartActivity's progress bar and status text, and unbind clears both. The ids must match
 * the start layout.
 */
public class StartActivity$$ViewBinder<T extends StartActivity> implements butterknife.ButterKnife.ViewBinder<T>{
    @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, 2131624058, "field 'mProgressBar'");
        target.progressBar = finder.castView(view, 2131624058, "field 'mProgressBar'");
        view = finder.findRequiredView(source, 2131624059, "field 'mTextView'");
        target.statusText = finder.castView(view, 2131624059, "field 'mTextView'");
    }

    @Override public void unbind(T target) {
        target.progressBar = null;
        target.statusText = null;
    }
}
