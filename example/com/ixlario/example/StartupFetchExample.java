/*
 * Drives the startup fetch module as the app's start would, but under Robolectric on a plain JVM.
 * It builds a host activity, wraps it in a React application context, creates the module through
 * its package and runs the start-up wave. It then registers one GET config for each non-empty
 * entry of the urls system property and prints what the callbacks return. Callbacks are delivered
 * through the main looper, so the loop pumps it until a value appears or 15 seconds pass. It ends
 * by printing a few fields of the default emulator detector config.
 */
package com.ixlario.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.aldelin.android.emulator.EmulatorDetectorConfig;
import com.aldelin.android.emulator.EmulatorDetectorConfigurator;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.ixlario.RNStartupFetchModule;
import com.ixlario.RNStartupFetchPackage;
import com.ixlario.stubs.ShadowArguments;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays the React Native app's part under Robolectric: fetches each URL of -Durls=URL1,URL2 through
 * RNStartupFetch and prints what JavaScript would get back. Run it with
 * mvn -B -q test -Dtest=StartupFetchExample -Durls=...
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class StartupFetchExample {

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        reactContext.onHostResume(activity);
        RNStartupFetchModule module =
                (RNStartupFetchModule) new RNStartupFetchPackage().createNativeModules(reactContext).get(0);
        // Must come before any registerConfig: the module tests show that registering first fails
        // with "makeAllRequests is not called in time".
        RNStartupFetchModule.makeAllRequests(activity);

        // An unset property gives one empty entry, which is skipped. Keys follow the entry's
        // position, so "a,,b" yields url1 and url3.
        String[] urls = System.getProperty("urls", "").split(",");
        for (int i = 0; i < urls.length; i++) {
            if (urls[i].isEmpty()) {
                continue;
            }
            String key = "url" + (i + 1);
            AtomicReference<Object> result = new AtomicReference<>();
            // On success the registration callback gets no arguments; on failure it gets the error
            // message, which is kept here.
            module.registerConfig(key, JavaOnlyMap.of("url", urls[i], "method", "get"), args -> {
                if (args.length > 0) {
                    result.set(args[0]);
                }
            });
            // compareAndSet leaves a registration error in place instead of overwriting it with
            // the fetch result.
            module.getResult(key, args -> result.compareAndSet(null, args[0]));
            long end = System.currentTimeMillis() + 15000;
            // If nothing arrives within 15000 ms, null is printed.
            while (result.get() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println(key + " " + urls[i] + " -> " + result.get());
        }

        EmulatorDetectorConfig config = new EmulatorDetectorConfigurator().getConfig();
        System.out.println("emulator detector score: " + config.score);
        System.out.println("emulator models: " + Arrays.toString(config.models));
        System.out.println("emulator devices: " + Arrays.toString(config.devices));
        System.out.println("emulator qemu sockets: " + Arrays.toString(config.qemuSockets));
    }
}
