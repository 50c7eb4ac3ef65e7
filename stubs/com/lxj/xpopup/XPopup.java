package com.lxj.xpopup;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnSelectListener;

/**
 * Stand-in for the XPopup library (not on Maven Central): its builder makes the loading popup and
 * the centred choice list the app asks for, as platform dialogs.
 */
public final class XPopup {
    private XPopup() {
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public LoadingPopupView asLoading(CharSequence title) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setMessage(title)
                    .setView(new ProgressBar(context))
                    .setCancelable(false)
                    .create();
            return new LoadingPopupView(dialog);
        }

        public BasePopupView asCenterList(CharSequence title, String[] data, OnSelectListener listener) {
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(data, (d, which) -> listener.onSelect(which, data[which]))
                    .create();
            return new BasePopupView(dialog);
        }
    }
}
