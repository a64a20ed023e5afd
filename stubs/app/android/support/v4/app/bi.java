package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;

/**
 * Stand-in for the support library's NotificationCompat.Action: hands on to the framework
 * Notification.Action.
 */
public class bi {
    final Notification.Action action;

    public bi(int icon, CharSequence title, PendingIntent intent) {
        action = new Notification.Action.Builder(icon, title, intent).build();
    }
}
