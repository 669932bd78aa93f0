/*
 * Runs the module set under Robolectric with a React context wired to mocks. Each test gets a
 * fresh context, module list and emitter. The steps run in a fixed order: bridge stubs, context
 * initialization, display metrics, module creation and initialize, then an activity resume.
 * module() looks a started module up by class. The static Arguments mock is opened per test and
 * closed after it, because a second mockStatic of the same class on a thread fails while the first
 * is still open.
 */
package com.alnelix.common;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.facebook.react.uimanager.DisplayMetricsHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

/** Plays the parts of the RN host that can't run on a JVM, and starts the modules as RN does. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTest {

    /**
     * Events the modules send to JavaScript land on this mock, where the Wi-Fi test verifies them.
     */
    protected final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    protected ReactApplicationContext reactContext;
    protected Activity activity;
    protected List<NativeModule> modules;
    private MockedStatic<Arguments> arguments;

    @Before
    public void startHost() {
        // createMap and createArray now answer with Java-only collections, so module output can be
        // built on a JVM and compared by equality with JavaOnlyMap.of and JavaOnlyArray.of.
        arguments = mockStatic(Arguments.class);
        arguments.when(Arguments::createMap).thenAnswer(invocation -> new JavaOnlyMap());
        arguments.when(Arguments::createArray).thenAnswer(invocation -> new JavaOnlyArray());
        CatalystInstance catalystInstance = mock(CatalystInstance.class);
        // The queue configuration is stubbed before the context is initialized with this instance.
        doReturn(mock(ReactQueueConfiguration.class)).when(catalystInstance).getReactQueueConfiguration();
        // JavaScript modules fetched through the context come from this instance, so the events
        // the modules emit reach the emitter mock.
        doReturn(emitter).when(catalystInstance).getJSModule(RCTDeviceEventEmitter.class);

        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        reactContext.initializeWithInstance(catalystInstance);
        // Display metrics are loaded before the modules are created.
        DisplayMetricsHolder.initDisplayMetrics(reactContext);
        modules = new CommonPackage().createNativeModules(reactContext);
        for (NativeModule module : modules) {
            module.initialize();
        }
        // The resume comes after initialize, so modules already set up receive it, and the
        // activity becomes the context's current activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext.onHostResume(activity);
    }

    @After
    public void stopHost() {
        // Without this close, the next test's mockStatic of Arguments on this thread would fail.
        arguments.close();
    }

    protected <T extends NativeModule> T module(Class<T> type) {
        for (NativeModule module : modules) {
            if (type.isInstance(module)) {
                return type.cast(module);
            }
        }
        // Fails the test at once when a module class isn't among those the package created.
        throw new AssertionError(type.getSimpleName() + " not created");
    }
}
