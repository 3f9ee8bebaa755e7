/*
 * Checks QtAndroidWiFi's connect, disconnect, WiFi-state and SSID calls at both levels. From API
 * 29 a connect goes through a ConnectivityManager network request whose callback the test fires by
 * hand. At API 28 it adds a WifiConfiguration to WifiManager, then waits for a network-state
 * broadcast or a 15 s timeout. Results sent to the native side are read back from the QtNative log
 * that ShadowAndroidWiFiConnector writes as method name and SSID. startOn must set the level
 * before launching, and @After restores 35.
 */
package obvirex.monigearapp.qtandroidwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import obvirex.monigearapp.AppStart;

@RunWith(RobolectricTestRunner.class)
public class QtAndroidWiFiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Their shadows let the tests read registered callbacks, the bound network, configured
     * networks and the reported connection.
     */
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    /** Starts the app; on an older API level the connector is made as it would be there. */
    private void startOn(int sdk) throws Exception {
        // Set before AppStart.start so the connector made during launch sees this level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        AppStart.start();
    }

    /** What reached the native side, read from its stand-in's log. */
    private static List<String> nativeCalls() {
        // Idling first runs results still queued on the main looper, so they are in the log before
        // it is read.
        ShadowLooper.idleMainLooper();
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QtNative")) {
            calls.add(item.msg);
        }
        return calls;
    }

    private ConnectivityManager.NetworkCallback onlyCallback() {
        // Exactly one request must be registered; a leftover or duplicate request fails here.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    private void connectedTo(String ssid) {
        // Makes WifiManager report a connection to the given SSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
    }

    private void broadcastConnected() {
        // A CONNECTED WiFi NetworkInfo sent as NETWORK_STATE_CHANGED_ACTION, the broadcast the API
        // 28 path waits for.
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
    }

    @Test
    public void connectOnApi29AndLaterReportsAvailableAndLost() throws Exception {
        startOn(35);
        assertTrue(QtAndroidWiFi.connectToWiFi("Home", "secret12", "WPA2"));
        ConnectivityManager.NetworkCallback callback = onlyCallback();
        Network network = ShadowNetwork.newInstance(7);

        // onAvailable arrives twice for the same network, yet only one networkAvailable is
        // reported, and the process is bound to that network.
        callback.onAvailable(network);
        callback.onAvailable(network);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        assertEquals(List.of("networkAvailable Home"), nativeCalls());

        // onLost clears the process binding and reports networkLost, after the earlier
        // availability.
        callback.onLost(network);
        assertNull(connectivity.getBoundNetworkForProcess());
        assertEquals(List.of("networkAvailable Home", "networkLost Home"), nativeCalls());
    }

    @Test
    public void connectOnApi29AndLaterReportsUnavailableAndNeedsASecurityTypeWithAPassword()
            throws Exception {
        startOn(35);
        // WPA3 is accepted as well, and onUnavailable is reported as networkUnavailable.
        assertTrue(QtAndroidWiFi.connectToWiFi("Home", "secret12", "WPA3"));
        onlyCallback().onUnavailable();
        assertEquals(List.of("networkUnavailable Home"), nativeCalls());

        // A password without a security type is refused, while an open network with neither a
        // password nor a type is accepted.
        assertFalse(QtAndroidWiFi.connectToWiFi("Home", "secret12", null));
        assertTrue(QtAndroidWiFi.connectToWiFi("Cafe", null, null));
    }

    @Test
    public void connectOnApi28AndOlderAddsTheNetworkAndWaitsForItsBroadcast() throws Exception {
        startOn(28);
        // WiFi is off beforehand, so the next assertion shows that connecting at this level
        // switches it on.
        wifi.setWifiEnabled(false);

        assertTrue(QtAndroidWiFi.connectToWiFi("Home", "secret12", "WPA2"));
        assertTrue(wifi.isWifiEnabled());
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // SSID and key are stored wrapped in quotes, WPA2 maps to WPA_PSK, and the added network's
        // id is the one enabled.
        assertEquals("\"Home\"", added.SSID);
        assertEquals("\"secret12\"", added.preSharedKey);
        assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // A connected broadcast for another SSID reports nothing; only one for the requested SSID
        // gives networkAvailable.
        connectedTo("Other");
        broadcastConnected();
        assertEquals(List.of(), nativeCalls());

        connectedTo("Home");
        broadcastConnected();
        // Idling past 15 s afterwards shows the timeout was dropped, since no networkUnavailable
        // follows.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(List.of("networkAvailable Home"), nativeCalls());
    }

    @Test
    public void connectOnApi28AndOlderTimesOutOrRefusesAnUnknownSecurityType() throws Exception {
        startOn(28);
        // "open" is accepted. With no broadcast, nothing is reported after 14,999 ms, and
        // networkUnavailable comes when the last millisecond of the 15,000 ms timeout passes.
        assertTrue(QtAndroidWiFi.connectToWiFi("Home", "secret12", "open"));
        ShadowLooper.idleMainLooper(14_999, TimeUnit.MILLISECONDS);
        assertEquals(List.of(), nativeCalls());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(List.of("networkUnavailable Home"), nativeCalls());

        // An unrecognised type returns false and reports networkUnavailable without any clock
        // advance.
        assertFalse(QtAndroidWiFi.connectToWiFi("Cafe", "secret12", "WPA9"));
        assertEquals(List.of("networkUnavailable Home", "networkUnavailable Cafe"), nativeCalls());
    }

    @Test
    public void disconnectDropsTheRequestTheTimeoutAndTheBinding() throws Exception {
        startOn(35);
        QtAndroidWiFi.connectToWiFi("Home", "secret12", "WPA2");
        onlyCallback().onAvailable(ShadowNetwork.newInstance(7));
        // Disconnect unregisters the request callback and unbinds the process.
        QtAndroidWiFi.disconnectFromWifi();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());

        // The log carries over between the two halves, so networkAvailable Home from the first
        // half stays the only entry. Disconnecting before the timeout means no networkUnavailable
        // for Cafe even after 15 s.
        startOn(28);
        QtAndroidWiFi.connectToWiFi("Cafe", "secret12", "WPA2");
        QtAndroidWiFi.disconnectFromWifi();
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertEquals(List.of("networkAvailable Home"), nativeCalls());
    }

    @Test
    public void wifiStateIsReadAndSwitchedOnOnlyBelowApi29() throws Exception {
        // With no connector, both state calls return false.
        ReflectionHelpers.setStaticField(QtAndroidWiFi.class, "wifiConnector", null);
        assertFalse(QtAndroidWiFi.isWiFiEnabled());
        assertFalse(QtAndroidWiFi.enableWiFi());

        startOn(35);
        wifi.setWifiEnabled(false);
        assertFalse(QtAndroidWiFi.isWiFiEnabled());
        // At this level enableWiFi opens the WiFi panel and returns true, but WiFi itself stays
        // off.
        assertTrue(QtAndroidWiFi.enableWiFi());
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(QtAndroidWiFi.isWiFiEnabled());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // At 28 the same call switches WiFi on directly.
        assertTrue(QtAndroidWiFi.enableWiFi());
        assertTrue(QtAndroidWiFi.isWiFiEnabled());
    }

    @Test
    public void currentSsidNeedsFineLocationAndLocationOnFromApi29() throws Exception {
        startOn(35);
        connectedTo("Home");
        // Without fine location the SSID is null, and with the permission but location mode off it
        // is still null; only with location on is the connected SSID returned.
        assertNull(QtAndroidWiFi.getCurrentSsid());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
        assertNull(QtAndroidWiFi.getCurrentSsid());

        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        assertEquals("Home", QtAndroidWiFi.getCurrentSsid());

        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // At 28 the SSID is returned even with fine location denied.
        assertEquals("Home", QtAndroidWiFi.getCurrentSsid());
    }
}
