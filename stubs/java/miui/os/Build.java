// Stand-in for the host SDK's miui.os.Build: device information the system provides, here the
// region, taken from the default locale's country.
package miui.os;

import java.util.Locale;

public class Build {

    public static String getRegion() {
        return Locale.getDefault().getCountry();
    }
}
