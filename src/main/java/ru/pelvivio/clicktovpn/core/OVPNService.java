/*
 * An Android VPN service that drives a connection through a management thread. onStartCommand
 * dispatches start, pause, resume and stop intents, and the start path checks internet access,
 * prepares a ManagementThread, launches StartServiceThread and marks the state CONNECTING. Other
 * code fills the shared route and DNS lists through VpnControl and calls getVpnBuilder;
 * establishTun then turns them into a tun interface and empties them for the next session.
 * Stopping tears down the manager, the process thread, the counters and the receiver, and records
 * a disconnect in history. The Handler built in onCreate is registered with VpnTimer and
 * TrafficManager while connected and receives message 5 to show the extend-session dialog.
 */
package ru.pelvivio.clicktovpn.core;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.system.OsConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelvivio.clicktovpn.App;
import ru.pelvivio.clicktovpn.AppPreferences;
import ru.pelvivio.clicktovpn.CrashHandler;
import ru.pelvivio.clicktovpn.ExtendSessionDialogActivity;
import ru.pelvivio.clicktovpn.GoToNetSettingsDialogActivity;
import ru.pelvivio.clicktovpn.MainActivity;
import ru.pelvivio.clicktovpn.NetworkChangeReceiver;
import ru.pelvivio.clicktovpn.R;
import ru.pelvivio.clicktovpn.VpnNotificationManager;
import ru.pelvivio.clicktovpn.VpnStateManager;
import ru.pelvivio.clicktovpn.ConnectionState;
import ru.pelvivio.clicktovpn.VpnTimer;
import ru.pelvivio.clicktovpn.TrafficManager;
import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.ConnectionHistory;

public class OVPNService extends VpnService implements Handler.Callback, VpnControl {

    static final String TAG = App.getAppContext().getString(R.string.tag_ovpn_service);

    /**
     * The action strings are prefixed with the package name, and the stop action doubles as the
     * extra key that carries the StopReason.
     */
    public static final String ACTION_PAUSE = OVPNService.class.getPackage().getName() + ".ACT:PAUSE";
    public static final String ACTION_RESUME = OVPNService.class.getPackage().getName() + ".ACT:RESUME";
    public static final String ACTION_START_SERVICE = OVPNService.class.getPackage().getName() + ".ACT:START_SERVICE";
    public static final String ACTION_STOP_SERVICE = OVPNService.class.getPackage().getName() + ".ACT:STOP_SERVICE";
    String executablePath;
    private String serverName;
    private String historyTitle;
    private String historyInfo;
    private VpnNotificationManager notifier;
    private NetworkChangeReceiver connectivityReceiver;
    private Handler handler;

    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new PreferenceChangeListener(this);

    Thread processThread;
    /**
     * A new one is created on each start, and pause and resume expect a start to have created it.
     */
    VpnManagement manager;

    private VpnService.Builder vpnBuilder;

    /**
     * Filled by other code through getRouteList and getDnsServers, then consumed and cleared by
     * establishTun.
     */
    private RouteList routeList = new RouteList();
    private List<String> dnsServers = new ArrayList<String>(3);

    private int handleStart(int startId) {
        // Without a reachable test host, the user is sent to the network settings dialog and this
        // start request is stopped; the probe blocks the main thread that runs onStartCommand.
        if (!NetworkUtils.hasInternetAccess()) {
            startActivity(new Intent(this, GoToNetSettingsDialogActivity.class));
            stopSelf(startId);
        } else {
            manager = new ManagementThread(this, "OPEN_VPN_MANAGEMENT_THREAD");
            // If prepare fails, nothing else is set up and the service stops.
            if (!manager.prepare(this)) {
                stopSelf(startId);
            } else {
                // The startId is kept in the manager so that stopVpn can later stop exactly this
                // start request.
                manager.setStartId(startId);
                new StartServiceThread(this).start();
                registerConnectivityReceiver();
                VpnStateManager.setState(ConnectionState.CONNECTING);

                // The handler is added here and removed in handleStop, so timer and traffic
                // messages reach this service only while a session is running.
                VpnTimer.getInstance().addHandler(handler);
                TrafficManager.getInstance().addHandler(handler);
            }
        }
        return START_NOT_STICKY;
    }

    private int handleStop(int startId, Intent intent) {
        VpnTimer.getInstance().removeHandler(handler);
        TrafficManager.getInstance().removeHandler(handler);
        // A stop intent without the extra yields a null reason, which is passed on to stopVpn.
        StopReason reason = (StopReason) intent.getSerializableExtra(ACTION_STOP_SERVICE);
        stopVpn(reason);
        stopSelf(startId);

        return START_NOT_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void allowIpv4AndIpv6(VpnService.Builder builder) {
        builder.allowFamily(OsConstants.AF_INET);
        builder.allowFamily(OsConstants.AF_INET6);
    }

    /**
     * The write runs on its own ConnectionHistoryThread, and delayed is passed through to it.
     */
    private void recordHistory(String serverName, String locationName, ConnectionHistory.Action action, boolean delayed) {
        new ConnectionHistoryThread(this, delayed, serverName, locationName, action).start();
    }

    private int handleResume(int startId) {
        manager.resumeConnection();
        notifier.updateNotification("", "");
        return START_NOT_STICKY;
    }

    public static void sendStopIntent(StopReason reason) {
        // Stopping goes through startService, so the stop runs in onStartCommand like every other
        // action.
        Intent intent = new Intent(App.getAppContext(), OVPNService.class);
        intent.setAction(ACTION_STOP_SERVICE);
        intent.putExtra(ACTION_STOP_SERVICE, reason);
        App.getAppContext().startService(intent);
    }

    private int handlePause(int startId) {
        manager.pause(PauseReason.USER_PAUSE);
        notifier.updateNotification("", "Paused");
        return START_NOT_STICKY;
    }


    final void registerConnectivityReceiver() {
        // The receiver is registered only when the pause preference is on, which defaults to true;
        // it is given the current manager so that network changes reach it.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_pause_vpn), true)) {
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            connectivityReceiver = new NetworkChangeReceiver(manager);
            this.registerReceiver(connectivityReceiver, filter);
        }
    }

    final void unregisterConnectivityReceiver() {
        // The null check makes repeat calls harmless, because unregistering a receiver that is not
        // registered throws.
        if (null != connectivityReceiver) {
            this.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    private void deleteConfigFile() {
        // Removes the cached android.conf so each connect begins without the previous file; the
        // result of delete is ignored.
        File conf = new File(getCacheDir().getAbsolutePath() + File.separator + "android.conf");
        conf.delete();
    }

    @Override
    public VpnService.Builder getVpnBuilder() {
        // Created lazily and reused until establishTun sets it back to null, so each session gets
        // a new builder.
        if (vpnBuilder == null) {
            vpnBuilder = new VpnService.Builder();
        }
        return vpnBuilder;
    }

    @Override
    public void connect(String serverName, String title) {
        this.serverName = serverName;
        deleteConfigFile();

        // Once trial traffic is used up, the session runs on the VpnTimer countdown.
        if (AppPreferences.isTrialTrafficExceeded()) {
            VpnTimer.getInstance().startCountdown();
        }

        historyTitle = title;
        historyInfo = serverName;

        // The stored title and server name are reused by stopVpn for the disconnect record.
        recordHistory(title, serverName, ConnectionHistory.Action.CONNECT, true);
    }

    public void stopVpn(StopReason reason) {
        // new Handler() binds to the calling thread's looper, so stopVpn must run on a thread that
        // has one; the status update fires 3 seconds later.
        new Handler().postDelayed(new StatusUpdateRunnable(this), 3000);
        VpnTimer.getInstance().stopCountdown();
        unregisterConnectivityReceiver();

        // -1 means no manager existed, and in that case stopSelf(id) is skipped.
        int id = -1;

        if (null != manager) {
            manager.shutdown();
            id = manager.getStartId();
        }

        if (null != processThread) {
            processThread.interrupt();
            processThread = null;
        }

        TrafficManager.getInstance().resetCounters();

        VpnStateManager.setState(ConnectionState.DISCONNECTED);
        App.dismissExtendSessionDialog();

        ApiClient.init(true);

        // History is written before the fields are cleared, so the disconnect record carries the
        // title and server from the connect.
        recordHistory(historyTitle, historyInfo, ConnectionHistory.Action.DISCONNECT, false);

        historyTitle = "";
        historyInfo = "";

        if (-1 != id) {
            // stopSelf with the saved id stops the service only if that id is still its latest
            // start request.
            stopSelf(id);
        }
    }

    @Override
    public RouteList getRouteList() {
        return routeList;
    }

    @Override
    public List<String> getDnsServers() {
        return dnsServers;
    }

    @Override
    public VpnManagement getManager() {
        return manager;
    }

    @Override
    public ParcelFileDescriptor establishTun() {
        VpnStateManager.setState(ConnectionState.CONNECTING);
        // vpnBuilder is used directly, so getVpnBuilder must have been called since the last
        // establishTun.
        vpnBuilder.setSession("default-vpn-config");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            allowIpv4AndIpv6(vpnBuilder);
        }

        for (String server : dnsServers) {
            vpnBuilder.addDnsServer(server);
        }

        // With the exclude preference on (default true), the device's own local subnet is added as
        // an excluded route so that it stays outside the tunnel.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_exclude_vpn), true)) {
            Subnet sub = NetworkUtils.getActiveSubnet();

            if (null != sub) {
                routeList.addRoute(sub, false);
            }
        }


        // Reduction resolves include/exclude overlaps and returns only the routes to hand to the
        // builder.
        Collection<IpSubnet> routes = routeList.getIncludedRoutes();

        // On Samsung with Lollipop or later, the first DNS server as a /32 is added as an included
        // route unless an included route already contains it; parse errors are logged and skipped.
        if ("samsung".equals(Build.BRAND) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                dnsServers.size() >= 1) {
            IpSubnet sub;
            boolean foundVpnRoute = false;

            try {
                sub = new IpSubnet(new Subnet(dnsServers.get(0), 32), true);
                for (IpSubnet vpnroute : routes) {
                    if (vpnroute.containsNet(sub)) {
                        foundVpnRoute = true;
                    }
                }

                if (!foundVpnRoute) {
                    String msg = String.format(
                            "Warning Samsung Android 5.0+ devices ignore DNS servers outside the VPN range. " +
                                    "To enable DNS resolution a route to your DNS Server (%s) has been added.",
                            dnsServers.get(0)
                    );

                    Logger.warnIf(TAG, msg, true);
                    routes.add(sub);
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "Error parsing DNS Server IP: " + dnsServers.get(0), e);
            }
        }

        IpSubnet multicastRange = new IpSubnet(new Subnet("224.0.0.0", 3), true);

        for (IpSubnet route : routes) {
            try {
                if (multicastRange.containsNet(route)) {
                    Logger.debugIf(TAG, String.format("Ignoring multicast route: %s", route.toString()), true);
                } else {
                    vpnBuilder.addRoute(route.getAddress(), route.prefixLength);
                }
            } catch (Exception e) {
                Logger.errorWithThrowable(TAG, "Route rejected by android", e);
            }
        }

        String release = Build.VERSION.RELEASE;
        // KitKat releases other than 4.4.3 to 4.4.6 get an MTU of 1280, and every other version
        // gets 1500.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && !release.startsWith("4.4.3")
                && !release.startsWith("4.4.4") && !release.startsWith("4.4.5")
                && !release.startsWith("4.4.6")) {

            vpnBuilder.setMtu(1280);
        } else {
            vpnBuilder.setMtu(1500);
        }


        ParcelFileDescriptor pfd = null;

        try {
            // On failure pfd stays null, the state drops to DISCONNECTED, and the notification is
            // destroyed before the error screen is decided.
            pfd = vpnBuilder.establish();
        } catch (Exception e) {
            Logger.errorWithThrowable(TAG, "Failed to open tun interface", e);
            VpnStateManager.setState(ConnectionState.DISCONNECTED);

            notifier.destroy();
            String msg = e.getMessage();
            boolean appErr;

            // Only these two message pairs trigger the system error screen; any other failure, or
            // one without a message, just disconnects.
            if (msg != null && (msg.contains("interface fwmark rule add tun") && msg.contains("Failed to add fwmark rule")
                    || msg.contains("interface fwmark uid add tun") && msg.contains("Failed to add uid rule"))) {
                appErr = true;
            } else {
                appErr = false;
            }

            if (appErr) {
                // With no main activity, a new task starts MainActivity with the error action; a
                // visible activity shows the dialog in place; a hidden one is finished and
                // relaunched with the action.
                if (App.isDestroyed()) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("SHOW_VPN_SYS_ERROR_ACTION");

                    startActivity(intent);
                } else {
                    if (App.isVisible()) {
                        App.getVpnController().showSysErrorDialog(App.getMainActivity());
                    } else {
                        App.getMainActivity().finish();

                        Intent intent = new Intent(this, MainActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("SHOW_VPN_SYS_ERROR_ACTION");

                        startActivity(intent);
                    }
                }
            }
        }

        // This reset runs on success and failure alike, so routes and DNS servers must be added
        // again before the next establishTun.
        vpnBuilder = null;
        routeList.clear();
        dnsServers.clear();

        return pfd;
    }

    //Work on main thread
    @Override
    public boolean handleMessage(Message message) {

        // Only what 5 is acted on, and the method returns false in every case.
        switch (message.what) {
            case 5: // show the extend-session dialog
                // A live main activity starts the dialog itself; otherwise the service needs
                // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
                if (!App.isDestroyed()) {
                    MainActivity mainActivity = App.getMainActivity();

                    Intent intent = new Intent(mainActivity, ExtendSessionDialogActivity.class);
                    mainActivity.startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ExtendSessionDialogActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Installs the crash handler as the process-wide default for uncaught exceptions.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());

        // Handler(this) delivers messages to handleMessage on the thread that runs onCreate, which
        // is the main thread.
        handler = new Handler(this);

        Logger.debugIf(TAG, "onCreate");

        notifier = new VpnNotificationManager(this);

        executablePath = OpenVpnBinaryManager.getExecutablePath();

        // SharedPreferences holds listeners weakly, so the field keeps this one alive and gives
        // onDestroy the same instance to unregister.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener);
    }

    @Override
    public void onDestroy() {
        Logger.debugIf(TAG, "onDestroy");

        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
        notifier.destroy();
        notifier = null;
        handler = null;
        historyTitle = "";
        historyInfo = "";
    }

    @Override
    public void onRevoke() {
        // A revoke from the system is routed through the same stop intent as a user stop.
        sendStopIntent(StopReason.USER_REQUEST);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debugIf(TAG, "onStartCommand");

        // A null intent or an unknown action falls through to stopSelf() without running stopVpn.
        if ((intent != null) && (ACTION_START_SERVICE.equals(intent.getAction()))) {
            return this.handleStart(startId);

        } else if ((intent != null) && (OVPNService.ACTION_PAUSE.equals(intent.getAction()))) {
            return this.handlePause(startId);
        } else if ((intent != null) && (OVPNService.ACTION_RESUME.equals(intent.getAction()))) {
            return this.handleResume(startId);
        } else if ((intent != null) && (OVPNService.ACTION_STOP_SERVICE.equals(intent.getAction()))) {
            return this.handleStop(startId, intent);
        }

        Logger.debugIf(TAG, "Action was not found. Stopping VPN service");
        stopSelf();
        return START_NOT_STICKY;
    }
}
