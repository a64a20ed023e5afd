/*
 * Drives a connected session through its timer. With no trial traffic left, the countdown starts
 * and shows 59:58 within seconds of connecting. Advancing the main looper an hour brings it to
 * 00:00, after which the VPN service ends. A call to notifyTimeExceeded brings up the
 * extend-session dialog.
 */
package ru.pelvivio.clicktovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class SessionTest extends HostedTest {

    @Test
    public void withTheTrialUsedUpTheSessionTimerCountsDownAndStopsTheVpnAtZero() throws Exception {
        storeDevice(0);
        MainActivity main = connect();
        assertTrue(host.runUntil(() -> VpnTimer.getInstance().restTimer != null, 5000));
        assertTrue(host.runUntil(() -> "59:58".equals(main.countDownProgress.getText()), 5000));

        // Advancing the main looper's clock by an hour runs every timer tick posted for that span
        // at once, so the end of the countdown is checked without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(60));
        assertEquals("00:00", main.countDownProgress.getText());
        assertTrue(host.runUntil(() -> host.service() == null, 5000));
        assertTrue(VpnStateManager.isDisconnected());
    }

    @Test
    public void messageFiveOpensTheExtendSessionDialog() {
        connect();

        VpnTimer.getInstance().notifyTimeExceeded();
        assertTrue(host.runUntil(() -> host.top() instanceof ExtendSessionDialogActivity, 5000));
        assertEquals("ClickToVPN. Session is ending", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
