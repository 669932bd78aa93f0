/*
 * Exposes the app's version name and version code to JavaScript as the constant versionInfo;
 * getConstants builds a one-entry map from getVersionInfo, which asks the PackageManager about
 * this app's own package.
 */
package com.alnelix.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;

import java.util.Map;

public class AppInfoModule extends ReactContextBaseJavaModule {

    public AppInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AppInfoModule";
    }

    @Override
    public Map<String,Object> getConstants() {
        return MapBuilder.of("versionInfo", this.getVersionInfo());
    }

    private WritableMap getVersionInfo() {
        WritableMap map;
        try {
            Context context = this.getReactApplicationContext();

            PackageManager packageManager = context.getPackageManager();
            // Flag 0 asks for no extra package details; a lookup failure or any other exception
            // goes to the catch below.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            map = Arguments.createMap();
            map.putString("versionName", packageInfo.versionName);
            map.putInt("versionCode", packageInfo.versionCode);
        } catch (Exception ignored) {
            // On failure the constant is still published, but JavaScript sees versionInfo as null
            // instead of a map.
            map = null;
        }
        return map;
    }
}
