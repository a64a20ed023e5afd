/*
 * Drives the main screen and the screens next to it through HostedTest's host. The tests cover the
 * shown server, flag and traffic; the settings and info screens; the server chooser; connecting
 * with and without the interstitial; the connect timeout; session renewal; the system error
 * dialog; and the progress circle. Most tests act through views and then wait with host.runUntil,
 * because updates arrive through the main looper. A few build activities directly with
 * Robolectric.
 */
package ru.pelvivio.clicktovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.pelvivio.clicktovpn.core.OVPNService;
import ru.pelvivio.clicktovpn.model.MobileDeviceInfo;
import ru.pelvivio.clicktovpn.model.ServerInfo;
import ru.pelvivio.clicktovpn.progressbar.CircleProgressWithText;
import standin.ApiStandIn;

public class MainScreenTest extends HostedTest {
    /**
     * The Robolectric application, whose shadow records the activities and services that were
     * started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theMainScreenShowsTheCountryItsFlagAndTheTrafficLeft() {
        MainActivity main = startToMain();

        assertEquals("Netherlands", main.selectedCountryText.getText().toString());
        assertEquals(R.mipmap.flag_nl, shadowOf(main.changeServerButton.getDrawable()).getCreatedFromResId());
        // The traffic text arrives later through the presenter's handler, so the test waits for
        // it. A 2000 MB allowance gives the maximum of 2000.
        assertTrue(host.runUntil(() -> "2000.0 MB".equals(main.trafficCounterProgress.getText()), 5000));
        assertEquals(2000, main.trafficCounterProgress.getProgressMax());
        assertEquals("Disconnected", main.vpnConnectButton.getText().toString());
        // The banner is gone because the trial is not used up.
        assertEquals(View.GONE, main.adView.getVisibility());
    }

    @Test
    public void theMenuOpensSettingsWithTheirTitleAndPreferencesAndHomeGoesBack() {
        MainActivity main = startToMain();

        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 5000));
        SettingsActivity settings = (SettingsActivity) host.top();
        assertEquals("ClickToVPN Settings", settings.getActionBar().getTitle().toString());
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(fragment.findPreference("pref_pause_vpn"));
        assertNotNull(fragment.findPreference("pref_exclude_vpn"));

        // Acts like the action bar's up arrow.
        settings.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home));
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
    }

    @Test
    public void theMenuOpensInfoWhoseButtonGoesBack() {
        MainActivity main = startToMain();

        shadowOf(main).clickMenuItem(R.id.action_info);
        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 5000));
        ((InfoActivity) host.top()).startApp(null);
        assertTrue(host.runUntil(() -> host.top() == main, 5000));
    }

    @Test
    public void choosingAnotherServerStoresItAndTheMainScreenShowsIt() {
        MainActivity main = startToMain();

        main.changeServerButton.performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChooseServerActivity, 5000));
        ChooseServerActivity chooser = (ChooseServerActivity) host.top();
        // Three servers are expected, and row 0 is expected to be the German one.
        assertEquals(3, chooser.getListView().getCount());
        shadowOf(chooser.getListView()).performItemClick(0);

        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        assertEquals("de", AppPreferences.getSelectedServer().countryCode);
        assertEquals("Germany", main.selectedCountryText.getText().toString());
    }

    @Test
    public void withNoServerStoredTheChooserWaitsOnNoRequestAndStoresTheChoice() throws Exception {
        CountDownLatch chosen = new CountDownLatch(1);
        AtomicBoolean apiWaitedOut = new AtomicBoolean();
        // busyApi holds the ApiStandIn class monitor for up to 5 s. If choosing a server waited on
        // that monitor, performItemClick would return only after the timeout. The latch would then
        // count down too late, and apiWaitedOut would be true.
        Thread busyApi = new Thread(() -> {
            synchronized (ApiStandIn.class) {
                try {
                    apiWaitedOut.set(!chosen.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException ignored) {
                }
            }
        });
        // The spin below waits for TIMED_WAITING, the state of a timed await, so the monitor is
        // held before the chooser starts.
        busyApi.start();
        while (busyApi.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);

        // Built directly from three servers, de0, nl1 and us2, without going through the main
        // screen.
        ChooseServerActivity chooser = Robolectric.buildActivity(ChooseServerActivity.class, chooserIntent(3)).setup().get();
        shadowOf(chooser.getListView()).performItemClick(0);
        chosen.countDown();
        busyApi.join();

        assertFalse(apiWaitedOut.get());
        // The result reports a changed server, and row 0's file is stored.
        assertTrue(shadowOf(chooser).getResultIntent().getBooleanExtra("IS_CHANGED_SERVER_RESULT", false));
        assertEquals("de0.ovpn", AppPreferences.getSelectedServer().configFile);
    }

    @Test
    public void aStoredServerBelowTheScreenIsScrolledTo() {
        Intent intent = chooserIntent(40);
        // Index 35 is "us35.ovpn", since 35 mod 3 is 2.
        AppPreferences.setSelectedServer(((ServerInfo[]) intent.getSerializableExtra("SERVER_INFO"))[35]);
        ChooseServerActivity chooser = Robolectric.buildActivity(ChooseServerActivity.class, intent).setup().get();
        // Row 35 starts outside the visible rows, so the later selection must come from the
        // chooser itself.
        assertTrue(chooser.getListView().getLastVisiblePosition() < 35);

        // Runs the main looper 100 ms ahead; after that, row 35 is expected to be selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(35, chooser.getListView().getSelectedItemPosition());
    }

    /** The chooser's intent with that many servers, cycling through the known countries. */
    private Intent chooserIntent(int count) {
        String[] countries = {"de", "nl", "us"};
        ServerInfo[] servers = new ServerInfo[count];
        // A count of 3 gives de0.ovpn, nl1.ovpn and us2.ovpn; the index in the file name keeps
        // every server distinct.
        for (int i = 0; i < count; i++) {
            servers[i] = new ServerInfo();
            servers[i].countryCode = countries[i % 3];
            servers[i].configFile = servers[i].countryCode + i + ".ovpn";
        }
        return new Intent(app, ChooseServerActivity.class).putExtra("SERVER_INFO", servers);
    }

    @Test
    public void choosingTheSameServerChangesNothing() {
        startToMain().changeServerButton.performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof ChooseServerActivity, 5000));
        ChooseServerActivity chooser = (ChooseServerActivity) host.top();

        // Row 1 is expected to be the Netherlands server already selected at start, so the result
        // reports no change.
        shadowOf(chooser.getListView()).performItemClick(1);
        assertFalse(shadowOf(chooser).getResultIntent().getBooleanExtra("IS_CHANGED_SERVER_RESULT", true));
        assertEquals("nl", AppPreferences.getSelectedServer().countryCode);
    }

    @Test
    public void connectAsksForTheVpnPermissionThenStartsTheService() {
        MainActivity main = startToMain();

        main.vpnConnectButton.performClick();
        // The click runs onConnectClick and connectVpn, whose prepareVpn is expected to ask for
        // the permission with request code 125.
        assertEquals(125, shadowOf(app).peekNextStartedActivityForResult().requestCode);
        // One host step later, the service start is expected.
        host.step();
        assertEquals(OVPNService.ACTION_START_SERVICE, shadowOf(app).peekNextStartedService().getAction());
    }

    @Test
    public void withTheTrialUsedUpAnInterstitialAdComesFirstAndGrantsItsAllowance() throws Exception {
        // Zero bytes left is expected to make the trial count as used up, which the banner's
        // visibility confirms.
        storeDevice(0);
        MainActivity main = startToMain();
        assertEquals(View.VISIBLE, main.adView.getVisibility());

        main.vpnConnectButton.performClick();
        // The click only shows the interstitial: the state is RETRIEVING_INTERSTITIAL_AD and no
        // permission request exists yet.
        assertTrue(VpnStateManager.isRetrievingInterstitialAd());
        assertEquals(null, shadowOf(app).peekNextStartedActivityForResult());
        // After idling, the ad is expected to have closed. onInterstitialClosed then resets the
        // traffic to the ad allowance, and connectVpn asks for the permission.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(125, shadowOf(app).peekNextStartedActivityForResult().requestCode);
        assertEquals("500.0 MB", main.trafficCounterProgress.getText());
        // The reset must also reach ApiStandIn: 500 × 1048576 = 524288000 bytes.
        assertTrue(host.runUntil(() -> ApiStandIn.device(uuid()).get("bytesRest").getAsDouble() == 500 * MEGABYTE, 5000));
    }

    @Test
    public void pressedWhileConnectedTheButtonAsksToDisconnect() {
        MainActivity main = startToMain();
        // The state is set directly, with no VPN running.
        VpnStateManager.setState(ConnectionState.CONNECTED);

        main.vpnConnectButton.performClick();
        // view.disconnect(true) is expected to open DisconnectOVPNDialogActivity.
        assertEquals(DisconnectOVPNDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aConnectThatTakesTooLongOffersARetry() {
        MainActivity main = startToMain();
        main.vpnConnectButton.performClick();
        // Taking the first permission request removes it from the queue, so the one read after the
        // retry is new.
        ShadowActivity.IntentForResult permission = shadowOf(app).getNextStartedActivityForResult();

        // 31 s of looper time passes the 30 s connect timeout, which ticks each second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Reads null instead of throwing when no dialog shows, so the failure names the missing
        // title.
        assertEquals("The server does not respond. Internet problem", ShadowAlertDialog.getLatestAlertDialog() == null
                ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The timeout is expected to stop the service before it offers the retry.
        assertEquals(OVPNService.ACTION_STOP_SERVICE, shadowOf(app).getNextStartedService().getAction());
        // Yes runs connectVpn again, which asks for the permission again.
        answerYes();
        assertEquals(125, shadowOf(app).getNextStartedActivityForResult().requestCode);
        assertEquals(125, permission.requestCode);
    }

    @Test
    public void theExtendDialogsYesRunsTheAdWaitThatRenewsTheAllowance() throws Exception {
        storeDevice(0);
        // Stored twice: first with nothing left, then with 10 MB left.
        storeDevice(10 * MEGABYTE);
        MainActivity main = startToMain();
        // With the countdown stopped, a non-null restTimer at the end shows that a new countdown
        // began, as onInterstitialClosed does when no connect is waiting.
        VpnTimer.getInstance().stopCountdown();

        main.startActivity(new Intent(main, ExtendSessionDialogActivity.class));
        assertTrue(host.runUntil(() -> host.top() instanceof ExtendSessionDialogActivity, 5000));
        // Yes is expected to run the ad wait, and the ad's close resets the traffic to 500 MB.
        answerYes();

        assertTrue(host.runUntil(() -> ApiStandIn.device(uuid()).get("bytesRest").getAsDouble() == 500 * MEGABYTE, 5000));
        assertNotNull(VpnTimer.getInstance().restTimer);
    }

    @Test
    public void underSettingsTheExtendDialogsYesBringsTheMainScreenBackToRenewTheSession() throws Exception {
        storeDevice(0);
        MainActivity main = connect();
        MobileDeviceInfo device = new MobileDeviceInfo(DeviceIdentifier.getDeviceUuid());
        device.bytesRest = 10 * MEGABYTE;
        // Applies 10 MB left locally; the wait then sees the app report less than that after using
        // traffic.
        TrafficManager.getInstance().applyDeviceInfo(device);
        assertTrue(host.runUntil(() -> ApiStandIn.device(uuid()).get("bytesRest").getAsDouble() < 10 * MEGABYTE, 5000));
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertTrue(host.runUntil(() -> host.top() instanceof SettingsActivity, 5000));
        // Ten minutes of looper time pass while settings is on top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));

        // Sends the session-end notice directly instead of waiting for the timer.
        VpnTimer.getInstance().notifyTimeExceeded();
        assertTrue(host.runUntil(() -> host.top() instanceof ExtendSessionDialogActivity, 5000));
        answerYes();

        assertTrue(host.runUntil(() -> host.top() == main, 5000));
        // Checked as above 490 MB rather than exactly 500, because traffic keeps flowing over the
        // live connection.
        assertTrue(host.runUntil(() -> ApiStandIn.device(uuid()).get("bytesRest").getAsDouble() > 490 * MEGABYTE, 5000));
        // "59:58" shows a countdown restarted near its full length, not one left over from before.
        assertTrue(host.runUntil(() -> "59:58".equals(main.countDownProgress.getText()), 5000));
    }

    @Test
    public void theSystemVpnErrorActionShowsTheErrorDialog() {
        // Marks a start after the first run, as startToMain does.
        AppPreferences.setVersionCode(6);
        Intent intent = new Intent(app, MainActivity.class).setAction("SHOW_VPN_SYS_ERROR_ACTION");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();

        assertEquals("ClickToVPN. System VPN error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A full stop and restart of the activity must not show the dialog a second time.
        main.pause().stop().restart().resume();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aCircleWithoutTextOrMaximumAttributesDrawsItsProgress() {
        CircleProgressWithText circle = new CircleProgressWithText(app, null);
        // Built without attributes, so the text and the maximum keep their defaults.
        circle.setProgress(25);
        circle.layout(0, 0, 100, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        circle.draw(canvas);
        // A 90° sweep is 25/100 of 360°, which holds when the default maximum is 100.
        assertEquals(90f, shadowOf(canvas).getDrawnArc(0).sweepAngle, 0);
    }
}
