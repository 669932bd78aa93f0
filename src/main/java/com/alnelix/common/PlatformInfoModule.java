/*
 * Publishes the system status bar height, converted to density-independent pixels, as the
 * JavaScript constant statusBarHeight.
 */
package com.alnelix.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.PixelUtil;

import java.util.Map;

public class PlatformInfoModule extends ReactContextBaseJavaModule {

    public PlatformInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "PlatformInfoModule";
    }

    @Override
    public Map<String,Object> getConstants() {
        return MapBuilder.of("statusBarHeight", this.getStatusBarHeight());
    }

    private float getStatusBarHeight() {
        Context context = this.getReactApplicationContext();
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform defines no such dimension, which is why the
        // result is checked with id > 0.
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // On a density-3 screen a 72 px bar becomes 24 dp; with no resource or below KitKat the
        // constant is 0.
        return id > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                PixelUtil.toDIPFromPixel(resources.getDimensionPixelSize(id)) :
                0;
    }
}
