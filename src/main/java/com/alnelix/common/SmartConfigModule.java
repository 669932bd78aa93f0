/*
 * Runs Esptouch provisioning and resolves a JavaScript promise with the BSSIDs of the devices that
 * answered. config and cancel synchronize on the module and share mEsptouchTask, the single
 * current task, so starting a new run interrupts the old one. The blocking run happens on a worker
 * thread. Its result is then handled on the UI thread, which compares the task against the field
 * to tell whether it was replaced.
 */
package com.alnelix.common;

import android.app.Activity;

import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

public class SmartConfigModule extends ReactContextBaseJavaModule {

    /**
     * Current task, or null when idle or once its result has been claimed; read and written only
     * under the module lock.
     */
    private EsptouchTask mEsptouchTask = null;

    public SmartConfigModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "SmartConfigModule";
    }

    @ReactMethod
    public synchronized void config(String ssid, String bssid, String password, final int count, final Promise promise) {
        // Interrupting the old task makes its executeForResults return, and its promise is then
        // rejected as cancelled because the field no longer points to it.
        if (mEsptouchTask != null) {
            mEsptouchTask.interrupt();
            mEsptouchTask = null;
        }

        // Held in a final local so the worker and the UI callback check the task they started, not
        // whatever the field holds later.
        final EsptouchTask esptouchTask = new EsptouchTask(ssid, bssid, password, this.getCurrentActivity());
        mEsptouchTask = esptouchTask;

        new Thread() {
            @Override
            public void run() {
                // Blocks this worker thread until the task finishes or is interrupted; count is
                // how many device results are wanted.
                final List<IEsptouchResult> resultList = esptouchTask.executeForResults(count);
                Activity activity = SmartConfigModule.this.getCurrentActivity();
                // With no current activity there is no UI thread to post to, so the worker returns
                // without settling the promise.
                if (activity == null) {
                    return;
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the UI thread under the module's lock: if another config or
                        // cancel replaced this task meanwhile, this call is reported as cancelled.
                        synchronized (SmartConfigModule.this) {
                            if (esptouchTask != mEsptouchTask) {
                                promise.reject("smart config cancelled");
                                return;
                            }
                            // Clearing the field marks this run finished, so a later cancel does
                            // not interrupt a completed task.
                            mEsptouchTask = null;
                        }

                        // The first result holds the overall status; cancelled is tested before
                        // success so an interrupted run reports cancelled rather than failed.
                        IEsptouchResult firstResult = resultList.get(0);
                        if (firstResult.isCancelled()) {
                            promise.reject("smart config cancelled");
                            return;
                        }

                        if (!firstResult.isSuc()) {
                            promise.reject("smart config failed");
                            return;
                        }

                        WritableArray devArray = Arguments.createArray();
                        // Each result becomes {BSSID: ...}; two responding devices give an array
                        // of two such maps.
                        for (IEsptouchResult result: resultList) {
                            WritableMap devObject = Arguments.createMap();
                            devObject.putString("BSSID", result.getBssid());
                            devArray.pushMap(devObject);
                        }
                        promise.resolve(devArray);
                    }
                });
            }
        }.start();
    }

    @ReactMethod
    public synchronized void cancel() {
        // Nulling the field also makes a pending run's UI callback reject with "smart config
        // cancelled".
        if (mEsptouchTask != null) {
            mEsptouchTask.interrupt();
            mEsptouchTask = null;
        }
    }

}
