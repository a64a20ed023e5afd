/*
 * Covers the start path from StartActivity through device registration against ApiStandIn to
 * either InfoActivity or MainActivity. Each test launches through the shared host and polls until
 * the expected activity is on top, then checks the stored device, the preferences or the screen
 * text. Some tests break the network on purpose: one empties the JVM's hosts file, and others use
 * reflection to point ApiClient's static service at an unreachable or bodiless URL. The version
 * test shows that an older stored version code clears the preferences and the API cache when
 * StartActivity is created, after which 6 is stored and nothing more is wiped.
 */
package ru.pelvivio.clicktovpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;
import ru.pelvivio.clicktovpn.api.ApiClient;
import ru.pelvivio.clicktovpn.api.ApiService;
import ru.pelvivio.clicktovpn.model.ServerInfo;
import standin.ApiStandIn;

public class StartTest extends HostedTest {

    @Test
    public void firstRunCreatesTheDeviceAndOpensTheInfoScreen() {
        // The device must not exist before the first launch, so the values read afterwards come
        // from this start alone.
        assertNull(ApiStandIn.device(uuid()));
        host.launch();

        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 20000));
        JsonObject device = ApiStandIn.device(uuid());
        // A fresh device gets 2000 MB of allowance and an unexceeded trial; the delta of 0 asks
        // for an exact match.
        assertEquals(2000 * MEGABYTE, device.get("bytesRest").getAsDouble(), 0);
        assertFalse(device.get("isTrialTrafficExceeded").getAsBoolean());
        assertEquals(6, AppPreferences.getVersionCode());
    }

    @Test
    public void theInfoCheckboxDecidesTheNextStartAndItsButtonOpensTheMainScreen() {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 20000));
        InfoActivity info = (InfoActivity) host.top();
        CheckBox showAtStart = (CheckBox) info.findViewById(R.id.noShowInfoCheckBox);
        // Checked means the info screen is shown at start, and one click turns isShowStartInfo
        // off.
        assertTrue(showAtStart.isChecked());

        showAtStart.performClick();
        assertFalse(AppPreferences.isShowStartInfo());
        info.startApp(null);
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 5000));
        MainActivity first = (MainActivity) host.top();

        host.launch();
        // The relaunch must put a new MainActivity on top, not leave the first one there, to prove
        // the info screen was skipped.
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity && host.top() != first, 20000));
    }

    @Test
    public void aSecondStartReadsTheStoredDevice() throws Exception {
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 20000));
        // The first launch registered the device; storeDevice then overwrites its allowance with
        // 1234 MB so the second start can be told apart from the default 2000.
        storeDevice(1234 * MEGABYTE);
        AppPreferences.setShowStartInfo(false);

        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof MainActivity, 20000));
        MainActivity main = (MainActivity) host.top();
        // The counter shows the stored allowance in MB with one decimal.
        assertTrue(host.runUntil(() -> "1234.0 MB".equals(main.trafficCounterProgress.getText()), 5000));
    }

    @Test
    public void withoutNetworkTheStartOffersTheWifiSettings() throws Exception {
        // The JVM resolves names from the file named by jdk.net.hosts.file, so emptying it makes
        // every lookup fail and the start sees no network.
        Path hosts = Paths.get(System.getProperty("jdk.net.hosts.file"));
        byte[] mapped = Files.readAllBytes(hosts);
        Files.write(hosts, new byte[0]);
        try {
            host.launch();
            assertTrue(host.runUntil(() -> host.top() instanceof GoToNetSettingsDialogActivity, 20000));
        } finally {
            Files.write(hosts, mapped);
        }
        answerYes();
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
    }

    @Test
    public void anOldVersionCodeWipesThePreferencesAndTheApiCacheOnce() throws Exception {
        // Fetching a config fills the on-disk API cache, so the wipe has entries to remove.
        ApiClient.getService().getVpnConfig("nl", "nl.ovpn").execute().body().bytes();
        File cache = new File(RuntimeEnvironment.getApplication().getCacheDir(), "api");
        assertTrue(cachedEntries(cache) > 0);
        ServerInfo server = ApiClient.getService().getServers().execute().body().get(0);
        AppPreferences.setSelectedServer(server);
        // Storing 5 marks an install older than the current code 6, so creating StartActivity must
        // clear the cache and the selected server and then store 6.
        AppPreferences.setVersionCode(5);

        Robolectric.buildActivity(StartActivity.class).create();
        assertEquals(0, cachedEntries(cache));
        assertNull(AppPreferences.getPreferences("APP_PREFS").getString("SELECTED_SERVER_ID", null));
        assertEquals(6, AppPreferences.getVersionCode());

        AppPreferences.setSelectedServer(server);
        // With 6 already stored, a second creation must leave the newly selected server in place,
        // so the wipe runs only once.
        Robolectric.buildActivity(StartActivity.class).create();
        assertNotNull(AppPreferences.getPreferences("APP_PREFS").getString("SELECTED_SERVER_ID", null));
    }

    @Test
    public void aDeviceWithItsTrialUsedUpGetsTheAdAllowance() throws Exception {
        storeDevice(0);

        MainActivity main = startToMain();
        assertTrue(AppPreferences.isTrialTrafficExceeded());
        // With the trial used up, the shown allowance is 500 MB and the progress ring's maximum is
        // 500 as well.
        assertTrue(host.runUntil(() -> "500.0 MB".equals(main.trafficCounterProgress.getText()), 5000));
        assertEquals(500, main.trafficCounterProgress.getProgressMax());
    }

    @Test
    public void withTheApiOutOfReachEveryStartStillGoesOn() throws Exception {
        // Nothing is expected to listen on localhost port 1, so every API call fails to connect.
        // Both launches must still reach InfoActivity, the second as a new instance.
        useApiAt("http://localhost:1/api/");
        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity, 20000));
        Activity first = host.top();

        host.launch();
        assertTrue(host.runUntil(() -> host.top() instanceof InfoActivity && host.top() != first, 20000));
    }

    @Test
    public void aServerListWithoutABodyIsToldAsNoNetwork() throws Exception {
        // The base URL stays on ApiStandIn's port but moves under /api/missing/, and the start
        // must report that server list reply with the no-network toast.
        useApiAt("http://localhost:" + ApiStandIn.PORT + "/api/missing/");
        host.launch();

        assertTrue(host.runUntil(() -> "Network is not available".equals(ShadowToast.getTextOfLatestToast()), 20000));
    }

    /**
     * Replaces ApiClient's static service field through reflection with a Gson-backed Retrofit
     * service at baseUrl, so later ApiClient.getService calls go there. The target is null because
     * the field is static.
     */
    private static void useApiAt(String baseUrl) throws Exception {
        Field service = ApiClient.class.getDeclaredField("service");
        service.setAccessible(true);
        service.set(null, new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class));
    }

    private static int cachedEntries(File cache) {
        // Entries whose names start with journal are not counted. If the directory is absent, list
        // returns null, which counts as zero.
        String[] files = cache.list((dir, name) -> !name.startsWith("journal"));
        return files == null ? 0 : files.length;
    }
}
