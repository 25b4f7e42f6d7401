// Stand-in for the host SDK's miui.external.Application: an android.app.Application that creates
// its ApplicationDelegate (onCreateApplicationDelegate), attaches it to itself and hands it
// onCreate.
package miui.external;

import android.content.Context;

public abstract class Application extends android.app.Application {

    private static Application sInstance;

    private ApplicationDelegate mApplicationDelegate;

    public abstract ApplicationDelegate onCreateApplicationDelegate();

    // The running application; null before attachBaseContext. Used by the other host stand-ins
    // that have no Context of their own (miui.cta.CTAManager).
    public static Application getInstance() {
        return sInstance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
        mApplicationDelegate = onCreateApplicationDelegate();
        if (mApplicationDelegate != null) {
            mApplicationDelegate.attach(this);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (mApplicationDelegate != null) {
            mApplicationDelegate.onCreate();
        }
    }
}
