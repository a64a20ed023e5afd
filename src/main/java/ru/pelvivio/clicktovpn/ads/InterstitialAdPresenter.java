/*
 * Keeps a VpnStatusView in step with the VPN and carries out the main screen's actions. Between
 * onStart and onStop, one Handler is registered with VpnStateManager, TrafficManager and VpnTimer,
 * and handleMessage turns their messages into view updates. A connect goes straight to connectVpn,
 * or, once the trial is used up, through the interstitial. onConnectClick shows the ad,
 * AdClosedListener reports the close, and onInterstitialClosed resets the traffic, reloads the ad
 * and then connects or restarts the countdown. At most one ConnectWatchdog runs at a time; it is
 * cancelled on CONNECTED or in onDestroy.
 */
package ru.pelvivio.clicktovpn.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;

import java.util.concurrent.TimeUnit;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.AppPreferences;
import ru.pelvivio.clicktovpn.ConnectionState;
import ru.pelvivio.clicktovpn.R;
import ru.pelvivio.clicktovpn.TrafficManager;
import ru.pelvivio.clicktovpn.VpnStateManager;
import ru.pelvivio.clicktovpn.VpnStatusView;
import ru.pelvivio.clicktovpn.VpnTimer;
import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.model.ServerInfo;

/**
 * Shows the VPN's state, traffic and session time on a VpnStatusView while the screen is started,
 * and runs its buttons. Once the trial is used up, an interstitial ad comes before each connect and
 * each renewed session, and grants the ad's traffic allowance.
 */
public class InterstitialAdPresenter implements AdController, Handler.Callback {
    static final String TAG = InterstitialAdPresenter.class.getSimpleName();
    /**
     * A connect that has not reached CONNECTED within 30 s is left to the watchdog, which ticks
     * every second.
     */
    private static final long CONNECT_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);
    /**
     * 1048576 bytes; byte counts divided by this give the whole megabytes the view shows.
     */
    private static final double MEGABYTE = 1024 * 1024;

    final VpnStatusView view;
    /**
     * The handler is tied to the looper of the thread that builds the presenter, so the managers'
     * messages are handled on that thread.
     */
    private final Handler handler = new Handler(this);
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;
    private ConnectWatchdog watchdog;
    /**
     * The screen that connects once the interstitial closes; null when the ad renews a session.
     */
    private Activity connectAfterAd;

    public InterstitialAdPresenter(VpnStatusView view) {
        this.view = view;
    }

    @Override
    public void loadInterstitialAd(Activity activity) {
        // Must run before any show: onConnectClick, scheduleAdWait and onInterstitialClosed use
        // interstitialAd and adRequest, and getAdRequest returns null until this runs.
        adRequest = new AdRequest();
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdListener(new AdClosedListener(this));
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public AdRequest getAdRequest() {
        return adRequest;
    }

    @Override
    public void onStart(Activity activity) {
        // Registered before the refresh calls at the end of onStart, so whatever they send reaches
        // this handler.
        VpnStateManager.registerHandler(handler);
        TrafficManager.getInstance().addHandler(handler);
        VpnTimer.getInstance().addHandler(handler);

        // true hides the banner, which shows only once the trial is used up
        view.setAdHidden(!AppPreferences.isTrialTrafficExceeded());
        showSelectedServer();
        // The current state is read directly, because state changes made while the screen was
        // stopped sent no message here.
        showState(VpnStateManager.getState());
        // The countdown ring's maximum is in whole seconds, matching the seconds that message 4
        // sets as its progress.
        view.setCountDownMax((int) TimeUnit.MILLISECONDS.toSeconds(VpnTimer.SESSION_LIMIT_MILLIS));
        TrafficManager.getInstance().refreshRestTraffic();
        VpnTimer.getInstance().sendRestTime();
    }

    @Override
    public void onStop(Activity activity) {
        VpnStateManager.unregisterHandler(handler);
        TrafficManager.getInstance().removeHandler(handler);
        VpnTimer.getInstance().removeHandler(handler);
    }

    @Override
    public void onDestroy(Activity activity) {
        // Cancels any pending connect timeout so that it cannot fire after the screen is gone.
        cancelWatchdog();
    }

    @Override
    public void onConnectClick(Activity activity) {
        // Pressing while connecting also asks to disconnect, so a second press never starts a
        // second connect.
        if (VpnStateManager.isConnected() || VpnStateManager.isConnecting()) {
            // asks whether to disconnect
            view.disconnect(true);
        } else if (AppPreferences.isTrialTrafficExceeded()) {
            VpnStateManager.setState(ConnectionState.RETRIEVING_INTERSTITIAL_AD);
            // Kept until the ad closes; onInterstitialClosed takes it to know that this close
            // should connect.
            connectAfterAd = activity;
            interstitialAd.show();
        } else {
            connectVpn(activity);
        }
    }

    /**
     * Shows the connecting view, watches the connect for a timeout, and asks for the VPN permission,
     * which starts the service.
     */
    void connectVpn(Activity activity) {
        view.showProgress();
        // The earlier watchdog is cancelled first, so only one timeout is ever pending.
        cancelWatchdog();
        watchdog = new ConnectWatchdog(this, CONNECT_TIMEOUT_MILLIS, TimeUnit.SECONDS.toMillis(1));
        watchdog.start();
        view.prepareVpn();
    }

    void onInterstitialClosed() {
        // Every close grants the ad's allowance, whether it came before a connect or a renewal,
        // and the next ad starts loading at once.
        TrafficManager.getInstance().resetTraffic();
        interstitialAd.loadAd(adRequest);
        if (connectAfterAd != null) {
            Activity activity = connectAfterAd;
            // Cleared before connecting, so a later close that comes from a renewal restarts the
            // countdown instead of connecting again.
            connectAfterAd = null;
            connectVpn(activity);
        } else {
            VpnTimer.getInstance().startCountdown();
        }
    }

    @Override
    public void openServerChooser(Activity activity) {
        ApiClient.getService().getServers().enqueue(new ServerListCallback(activity));
    }

    @Override
    public void onServerChanged(Activity activity) {
        showSelectedServer();
        // a live connection is remade on the new server
        if (VpnStateManager.isConnected()) {
            // ActivityWaiter runs on its own thread; the reconnect itself is done by
            // ReconnectRunnable calling connectVpn.
            new Thread(new ActivityWaiter(this, activity)).start();
        }
    }

    @Override
    public void scheduleAdWait() {
        // Shows the ad without setting connectAfterAd, so its close renews the session through
        // onInterstitialClosed.
        interstitialAd.show();
    }

    @Override
    public void showSysErrorDialog(Activity activity) {
        // The OK button has no listener and only dismisses the dialog; the title joins app_name
        // and the error title with ". ".
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name) + ". " + activity.getString(R.string.vpn_sys_error_title))
                .setMessage(R.string.vpn_sys_error_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    @Override
    public boolean handleMessage(Message msg) {
        Bundle data = msg.getData();
        // Code 1 carries the ConnectionState in obj; the other codes carry their values in the
        // Bundle under the keys read below. Unknown codes are ignored.
        switch (msg.what) {
            case 1: // state changed
                showState((ConnectionState) msg.obj);
                break;
            case 2: // speeds
                view.setUpSpeedText(data.getString("UP_STATE"));
                view.setDownSpeedText(data.getString("DOWN_STATE"));
                break;
            case 3: // traffic left
                showRestTraffic(data.getDouble("VPN_REST_TRAFFIC_VALUE"), data.getString("VPN_REST_TRAFFIC_TEXT"));
                break;
            case 4: // session time left
                view.setCountDownText(data.getString("VPN_REST_TIME_TEXT"));
                view.setCountDownProgress((int) data.getLong("VPN_REST_TIME_SECONDS"));
                break;
            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

    private void showState(ConnectionState state) {
        view.setConnectButtonText(state.getDisplayText());
        // Both waiting states, connecting and fetching the ad, show the progress view.
        if (state == ConnectionState.CONNECTING || state == ConnectionState.RETRIEVING_INTERSTITIAL_AD) {
            view.showProgress();
        } else {
            // Reaching CONNECTED ends the timeout watch; other states leave the watchdog running.
            if (state == ConnectionState.CONNECTED) cancelWatchdog();
            view.hideProgress();
        }
    }

    /**
     * Traffic left against the allowance in force: the free trial's, or once it is used up, the
     * ad's.
     */
    private void showRestTraffic(double restBytes, String restText) {
        TrafficManager trafficManager = TrafficManager.getInstance();
        // The allowance is chosen the same way as the banner: the ad's allowance once the trial is
        // used up, otherwise the free one. A null allowance leaves the maximum unchanged.
        Double allowance = AppPreferences.isTrialTrafficExceeded()
                ? trafficManager.getAdsTrafficBytes() : trafficManager.getFreeTrafficBytes();
        // The casts truncate: a 2000 MB allowance of 2097152000 bytes gives a maximum of 2000, and
        // 1.9 MB left shows as progress 1.
        if (allowance != null) view.setTrafficMax((int) (allowance / MEGABYTE));
        view.setTrafficProgress((int) (restBytes / MEGABYTE));
        view.setTrafficText(restText);
    }

    private void showSelectedServer() {
        ServerInfo server = AppPreferences.getSelectedServer();
        if (server != null) {
            Context context = App.getAppContext();
            // Resource names are built from the country code, so "de" looks up country_de and
            // flag_de. With no selected server, the view keeps what it showed before.
            view.setCountry(context.getString(App.getStringId(context, "country_" + server.countryCode)));
            view.setFlagImage(App.getMipmapId(context, "flag_" + server.countryCode));
        }
    }

    private void cancelWatchdog() {
        if (watchdog != null) {
            watchdog.cancel();
            watchdog = null;
        }
    }
}
