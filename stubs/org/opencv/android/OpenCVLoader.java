// Stand-in for OpenCV's Android loader (org.opencv:opencv AAR), whose natives are Android-only: on this host the
// same OpenCV Java API comes from org.openpnp:opencv, and this loads that package's natives for the running OS/CPU.
package org.opencv.android;

public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                System.err.println("OpenCVLoader: " + t);
            }
        }
        return loaded;
    }
}
