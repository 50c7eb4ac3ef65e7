package com.lxj.xpopup.impl;

import android.app.Dialog;

import com.lxj.xpopup.core.BasePopupView;

/**
 * Stand-in for XPopup's LoadingPopupView: a dialog with a spinner and a title.
 */
public class LoadingPopupView extends BasePopupView {
    public LoadingPopupView(Dialog dialog) {
        super(dialog);
    }
}
