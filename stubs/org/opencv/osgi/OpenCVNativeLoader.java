package org.opencv.osgi;

import nu.pattern.OpenCV;

/**
 * Stand-in for OpenCV's native loader (see README). The served OpenCV jar keeps its native
 * library inside the jar, off java.library.path, so this loads it through the jar's own loader.
 */
public class OpenCVNativeLoader {

    public void init() {
        OpenCV.loadLocally();
    }
}
