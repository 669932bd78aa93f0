/*
 * Checks, through the host that HostTest starts, what the package registers and two constants the
 * modules expose. The version test edits Robolectric's record of the app package before it reads
 * constants, then deletes the package to reach the failure path.
 */
package com.alnelix.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommonPackageTest extends HostTest {

    @Test
    public void createsTheFourModulesAndNoViewManager() {
        List<String> names = new ArrayList<>();
        for (NativeModule module : modules) {
            names.add(module.getName());
        }
        // The lists are compared element by element, so reordering the modules in CommonPackage
        // fails this test even when all four are present.
        assertEquals(Arrays.asList("AppInfoModule", "PlatformInfoModule", "SmartConfigModule", "WifiManagerModule"), names);
        assertTrue(new CommonPackage().createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void versionInfoIsTheAppsVersionOrNullWhenTheLookupFails() {
        PackageManager packageManager = reactContext.getPackageManager();
        // The shadow hands back the record it serves for later lookups, so the edits below are
        // seen by the module.
        PackageInfo packageInfo = shadowOf(packageManager).getInternalMutablePackageInfo(reactContext.getPackageName());
        packageInfo.versionName = "2.4.1";
        packageInfo.versionCode = 241;

        // getConstants is called again after the package is deleted, on the same instance, and
        // must then give a different answer, so the version has to be looked up on each call
        // rather than once.
        ReadableMap versionInfo = (ReadableMap) module(AppInfoModule.class).getConstants().get("versionInfo");
        assertEquals("2.4.1", versionInfo.getString("versionName"));
        assertEquals(241, versionInfo.getInt("versionCode"));

        // With the app's own package gone, the lookup fails and versionInfo is expected to be null
        // rather than an exception.
        shadowOf(packageManager).deletePackage(reactContext.getPackageName());
        assertNull(module(AppInfoModule.class).getConstants().get("versionInfo"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void statusBarHeightIsInDp() {
        // The expected 24f boxes to a Float and Float.equals rejects a Double or Integer, so the
        // constant has to be a float.
        assertEquals(24f, module(PlatformInfoModule.class).getConstants().get("statusBarHeight"));
    }
}
