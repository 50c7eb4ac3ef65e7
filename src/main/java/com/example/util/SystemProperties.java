package com.example.util;

public class SystemProperties {

    /**
     * Hidden-string hook of the SDK: the callers' literals were blanked, so the text is returned
     * as it is.
     */
    public static String decode(String s) {
        return s;
    }
}
