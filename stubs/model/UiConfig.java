package model;

/**
 * Stand-in for UpdateAppUtils' UiConfig: the update dialog's style and its button text while
 * downloading.
 */
public class UiConfig {
    private String downloadingBtnText = "...";
    private String uiType;

    public void setDownloadingBtnText(String downloadingBtnText) {
        this.downloadingBtnText = downloadingBtnText;
    }

    public String getDownloadingBtnText() {
        return downloadingBtnText;
    }

    public void setUiType(String uiType) {
        this.uiType = uiType;
    }
}
