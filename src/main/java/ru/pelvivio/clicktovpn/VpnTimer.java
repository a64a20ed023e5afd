/*
 * Singleton that tracks the one-hour session limit and broadcasts the remaining time.
 * startCountdown posts a TimerStarter to this object's handler, and TimerStarter replaces any
 * running RestTimeCountDown. Every tick passes through setRestTime, which stores the text and
 * seconds and broadcasts them with message code 4. A warning with code 5 is sent when
 * RestTimeCountDown calls notifyTimeExceeded.
 */
package ru.pelvivio.clicktovpn;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import ru.pelvivio.clicktovpn.log.Logger;

public class VpnTimer extends MessageBroadcaster {

    private static final String TAG = App.getAppContext().getString(R.string.VpnTimer_TAG);
    public static final long SESSION_LIMIT_MILLIS = TimeUnit.MINUTES.toMillis(60);
    static final long WARNING_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * A no-argument Handler binds to the looper of the thread that creates INSTANCE, so the
     * countdown is started on that thread.
     */
    private Handler handler = new Handler();
    CountDownTimer restTimer;
    private long restSeconds;
    private String restText = "";

    private static final VpnTimer INSTANCE = new VpnTimer();

    private VpnTimer() {
        super(2);
    }

    /**
     * The latest values are kept so that sendRestTime can rebroadcast them later, for example to a
     * newly registered handler.
     */
    final void setRestTime(final String restTimeText, final long restTimeSeconds) {
        restText = restTimeText;
        restSeconds = restTimeSeconds;

        sendRestTime();
    }

    public static final VpnTimer getInstance() {
        return INSTANCE;
    }

    final void notifyTimeExceeded() {
        final Message message = handler.obtainMessage();
        message.what = 5;
        message.obj = "Reason - TIME";
        broadcast(message);
        Logger.debugIf(TAG, "Broadcasting time exceeding notification");
    }

    /**
     * Splits the milliseconds into hour, minute and second parts, with the hours shown only when
     * non-zero. For example, 3,725,000 ms gives "01:02:05" and 125,000 ms gives "02:05".
     */
    public String formatDuration(long durationMillis) {
        final long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);
        final long minutes =
                TimeUnit.MILLISECONDS.toMinutes(durationMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationMillis));
        final long seconds =
                TimeUnit.MILLISECONDS.toSeconds(durationMillis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationMillis))
                ;

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format("%02d:%02d", minutes, seconds);
    }

    public void startCountdown() {
        handler.post(new TimerStarter(this));
    }

    public void stopCountdown() {
        if (restTimer != null) {
            restTimer.cancel();
            restTimer = null;
        }
    }

    public void sendRestTime() {
        // Nothing is built or broadcast when no handlers are registered; the stored values remain
        // for a later call.
        if (hasHandlers()) {
            final Message message = new Message();
            message.what = 4;
            final Bundle bundle = new Bundle(2);
            bundle.putString("VPN_REST_TIME_TEXT", restText);
            bundle.putLong("VPN_REST_TIME_SECONDS", restSeconds);
            message.setData(bundle);
            broadcast(message);
        }
    }
}
