/*
 * Carries a version name and an APK address, readable both as public fields and through the
 * accessors; setVersionName writes the capitalized field VersionName.
 */
package com.lanvavia.sas.bean;

public class VersionBean {
    public String VersionName;
    public String apkUrl;

    public String getVersionName() {
        return VersionName;
    }

    public void setVersionName(String versionName) {
        VersionName = versionName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }
}
