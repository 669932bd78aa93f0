/*
 * Gives JavaScript Wi-Fi status: whether Wi-Fi is on, the current connection's SSID, BSSID, IP and
 * gateway, nearby scan results, and a way to open the system Wi-Fi settings. A broadcast receiver
 * is registered when the host resumes and unregistered when it pauses. While registered, it
 * forwards Wi-Fi state and network changes as the device events wifiStateChange and
 * connectionInfoChange. The event emitter is fetched in initialize, and the receiver uses it
 * whenever one of those broadcasts arrives.
 */
package com.alnelix.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

public class WifiManagerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    /**
     * System Wi-Fi service, fetched once in the constructor and used by every query and by the
     * receiver.
     */
    private WifiManager mWifiManager;
    private DeviceEventManagerModule.RCTDeviceEventEmitter mEventEmitter;
    private WifiBroadcastReceiver mWifiBroadcastReceiver;

    public WifiManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mWifiManager = (WifiManager) getReactApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiBroadcastReceiver = new WifiBroadcastReceiver();
    }

    @Override
    public void initialize() {
        // Lifecycle callbacks tie the receiver to the foreground: registered on resume,
        // unregistered on pause.
        getReactApplicationContext().addLifecycleEventListener(this);
        mEventEmitter = getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    @Override
    public void onHostResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The same receiver instance is registered on each resume and removed in onHostPause.
        getReactApplicationContext().registerReceiver(mWifiBroadcastReceiver, intentFilter);
    }

    @Override
    public void onHostPause() {
        getReactApplicationContext().unregisterReceiver(mWifiBroadcastReceiver);
    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public String getName() {
        return "WifiManagerModule";
    }

    @ReactMethod
    public void getWifiState(Promise promise) {
        promise.resolve(mWifiManager.isWifiEnabled());
    }

    @ReactMethod
    public void getConnectionInfo(Promise promise) {
        promise.resolve(getConnectionInfo());
    }

    /**
     * Used by both the promise method and the network-change event, so both send the same four-key
     * map.
     */
    private WritableMap getConnectionInfo() {
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();

        WritableMap connectionInfoObject = Arguments.createMap();
        // SSIDs are usually reported wrapped in double quotes; removeQuotation strips them.
        connectionInfoObject.putString("SSID", removeQuotation(wifiInfo.getSSID()));
        connectionInfoObject.putString("BSSID", wifiInfo.getBSSID());
        // Address and gateway come from the DHCP info rather than WifiInfo and are turned into
        // dotted strings by ipLongToString.
        connectionInfoObject.putString("ipAddress", ipLongToString(dhcpInfo.ipAddress));
        connectionInfoObject.putString("gateway", ipLongToString(dhcpInfo.gateway));
        return connectionInfoObject;
    }

    @ReactMethod
    public void getScanResults(Promise promise) {
        WritableArray wifiArray = Arguments.createArray();
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        for(ScanResult scanResult: scanResults) {
            // Networks with an empty SSID are left out; level is signal strength in dBm and
            // frequency is in MHz.
            if (!scanResult.SSID.equals("")) {
                WritableMap wifiObject = Arguments.createMap();
                wifiObject.putString("SSID", scanResult.SSID);
                wifiObject.putString("BSSID", scanResult.BSSID);
                wifiObject.putString("capabilities", scanResult.capabilities);
                wifiObject.putInt("frequency", scanResult.frequency);
                wifiObject.putInt("level", scanResult.level);
                wifiArray.pushMap(wifiObject);
            }
        }
        promise.resolve(wifiArray);
    }

    @ReactMethod
    public void jumpToWifiSettings() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Activity activity =  this.getReactApplicationContext().getCurrentActivity();
        // When no activity is current, the call does nothing and JavaScript gets no signal of it.
        if (activity != null)
            activity.startActivity(intent);
    }

    private class WifiBroadcastReceiver extends BroadcastReceiver {

        public WifiBroadcastReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The two filtered actions map one-to-one onto events: wifiStateChange carries a
            // boolean, connectionInfoChange the map from getConnectionInfo.
            if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                mEventEmitter.emit("wifiStateChange", mWifiManager.isWifiEnabled());
            }
            else if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                mEventEmitter.emit("connectionInfoChange", getConnectionInfo());
            }
        }
    }

    private static String removeQuotation(String s) {
        // Drops the first and last characters only when both are double quotes; hex SSIDs and
        // <unknown ssid> come back unchanged.
        return (
                s != null &&
                s.length() >= 2 &&
                s.startsWith("\"") && s.endsWith("\"")
                ) ? s.substring(1, s.length() - 1) : s;
    }

    // Converts an IPv4 address stored in little-endian int form to dotted notation
    private static String ipLongToString(int longIp) {
        return (longIp & 0xFF) + "." + ((longIp >> 8) & 0xFF) + "." + ((longIp >> 16) & 0xFF) + "." + ((longIp >> 24) & 0xFF);
    }

}
