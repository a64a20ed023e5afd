package ru.pelvivio.clicktovpn;

import android.view.View;

/**
 * Fills StartActivity's progress bar and status text, and unbind clears both. The ids must match
 * the start layout.
 */
public class StartActivity$$ViewBinder<T extends StartActivity> implements butterknife.ButterKnife.ViewBinder<T>{
    @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.start_progress_bar, "field 'progressBar'");
        target.progressBar = finder.castView(view, R.id.start_progress_bar, "field 'progressBar'");
        view = finder.findRequiredView(source, R.id.start_status_text, "field 'statusText'");
        target.statusText = finder.castView(view, R.id.start_status_text, "field 'statusText'");
    }

    @Override public void unbind(T target) {
        target.progressBar = null;
        target.statusText = null;
    }
}
