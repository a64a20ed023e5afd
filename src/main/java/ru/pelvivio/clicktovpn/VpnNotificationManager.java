/*
 * Keeps one ongoing notification (id 1) in step with VPN state and traffic messages. The
 * constructor builds the notification template and registers a Handler with both TrafficManager
 * and VpnStateManager. handleMessage turns each message into a title plus a content text made of
 * VPN name, country and status, then posts the notification. destroy cancels the notification and
 * unregisters the handler; updates keep arriving until it is called.
 */
package ru.pelvivio.clicktovpn;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import ru.pelvivio.clicktovpn.log.Logger;
import ru.pelvivio.clicktovpn.model.ServerInfo;

/**
 * Notification manager should be shown in Notification Bar for different
 * VPN-related statuses, like "Connection is established", "Trial session is almost expired", etc.
 *
 */
public class VpnNotificationManager implements Handler.Callback {
    private final String TAG = VpnNotificationManager.class.getSimpleName();
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private Context context;
    private Handler handler;
    /**
     * The state the current builder was made for; when the state changes, the builder is rebuilt
     * before the next post.
     */
    private ConnectionState lastState;

    public VpnNotificationManager(Context context) {
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.context = context;
        lastState = VpnStateManager.getState();
        buildNotification();
        // This Handler belongs to the constructing thread's looper and passes each message to
        // handleMessage below.
        handler = new Handler(this);
        TrafficManager.getInstance().addHandler(handler);
        VpnStateManager.registerHandler(handler);
    }

    /**
     * Adds a Disconnect button to the notification that opens DisconnectOVPNDialogActivity.
     */
    @TargetApi(16)
    private void addDisconnectAction(NotificationCompat.Builder builder) {
        Intent intent = new Intent(context, DisconnectOVPNDialogActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        NotificationCompat.Action action = new NotificationCompat.Action(R.mipmap.ic_action_remove, App.getAppContext()
                .getString(R.string.disconnect), pendingIntent);
        builder.addAction(action);
    }

    private void buildNotification() {
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP lets a tap reuse a MainActivity that is already on top instead of stacking
        // another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                intent, 0);
        // Ongoing and not auto-cancelled, so the user cannot swipe it away and a tap does not
        // remove it. setOnlyAlertOnce keeps later updates silent.
        builder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launch)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.notification_large)).setAutoCancel(false).setOngoing(true)
                .setOnlyAlertOnce(true).setWhen(System.currentTimeMillis()).setContentIntent(pendingIntent);
        addDisconnectAction(builder);
    }

    private final String buildContentText() {
        ServerInfo serverInfo = AppPreferences.getSelectedServer();
        // The resource is looked up by name, so countryCode "de" reads country_de.
        // On this main thread the server is null until one is stored; the country is then left out.
        String countryName = serverInfo == null ? "" : context.getString((App.getStringId(context,
                "country_" + serverInfo.countryCode)));
        String connectionStatus = VpnStateManager.getState().getDisplayText();
        return new StringBuilder()
                .append(context.getString(R.string.vpn_name)).append(". ")
                .append(countryName).append(" - ")
                .append(connectionStatus).toString();
    }

    public void destroy() {
        if (notificationManager != null)
            notificationManager.cancel(1);
        TrafficManager.getInstance().removeHandler(handler);
        VpnStateManager.unregisterHandler(handler);
        handler = null;
        Logger.debug(TAG, "Destroying Notifications manager");
    }

    public void updateNotification(String contentTitle, String contentText) {

        // A state change rebuilds the builder, which resets its timestamp to the current time.
        // Without a state change, the existing builder is updated in place.
        if (lastState != VpnStateManager.getState()) {
            lastState = VpnStateManager.getState();
            buildNotification();
        }

        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        Notification noti = builder.build();
        // The same id 1 is used every time, so each post replaces the previous notification.
        notificationManager.notify(1, noti);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // The text of msg.obj becomes the title.
            case 6: // status update
                updateNotification(msg.obj.toString(), buildContentText());
                break;
            // A state change resets the title to "0/0" until the next status update arrives.
            case 1: // connection state changed
                updateNotification("0/0", buildContentText());
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
