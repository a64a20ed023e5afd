package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the support library's NotificationCompat.Builder: hands on to the framework
 * Notification.Builder.
 */
public class bm {
    private final Notification.Builder builder;

    public bm(Context context) {
        builder = new Notification.Builder(context);
    }

    /** setSmallIcon(icon) */
    public bm a(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** setLargeIcon(icon) */
    public bm a(Bitmap icon) {
        builder.setLargeIcon(icon);
        return this;
    }

    /** setOngoing(ongoing) */
    public bm a(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /** setOnlyAlertOnce(onlyAlertOnce) */
    public bm b(boolean onlyAlertOnce) {
        builder.setOnlyAlertOnce(onlyAlertOnce);
        return this;
    }

    /** setAutoCancel(autoCancel) */
    public bm c(boolean autoCancel) {
        builder.setAutoCancel(autoCancel);
        return this;
    }

    /** setWhen(when) */
    public bm a(long when) {
        builder.setWhen(when);
        return this;
    }

    /** setContentIntent(intent) */
    public bm a(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** addAction(action) */
    public bm a(bi action) {
        builder.addAction(action.action);
        return this;
    }

    /** setContentTitle(title) */
    public bm b(CharSequence title) {
        builder.setContentTitle(title);
        return this;
    }

    /** setContentText(text) */
    public bm a(CharSequence text) {
        builder.setContentText(text);
        return this;
    }

    /** build() */
    public Notification a() {
        return builder.build();
    }
}
