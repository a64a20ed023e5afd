package ru.pelvivio.clicktovpn;

import android.app.Application;
import android.content.Context;

import ru.pelvivio.clicktovpn.ads.AdController;

/**
 * Process-wide holder for the application context, the current main screen, its ad controller, the
 * extend-session dialog and the main screen's visibility state.
 */
public class App extends Application {
    /**
     * Set in onCreate and null before then, so static initializers that read it need the
     * Application to exist first.
     */
    private static Context appContext;

    private static ExtendSessionDialogActivity extendSessionDialog;
    private static MainActivity mainActivity;
    private static ActivityState activityState;
    private static AdController vpnController;

    public static int getMipmapId(Context context, String name) {
        return getResourceId(context, name, "mipmap");
    }

    /**
     * Returns 0 when no resource of that name and type exists in this package.
     */
    public static int getResourceId(Context context, String name, String resourceType) {
        return context.getResources().getIdentifier(name, resourceType, context.getPackageName());
    }

    public static final Context getAppContext() {
        return appContext;
    }

    public static void setExtendSessionDialog(ExtendSessionDialogActivity activity) {
        extendSessionDialog = activity;
    }

    public static void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public static final void setActivityState(ActivityState state) {
        activityState = state;
    }

    public static void setVpnController(AdController controller) {
        vpnController = controller;
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, name, "string");
    }

    public static final boolean isHidden() {
        return activityState == ActivityState.HIDDEN;
    }

    public static final boolean isDestroyed() {
        return activityState == ActivityState.DESTROYED;
    }

    public static final boolean isVisible() {
        return activityState == ActivityState.VISIBLE;
    }

    public static AdController getVpnController() {
        return vpnController;
    }

    public static MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Does nothing when no extend-session dialog is registered.
     */
    public static void dismissExtendSessionDialog() {
        if (extendSessionDialog != null) extendSessionDialog.finish();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
