package com.lxj.xpopup.core;

import android.app.Dialog;

/**
 * Stand-in for XPopup's BasePopupView: a popup shown as a platform dialog.
 */
public class BasePopupView {
    private final Dialog dialog;

    public BasePopupView(Dialog dialog) {
        this.dialog = dialog;
    }

    public BasePopupView show() {
        dialog.show();
        return this;
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
