/*
 * Plain holder of update settings with defaults (save name "update", notification and toast on);
 * the always-show flags and server version name are only set.
 */
package model;

/**
 * Stand-in for UpdateAppUtils' UpdateConfig (not on Maven Central): where the downloaded APK is
 * saved and how the update is offered.
 */
public class UpdateConfig {
    private boolean alwaysShow;
    private boolean alwaysShowDownLoadDialog;
    private boolean force;
    private String apkSaveName = "update";
    private String apkSavePath;
    private boolean showNotification = true;
    private boolean showDownloadingToast = true;
    private String serverVersionName;

    public void setAlwaysShow(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
    }

    public void setAlwaysShowDownLoadDialog(boolean alwaysShowDownLoadDialog) {
        this.alwaysShowDownLoadDialog = alwaysShowDownLoadDialog;
    }

    public void setForce(boolean force) {
        this.force = force;
    }

    public boolean isForce() {
        return force;
    }

    public void setApkSaveName(String apkSaveName) {
        this.apkSaveName = apkSaveName;
    }

    public String getApkSaveName() {
        return apkSaveName;
    }

    public void setApkSavePath(String apkSavePath) {
        this.apkSavePath = apkSavePath;
    }

    public String getApkSavePath() {
        return apkSavePath;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public void setShowDownloadingToast(boolean showDownloadingToast) {
        this.showDownloadingToast = showDownloadingToast;
    }

    public boolean isShowDownloadingToast() {
        return showDownloadingToast;
    }

    public void setServerVersionName(String serverVersionName) {
        this.serverVersionName = serverVersionName;
    }
}
