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
        view = finder.findRequiredView(source, 2131624052, "field 'mChangeServerImgBtn'");
        target.changeServerButton = finder.castView(view, 2131624052, "field 'mChangeServerImgBtn'");
        view = finder.findRequiredView(source, 2131624056, "field 'mVPNConnectBtn'");
        target.vpnConnectButton = finder.castView(view, 2131624056, "field 'mVPNConnectBtn'");
        view = finder.findRequiredView(source, 2131624050, "field 'mNetStateUp'");
        target.netStateUpText = finder.castView(view, 2131624050, "field 'mNetStateUp'");
        view = finder.findRequiredView(source, 2131624049, "field 'mNetStateDown'");
        target.netStateDownText = finder.castView(view, 2131624049, "field 'mNetStateDown'");
        view = finder.findRequiredView(source, 2131624051, "field 'mSelectedCountryText'");
        target.selectedCountryText = finder.castView(view, 2131624051, "field 'mSelectedCountryText'");
        view = finder.findRequiredView(source, 2131624054, "field 'mProgressBar'");
        target.progressBar = finder.castView(view, 2131624054, "field 'mProgressBar'");
        view = finder.findRequiredView(source, 2131624055, "field 'mCountDownProgress'");
        target.countDownProgress = finder.castView(view, 2131624055, "field 'mCountDownProgress'");
        view = finder.findRequiredView(source, 2131624053, "field 'mTrafficCounterProgress'");
        target.trafficCounterProgress = finder.castView(view, 2131624053, "field 'mTrafficCounterProgress'");
        view = finder.findRequiredView(source, 2131624057, "field 'mAdView'");
        target.adView = finder.castView(view, 2131624057, "field 'mAdView'");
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
