// Stand-in for the host SDK's miui.os.SystemProperties (system property reader). The host has no
// such properties, so every read answers the caller's default.
package miui.os;

public class SystemProperties {

    public static int getInt(String key, int def) {
        return def;
    }

    public static boolean getBoolean(String key, boolean def) {
        return def;
    }
}
