package com.mitator.recognition.bean;

/**
 * The host app: its name (the store's name) and version.
 */
public class SFAppInfo {
    public final String name;
    public final String version;

    public SFAppInfo(String name, String version) {
        this.name = name;
        this.version = version;
    }
}
