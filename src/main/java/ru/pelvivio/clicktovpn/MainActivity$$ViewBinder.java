package ru.pelvivio.clicktovpn;

import android.view.View;

/**
 * Fills MainActivity's nine view fields from the inflated layout. The fields must stay non-private
 * for this class to write them.
 */
public class MainActivity$$ViewBinder<T extends MainActivity> implements butterknife.ButterKnife.ViewBinder<T>{
    @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // Two calls per field, each with the same id and description. The ids must match views in
        // the main layout.
        view = finder.findRequiredView(source, R.id.net_change_server_button, "field 'changeServerButton'");
        target.changeServerButton = finder.castView(view, R.id.net_change_server_button, "field 'changeServerButton'");
        view = finder.findRequiredView(source, R.id.net_connect_button, "field 'vpnConnectButton'");
        target.vpnConnectButton = finder.castView(view, R.id.net_connect_button, "field 'vpnConnectButton'");
        view = finder.findRequiredView(source, R.id.net_state_up_text, "field 'netStateUpText'");
        target.netStateUpText = finder.castView(view, R.id.net_state_up_text, "field 'netStateUpText'");
        view = finder.findRequiredView(source, R.id.net_state_down_text, "field 'netStateDownText'");
        target.netStateDownText = finder.castView(view, R.id.net_state_down_text, "field 'netStateDownText'");
        view = finder.findRequiredView(source, R.id.selected_country_text, "field 'selectedCountryText'");
        target.selectedCountryText = finder.castView(view, R.id.selected_country_text, "field 'selectedCountryText'");
        view = finder.findRequiredView(source, R.id.connect_progress_bar, "field 'progressBar'");
        target.progressBar = finder.castView(view, R.id.connect_progress_bar, "field 'progressBar'");
        view = finder.findRequiredView(source, R.id.count_down_progress, "field 'countDownProgress'");
        target.countDownProgress = finder.castView(view, R.id.count_down_progress, "field 'countDownProgress'");
        view = finder.findRequiredView(source, R.id.traffic_counter_progress, "field 'trafficCounterProgress'");
        target.trafficCounterProgress = finder.castView(view, R.id.traffic_counter_progress, "field 'trafficCounterProgress'");
        view = finder.findRequiredView(source, R.id.ad_view, "field 'adView'");
        target.adView = finder.castView(view, R.id.ad_view, "field 'adView'");
    }

    /**
     * Nulls every field set in bind. A field added there must be cleared here too.
     */
    @Override public void unbind(T target) {
        target.changeServerButton = null;
        target.vpnConnectButton = null;
        target.netStateUpText = null;
        target.netStateDownText = null;
        target.selectedCountryText = null;
        target.progressBar = null;
        target.countDownProgress = null;
        target.trafficCounterProgress = null;
        target.adView = null;
    }
}
