// Stand-in for the host SDK's miui.external.ApplicationDelegate: the object an
// miui.external.Application hands its lifecycle to. It is a ContextWrapper whose base is the real
// Application, so every Context call on the delegate goes to the application.
package miui.external;

import android.content.ContextWrapper;

public abstract class ApplicationDelegate extends ContextWrapper {

    private android.app.Application mApplication;

    public ApplicationDelegate() {
        super(null);
    }

    // Called by miui.external.Application from its attachBaseContext.
    void attach(android.app.Application application) {
        mApplication = application;
        attachBaseContext(application);
    }

    public android.app.Application getApplication() {
        return mApplication;
    }

    public void onCreate() {
    }

    public void registerActivityLifecycleCallbacks(android.app.Application.ActivityLifecycleCallbacks callback) {
        mApplication.registerActivityLifecycleCallbacks(callback);
    }
}
