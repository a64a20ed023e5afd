package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the part of Android that hosts the app, on Robolectric: it starts the API stand-in,
 * points the app's native library folder at the OpenVPN stand-in (stubs/openvpn), launches the
 * manifest's launcher activity, starts each activity and service that the app asks for, keeps the
 * activity stack (the screen below a new one pauses, and stops unless the new one is translucent; a
 * screen asked for with FLAG_ACTIVITY_REORDER_TO_FRONT that is already there comes to the top and
 * gets the intent; a finished one is destroyed and its result delivered), answers a system screen
 * asked for a result (the VPN permission) with yes, plays the app's alarm tone, and runs the main
 * looper in step with the clock.
 */
public class AndroidHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> stack = new ArrayList<>();
    private ServiceController<? extends Service> service;
    private int startId;
    private long lastRealStep = System.currentTimeMillis();

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    public AndroidHost() throws IOException {
        ApiStandIn.start();
        app.getApplicationInfo().nativeLibraryDir = Paths.get("stubs", "openvpn").toAbsolutePath().toString();
        // the device's media player plays the app's alarm tone
        Uri alarm = Uri.parse("android.resource://" + app.getPackageName() + "/"
                + app.getResources().getIdentifier("alarm", "raw", app.getPackageName()));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    public void launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
    }

    /**
     * The screen on top, or null.
     */
    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    public Service service() {
        return service == null ? null : service.get();
    }

    /**
     * Runs until the condition holds, or for at most timeoutMillis; tells whether it holds.
     */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            step();
        }
        return true;
    }

    /**
     * One turn: the main looper's work that is due, then what the app asked for.
     */
    public void step() {
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastRealStep)));
        lastRealStep = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            start(started.intent, started.requestCode);
        }
        closeFinished();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void start(Intent intent, int requestCode) {
        Activity caller = top();
        // Every intent without a component is answered here as a system screen, whereas Android
        // resolves an implicit intent to whatever activity handles it.
        if (intent.getComponent() == null) {
            // a system screen: for a result (the VPN permission) the user says yes
            if (requestCode >= 0 && caller != null) {
                // The caller is neither paused nor resumed around this, unlike Android, where the
                // system screen covers it until it answers.
                shadowOf(caller).callOnActivityResult(requestCode, Activity.RESULT_OK, null);
            }
            return;
        }
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Screen below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null && !below.controller.get().isFinishing()) {
            below.controller.pause();
        }
        Screen screen = (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0 ? reorderToFront(type, intent) : null;
        // Launch modes and other flags are not honoured: every start but a reorder to front makes
        // a new instance.
        if (screen == null) {
            screen = new Screen(Robolectric.buildActivity(type, intent).setup(), requestCode);
            stack.add(screen);
        }
        if (below != null && below != screen && !below.stopped && !isTranslucent(screen.controller.get())) {
            below.controller.stop();
            below.stopped = true;
        }
    }

    /**
     * Like Android, brings the existing screen of that type to the top and hands it the intent,
     * restarting it if it was stopped; null when there is none.
     */
    private Screen reorderToFront(Class<? extends Activity> type, Intent intent) {
        for (Screen screen : stack) {
            if (screen.controller.get().getClass() != type || screen.controller.get().isFinishing()) continue;
            stack.remove(screen);
            stack.add(screen);
            screen.controller.newIntent(intent);
            bringBack(screen);
            return screen;
        }
        return null;
    }

    /**
     * Resumes a screen that comes back to the top, restarting it first if it was stopped.
     */
    private static void bringBack(Screen screen) {
        if (screen.stopped) {
            screen.controller.restart();
            screen.stopped = false;
        }
        screen.controller.resume();
    }

    private static boolean isTranslucent(Activity activity) {
        TypedArray attributes = activity.obtainStyledAttributes(new int[]{android.R.attr.windowIsTranslucent});
        boolean translucent = attributes.getBoolean(0, false);
        attributes.recycle();
        return translucent;
    }

    private void closeFinished() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) continue;
            boolean onTop = i == stack.size() - 1;
            stack.remove(i);
            if (onTop) screen.controller.pause();
            if (onTop && !stack.isEmpty()) {
                Screen below = stack.get(stack.size() - 1);
                // The result goes to the screen now on top, and a finished screen that was not on
                // top delivers none, whereas Android returns a result to the activity that asked
                // for it.
                if (screen.requestCode >= 0) {
                    ShadowActivity finished = shadowOf(activity);
                    shadowOf(below.controller.get()).callOnActivityResult(screen.requestCode, finished.getResultCode(), finished.getResultIntent());
                }
                bringBack(below);
            }
            if (!screen.stopped) screen.controller.stop();
            screen.controller.destroy();
        }
    }

    private void startService(Intent intent) {
        // Only one service is kept: a start for another class goes to the one already running,
        // unlike Android, where each service class has its own instance.
        if (service == null) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        startId++;
        service.withIntent(intent).startCommand(0, startId);
        ShadowService shadow = shadowOf(service.get());
        // like Android, stopSelf(id) stops the service only for the latest start
        if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == startId) {
            service.destroy();
            service = null;
        }
    }
}
