/*
 * Runs the app on an AndroidHost and prints a text picture of the top screen each time it changes.
 * main runs this class as a JUnit test and turns the result into the exit code. startTheApp polls
 * host.top() and moves the host on with step(). The two describe methods build the picture: one
 * covers the activity and its dialog, the other walks the view tree depth first.
 */
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ru.pelvivio.clicktovpn.progressbar.CircleProgressWithText;

/**
 * Starts the app as a user does, on Robolectric as its host (AndroidHost), with the API stand-in
 * running, and prints what each screen shows until the app rests (nothing changes for 3 s).
 * Run it with: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * Quiet time in milliseconds on the wall clock, counted from the last printed change; with
     * changes at 0 s and 1.2 s the loop ends near 4.2 s.
     */
    private static final long REST_MILLIS = 3000;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartExample.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Failure traces are printed first; the exit status is 0 only when the test passed and 1
        // otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void startTheApp() throws Exception {
        AndroidHost host = new AndroidHost();
        host.launch();
        // Starts empty, which describe never returns, so the first screen is always printed.
        String shown = "";
        long changed = System.currentTimeMillis();
        while (System.currentTimeMillis() - changed < REST_MILLIS) {
            String screen = describe(host.top());
            if (!screen.equals(shown)) {
                System.out.println(screen);
                shown = screen;
                changed = System.currentTimeMillis();
            }
            // Advances the host by one step between polls.
            host.step();
        }
    }

    private static String describe(Activity activity) {
        if (activity == null) return "(no screen)";
        StringBuilder text = new StringBuilder("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        describe(activity.getWindow().getDecorView(), text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is listed only while it shows and only if it is an AlertDialog, whose
        // shadow supplies the title and message.
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ShadowAlertDialog alert = org.robolectric.Shadows.shadowOf((AlertDialog) dialog);
            text.append("   [dialog] ").append(alert.getTitle()).append(" | ").append(alert.getMessage()).append('\n');
        }
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        // Hidden and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Checkable text such as a check box gets "[x] " or "[ ] " before its label.
            String mark = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            text.append("   ").append(mark).append(((TextView) view).getText()).append('\n');
        } else if (view instanceof CircleProgressWithText && ((CircleProgressWithText) view).getText() != null) {
            // A progress circle with text prints as, for example, "(2000.0 MB of max 2000)".
            CircleProgressWithText circle = (CircleProgressWithText) view;
            text.append("   (").append(circle.getText()).append(" of max ").append(circle.getProgressMax()).append(")\n");
        } else if (view instanceof ViewGroup) {
            // Other containers are walked in child order; views that match no branch print
            // nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
