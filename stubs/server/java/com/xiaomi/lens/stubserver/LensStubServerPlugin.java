/*
 * Part of the test stand-in for the app's servers (see LensStubServer): starts it before
 * Robolectric creates each test's Application, so the app's HttpUtils client (built once, with the
 * trust store in force at that moment) always trusts the stand-in, whatever order test classes run
 * in. Robolectric finds it through the service file
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin on the test class path.
 */
package com.xiaomi.lens.stubserver;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public final class LensStubServerPlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            LensStubServer.start();
        } catch (IllegalStateException e) {
            // Another JVM on this machine holds the ports: tests that need no server still run.
            System.err.println("LensStubServerPlugin: " + e.getMessage());
        }
    }
}
