/*
 * Creates the EyesApplication delegate, which does all of the app's startup work.
 */
package com.xiaomi.lens;

import miui.external.Application;
import miui.external.ApplicationDelegate;

public class MiuiApplication extends Application {
    @Override
    public ApplicationDelegate onCreateApplicationDelegate() {
        return new EyesApplication();
    }
}
