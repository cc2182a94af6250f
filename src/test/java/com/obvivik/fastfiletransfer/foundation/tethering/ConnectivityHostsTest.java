/*
 * Runs WifiHost, TetheringHost and WifiDirectHost against Robolectric's Wi-Fi and Wi-Fi P2P
 * shadows. It checks which hosts HostFactory offers for a given mode setting. Each start must end
 * in onStarted or onFailed through the listener, and each stop must put back what start changed.
 * Every host gets the same listener from config(), which stores its answer in outcome. Hosts
 * answer asynchronously, so each test polls outcome with AppHost.waitUntil before asserting.
 */
package com.obvivik.fastfiletransfer.foundation.tethering;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import com.obvivik.fastfiletransfer.AppHost;
import com.obvivik.fastfiletransfer.R;
import com.obvivik.fastfiletransfer.foundation.FFTError;
import com.obvivik.fastfiletransfer.preferences.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;

/** The host chosen per connectivity-mode list, and how each host starts and stops on this platform. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityHostsTest {

    /**
     * The shared application context, used both to build hosts and to inspect the Wi-Fi shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Holds the HostConfig passed to onStarted or the FFTError passed to onFailed. It is null
     * until a host answers, which is the condition waitUntil polls.
     */
    private final Object[] outcome = new Object[1];

    /**
     * Builds a fresh config on each call, with a fixed ssid and passphrase and no ip or port. The
     * Wi-Fi Direct test shows that a host may overwrite ssid and passphrase in place.
     */
    private Host.HostConfig config() {
        Host.HostConfig config = new Host.HostConfig();
        config.context = app;
        config.ssid = "Dev";
        config.passphrase = "password1";
        config.listener = new Host.HostListener() {
            @Override
            public void onStarted(Host.HostConfig config) {
                outcome[0] = config;
            }

            @Override
            public void onFailed(Host.HostConfig config, FFTError error) {
                outcome[0] = error;
            }

            @Override
            public void onProgress(int clients) {
            }
        };
        return config;
    }

    @Test
    public void hostIsChosenFromTheModeListAndWhatTheDeviceOffers() throws Exception {
        AppPreferences prefs = new AppPreferences(app);
        // Modes are joined by =separator=, and hosts come back in list order. Before Wi-Fi is
        // available WifiHost is left out, giving [TetheringHost, WifiDirectHost]. After
        // wifiOnLoopback all three are offered.
        prefs.putString(R.string.pref_key_connectivity_mode, "wifi=separator=wifi_tethering=separator=wifi_direct");
        assertEquals(Arrays.asList(TetheringHost.class, WifiDirectHost.class), HostFactory.availableHosts(app));
        AppHost.wifiOnLoopback();
        assertEquals(Arrays.asList(WifiHost.class, TetheringHost.class, WifiDirectHost.class), HostFactory.availableHosts(app));
        prefs.putString(R.string.pref_key_connectivity_mode, "wifi_direct");
        assertEquals(Arrays.asList(WifiDirectHost.class), HostFactory.availableHosts(app));
        // An empty setting gives an empty list, not a fallback to some default.
        prefs.putString(R.string.pref_key_connectivity_mode, "");
        assertTrue(HostFactory.availableHosts(app).isEmpty());
        // The setting's default on this Android version loses the hotspot mode.
        prefs.putString(R.string.pref_key_connectivity_mode, "wifi=separator=wifi_tethering");
        // The call drops wifi_tethering together with its separator, leaving exactly "wifi".
        prefs.removeWifiTetheringMode();
        assertEquals("wifi", prefs.getString(R.string.pref_key_connectivity_mode));
    }

    @Test
    public void wifiHostWithoutAnAddressGivesUpAfterTenSeconds() throws Exception {
        AppHost.wifiOnLoopback();
        // A blank WifiInfo leaves the host without an address to report.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        new WifiHost(config()).start();
        // The host gives up after ten seconds, so the 15000 ms wait leaves a margin before the
        // test fails on timing.
        AppHost.waitUntil(() -> outcome[0] != null, 15000);
        assertEquals(FFTError.ErrorType.Host_CouldNotEstablish, ((FFTError) outcome[0]).getType());
    }

    @Test
    public void hotspotRefusedByTheSdkIsReportedAndStopPutsWifiAndHotspotConfigBack() throws Exception {
        // Wi-Fi is on and a known hotspot config is set, so the test can see start change both and
        // stop restore both.
        wifi.setWifiEnabled(true);
        WifiConfiguration original = new WifiConfiguration();
        original.SSID = "Original";
        wifi.setWifiApConfiguration(original);

        TetheringHost host = new TetheringHost(config());
        // The timeout is cut to 1, so the hotspot the shadow never brings up is given up on within
        // the 10000 ms wait.
        host.timeout = 1;
        host.start();
        AppHost.waitUntil(() -> outcome[0] != null, 10000);
        assertEquals(FFTError.ErrorType.Host_CouldNotEstablish, ((FFTError) outcome[0]).getType());
        // Failure alone undoes nothing: Wi-Fi stays off and the hotspot config still holds the
        // host's own ssid, Dev.
        assertFalse(wifi.isWifiEnabled());
        assertEquals("Dev", wifi.getWifiApConfiguration().SSID);

        host.stop();
        // Only stop switches Wi-Fi back on and restores the Original hotspot config.
        assertTrue(wifi.isWifiEnabled());
        assertEquals("Original", wifi.getWifiApConfiguration().SSID);
    }

    @Test
    public void hotspotAlreadyOnThatTheSdkCannotTakeOverIsReportedAsFailed() throws Exception {
        // The user's own hotspot is on: the platform reports the access point enabled throughout.
        Object platform = ReflectionHelpers.getField(wifi, "mService");
        // Wraps WifiManager's internal service in a dynamic proxy. getWifiApEnabledState always
        // answers WIFI_AP_STATE_ENABLED, and every other call is forwarded to the real service
        // object.
        ReflectionHelpers.setField(wifi, "mService", Proxy.newProxyInstance(platform.getClass().getClassLoader(),
                platform.getClass().getInterfaces(), (proxy, method, args) ->
                        method.getName().equals("getWifiApEnabledState") ? WifiManager.WIFI_AP_STATE_ENABLED : method.invoke(platform, args)));

        TetheringHost host = new TetheringHost(config());
        host.start();
        AppHost.waitUntil(() -> outcome[0] != null, 15000);
        // The type is checked before the cast, so an onStarted answer fails the assertion rather
        // than throwing ClassCastException.
        assertTrue(outcome[0] instanceof FFTError);
        assertEquals(FFTError.ErrorType.Host_CouldNotEstablish, ((FFTError) outcome[0]).getType());
        host.stop();
    }

    @Test
    public void wifiDirectGroupIsReportedFromThePlatformBroadcastsAndStopRemovesIt() throws Exception {
        // Wi-Fi starts off, so the assertion after start shows that the host switched it on.
        wifi.setWifiEnabled(false);
        Host.HostConfig config = config();
        WifiDirectHost host = new WifiDirectHost(config);
        host.start();
        // channel is private, so it is read by reflection. A non-null channel shows that start has
        // set up P2P, and the group info below is keyed to that channel.
        Field channelField = WifiDirectHost.class.getDeclaredField("channel");
        channelField.setAccessible(true);
        AppHost.waitUntil(() -> channelField.get(host) != null, 10000);
        assertTrue(wifi.isWifiEnabled());
        // A peer change while no group exists yet is passed over.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // Idling the main looper delivers the broadcast before the next step.
        shadowOf(Looper.getMainLooper()).idle();

        WifiP2pGroup group = new WifiP2pGroup();
        // Network name and passphrase are quoted here, and the assertions below show that the host
        // strips the quotes.
        shadowOf(group).setNetworkName("\"DIRECT-ab-Dev\"");
        shadowOf(group).setPassphrase("\"k3yk3yk3y\"");
        shadowOf(group).setInterface("p2p-none");
        WifiP2pManager p2p = (WifiP2pManager) app.getSystemService(Context.WIFI_P2P_SERVICE);
        // Keying the group to the host's own channel makes the shadow answer this host's
        // group-info requests with it.
        shadowOf(p2p).setGroupInfo((WifiP2pManager.Channel) channelField.get(host), group);
        // As the platform does: P2P is on (this host switched Wi-Fi on, so it creates the group), then this device joins it.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idle();
        WifiP2pDevice device = new WifiP2pDevice();
        device.status = WifiP2pDevice.CONNECTED;
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
                .putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, device));
        AppHost.waitUntil(() -> outcome[0] != null, 10000);

        // The listener receives the very config it was given, now filled in with the group's ssid,
        // passphrase and ip.
        assertEquals(config, outcome[0]);
        assertEquals("DIRECT-ab-Dev", config.ssid);
        assertEquals("k3yk3yk3y", config.passphrase);
        assertEquals("192.168.49.1", config.ip);

        // stop switches Wi-Fi back off because start had switched it on. It also drops the channel
        // and unregisters every receiver the host added.
        host.stop();
        assertFalse(wifi.isWifiEnabled());
        assertNull(channelField.get(host));
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
