package com.alnelix.common;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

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

    private WifiManager wifiManager;
    private ShadowWifiManager wifi;
    private WifiManagerModule module;

    @Before
    public void connect() {
        wifiManager = (WifiManager) reactContext.getSystemService(Context.WIFI_SERVICE);
        wifi = shadowOf(wifiManager);
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.ipAddress = 0x6401A8C0;
        dhcpInfo.gateway = 0x0101A8C0;
        wifi.setDhcpInfo(dhcpInfo);
        module = module(WifiManagerModule.class);
    }

    private ReadableMap connectionInfo() {
        Promise promise = mock(Promise.class);
        module.getConnectionInfo(promise);
        return (ReadableMap) resolved(promise);
    }

    @Test
    public void wifiStateIsWhetherWifiIsOn() {
        wifiManager.setWifiEnabled(false);
        Promise promise = mock(Promise.class);
        module.getWifiState(promise);
        verify(promise).resolve(false);
    }

    @Test
    public void connectionInfoHasDottedAddressesAndTheSsidWithoutItsQuotes() {
        assertEquals("<unknown ssid>", connectionInfo().getString("SSID"));

        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("home");
        shadowOf(wifiInfo).setBSSID("18:fe:34:aa:bb:cc");
        wifi.setConnectionInfo(wifiInfo);
        ReadableMap info = connectionInfo();
        assertEquals("home", info.getString("SSID"));
        assertEquals("18:fe:34:aa:bb:cc", info.getString("BSSID"));
        assertEquals("192.168.1.100", info.getString("ipAddress"));
        assertEquals("192.168.1.1", info.getString("gateway"));
    }

    @Test
    public void scanResultsLeaveHiddenNetworksOut() {
        ScanResult visible = new ScanResult();
        visible.SSID = "home";
        visible.BSSID = "18:fe:34:aa:bb:cc";
        visible.capabilities = "[WPA2-PSK-CCMP]";
        visible.frequency = 2437;
        visible.level = -50;
        ScanResult hidden = new ScanResult();
        hidden.SSID = "";
        wifi.setScanResults(Arrays.asList(hidden, visible));

        Promise promise = mock(Promise.class);
        module.getScanResults(promise);
        ReadableArray networks = (ReadableArray) resolved(promise);
        assertEquals(1, networks.size());
        ReadableMap network = networks.getMap(0);
        assertEquals("home", network.getString("SSID"));
        assertEquals("18:fe:34:aa:bb:cc", network.getString("BSSID"));
        assertEquals("[WPA2-PSK-CCMP]", network.getString("capabilities"));
        assertEquals(2437, network.getInt("frequency"));
        assertEquals(-50, network.getInt("level"));
    }

    @Test
    public void jumpToWifiSettingsOpensThem() {
        module.jumpToWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void broadcastsBecomeEventsOnlyWhileResumed() {
        reactContext.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        reactContext.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ReadableMap info = connectionInfo();
        verify(emitter).emit("wifiStateChange", true);
        verify(emitter).emit("connectionInfoChange", info);

        reactContext.onHostPause();
        reactContext.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        reactContext.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        verifyNoMoreInteractions(emitter);
    }
}
