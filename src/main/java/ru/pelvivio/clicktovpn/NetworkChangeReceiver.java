/*
 * Reacts to connectivity broadcasts by resuming, re-notifying or pausing the VPN through its
 * VpnManagement listener. Each broadcast compares the active network with the last connected one
 * and with the last state seen. Losing every network schedules a pause 20 s later. A qualifying
 * change cancels that pause, then either resumes a VPN paused for NO_NETWORK or calls
 * notifyNetworkChange, passing whether the network is the same one.
 */
package ru.pelvivio.clicktovpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import ru.pelvivio.clicktovpn.core.PauseReason;
import ru.pelvivio.clicktovpn.log.Logger;

/**
 * Broadcast receiver intercepts different information about network from system.
 * The information may be various: network was changed, network is not available any more, etc.
 *
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
    static final String TAG = NetworkChangeReceiver.class.getSimpleName();
    private ConnectivityManager connectivityManager;
    /**
     * Baseline network: the first one seen, and after that only networks seen while CONNECTED;
     * used for the type, subtype and same-network checks.
     */
    private NetworkInfo lastNetworkInfo;
    private NetworkInfo.State lastState;
    /**
     * Created with the looper of the thread that constructs the receiver, and that looper runs the
     * delayed pause.
     */
    private final Handler handler = new Handler();
    ru.pelvivio.clicktovpn.core.VpnManagement listener;
    private Runnable pauseRunnable = new PauseVpnRunnable(this);
    public NetworkChangeReceiver(ru.pelvivio.clicktovpn.core.VpnManagement vpnManagement) {
        super();
        listener = vpnManagement;
    }
    public NetworkChangeReceiver() {}

    private void handleNetworkChange(Context context) {
        Logger.debug(TAG, "---------------->");
        NetworkInfo ni = getActiveNetworkInfo(context);
        Logger.debug(TAG, "net info:" + ni);
        Logger.debug(TAG, "Is wifi active:" + isWifiActive(context));
        Logger.debug(TAG, "Is mobile active:" + isMobileActive(context));
        if (ni != null) {
            NetworkInfo.State state = ni.getState();
            // The first broadcast that has a network only records the baseline.
            if(lastNetworkInfo == null) {
                lastNetworkInfo = ni;
                lastState = state;
            } else {
                // Acts when the network turns CONNECTED from another state, or when its type or
                // subtype differs from the baseline. Example: with a Wi-Fi baseline, a CONNECTED
                // mobile network differs in type, so this branch runs even though both are
                // CONNECTED.
                if((NetworkInfo.State.CONNECTED == state && lastState != NetworkInfo.State.CONNECTED)
                        || lastNetworkInfo.getType() != ni.getType()
                        || lastNetworkInfo.getSubtype() != ni.getSubtype()
                ) {
                    handler.removeCallbacks(pauseRunnable);
                    if(listener.getPauseReason() != null
                            && listener.getPauseReason() == PauseReason.NO_NETWORK) {
                        Logger.debug(TAG, "Resume VPN will be invoked");
                        listener.resumeConnection();
                    } else {
                        boolean isNetSame = isSameNetwork(ni, lastNetworkInfo);
                        // Mobile networks never count as the same network, so notifyNetworkChange
                        // gets false for them.
                        isNetSame = isNetSame && ((ni.getType()!=ConnectivityManager.TYPE_MOBILE));
                        Logger.debug(TAG, "Network change will be invoked; isSameNetwork:" + isNetSame);
                        listener.notifyNetworkChange(isNetSame);
                    }
                }
                lastState = state;
                // Only connected networks become the baseline, so a network that is still
                // CONNECTING is never used for comparison.
                if(lastState == NetworkInfo.State.CONNECTED) {
                    lastNetworkInfo = ni;
                }
            }
        } else {
            // Removing before posting restarts the 20 000 ms wait on each loss broadcast, so only
            // one pause is ever pending.
            lastState = NetworkInfo.State.DISCONNECTED;
            handler.removeCallbacks(pauseRunnable);
            handler.postDelayed(pauseRunnable, 20000);
        }
    }

    /**
     * Requires the same type, subtype name and extra info, with two nulls counting as equal.
     */
    private boolean isSameNetwork(NetworkInfo ni, NetworkInfo lastNetworkInfo) {
        return ni.getType() == lastNetworkInfo.getType()
                && equalsNullSafe(ni.getSubtypeName(), lastNetworkInfo.getSubtypeName())
                && equalsNullSafe(ni.getExtraInfo() , lastNetworkInfo.getExtraInfo())
                ;
    }

    private boolean equalsNullSafe(Object s1, Object s2) {
        return s1==null? s2==null : s1.equals(s2);
    }

    private NetworkInfo getActiveNetworkInfo(Context context) {
        if(connectivityManager==null){
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Used only for logging. It reads connectivityManager, which getActiveNetworkInfo has already
     * set earlier in the same handleNetworkChange call.
     */
    private boolean isWifiActive(Context context) {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni!=null && ni.isConnectedOrConnecting() && ni.getType()==ConnectivityManager.TYPE_WIFI;
    }

    private boolean isMobileActive(Context context) {
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        return ni!=null && ni.isConnected() && ni.getType()==ConnectivityManager.TYPE_MOBILE;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        handleNetworkChange(context);
    }

}
