/*
 * Checks WifiManagerModule against Robolectric's shadow Wi-Fi manager, seeded before each test
 * with a connection made of integer DHCP addresses and a WifiInfo with SSID and BSSID. CONNECTION
 * is the map the module should build from that seed, and getConnectionInfo and the
 * connectionInfoChange event must both match it. Other tests cover the enabled flag, dropping
 * hidden networks from scans, opening Wi-Fi settings, and events that stop after the host pauses.
 */
package com.alnelix.common;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.robolectric.Shadows.shadowOf;

public class WifiManagerModuleTest extends HostTest {

    /**
     * The addresses are dotted strings and the SSID has no quotes, unlike the raw values set in
     * connect().
     */
    private static final JavaOnlyMap CONNECTION = JavaOnlyMap.of("SSID", "home", "BSSID", "18:fe:34:aa:bb:cc",
            "ipAddress", "192.168.1.100", "gateway", "192.168.1.1");

    private final Promise promise = mock(Promise.class);
    private WifiManager wifiManager;
    private ShadowWifiManager wifi;
    private WifiManagerModule module;

    @Before
    public void connect() {
        wifiManager = (WifiManager) reactContext.getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wifiManager);
        DhcpInfo dhcpInfo = new DhcpInfo();
        // The module is expected to turn these two ints into the ipAddress and gateway strings of
        // CONNECTION.
        dhcpInfo.ipAddress = 0x6401A8C0;
        dhcpInfo.gateway = 0x0101A8C0;
        wifi.setDhcpInfo(dhcpInfo);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The platform reports this SSID wrapped in quotes, as the first assertion of the
        // connection test shows.
        shadowOf(wifiInfo).setSSID("home");
        shadowOf(wifiInfo).setBSSID("18:fe:34:aa:bb:cc");
        wifi.setConnectionInfo(wifiInfo);
        module = module(WifiManagerModule.class);
    }

    @Test
    public void wifiStateIsWhetherWifiIsOn() {
        // The shadow keeps this flag, and the module is expected to report it as a boolean.
        wifiManager.setWifiEnabled(false);
        module.getWifiState(promise);
        verify(promise).resolve(false);
    }

    @Test
    public void connectionInfoHasDottedAddressesAndTheSsidWithoutItsQuotes() {
        // Shows that the quotes come from the platform, so the module has to strip them to give
        // home.
        assertEquals("\"home\"", wifiManager.getConnectionInfo().getSSID());
        module.getConnectionInfo(promise);
        verify(promise).resolve(CONNECTION);

        // A blank WifiInfo reports <unknown ssid> without quotes, and it is passed through
        // unchanged. The expected BSSID is read back from the platform rather than written out,
        // and the addresses stay the same because they come from the DHCP info.
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance());
        module.getConnectionInfo(promise);
        verify(promise).resolve(JavaOnlyMap.of("SSID", "<unknown ssid>", "BSSID", wifiManager.getConnectionInfo().getBSSID(),
                "ipAddress", "192.168.1.100", "gateway", "192.168.1.1"));
    }

    @Test
    public void scanResultsLeaveHiddenNetworksOut() {
        ScanResult hidden = new ScanResult();
        // An empty SSID marks a hidden network, which is expected to be left out of the result.
        hidden.SSID = "";
        ScanResult visible = new ScanResult();
        visible.SSID = "home";
        visible.BSSID = "18:fe:34:aa:bb:cc";
        visible.capabilities = "[WPA2-PSK-CCMP]";
        visible.frequency = 2437;
        visible.level = -50;
        wifi.setScanResults(Arrays.asList(hidden, visible));

        module.getScanResults(promise);
        // Only these five fields are expected, with frequency and level as integers.
        verify(promise).resolve(JavaOnlyArray.of(JavaOnlyMap.of("SSID", "home", "BSSID", "18:fe:34:aa:bb:cc",
                "capabilities", "[WPA2-PSK-CCMP]", "frequency", 2437, "level", -50)));
    }

    @Test
    public void jumpToWifiSettingsOpensThem() {
        module.jumpToWifiSettings();
        // The intent is looked for on the activity resumed in HostTest, so the module must start
        // it through the current activity.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private void broadcastBoth() {
        reactContext.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        reactContext.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Broadcasts are delivered to receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsBecomeEventsOnlyWhileResumed() {
        broadcastBoth();
        // The shadow reports Wi-Fi as on unless a test turns it off, hence true.
        verify(emitter).emit("wifiStateChange", true);
        verify(emitter).emit("connectionInfoChange", CONNECTION);

        // After the pause, neither broadcast may reach the emitter.
        reactContext.onHostPause();
        broadcastBoth();
        verifyNoMoreInteractions(emitter);
    }
}
