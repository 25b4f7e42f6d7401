// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader). The rest of OpenCV is the
// org.openpnp:opencv jar on the class path; initDebug loads its bundled native library for this
// machine through nu.pattern.OpenCV and reports whether that worked. It never throws.
package org.opencv.android;

public class OpenCVLoader {

    private static Boolean sLoaded;

    public static synchronized boolean initDebug() {
        if (sLoaded == null) {
            try {
                nu.pattern.OpenCV.loadLocally();
                sLoaded = true;
            } catch (Throwable t) {
                // e.g. no native build for this platform, or the library is already bound to
                // another class loader in this JVM.
                sLoaded = false;
            }
        }
        return sLoaded;
    }
}
