/*
 * Registers the four native modules with React Native and supplies no view managers. The order of
 * the list is the order the test host starts the modules in and the order CommonPackageTest
 * asserts by name.
 */
package com.alnelix.common;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CommonPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new module instances bound to the given context, so each test host gets
        // its own set.
        return Arrays.<NativeModule>asList(
                new AppInfoModule(reactContext),
                new PlatformInfoModule(reactContext),
                new SmartConfigModule(reactContext),
                new WifiManagerModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
