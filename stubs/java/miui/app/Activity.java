// Stand-in for the host SDK's miui.app.Activity (the system-themed Activity base class): a plain
// android.app.Activity.
package miui.app;

public class Activity extends android.app.Activity {
}
