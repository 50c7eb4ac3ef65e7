/*
 * Shows a full-screen message box centred over the activity. Both the confirm and the cancel
 * button only close the box; neither reports anything to the caller. The constructor builds
 * everything, and show puts it on screen.
 */
package com.lanvavia.sas.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvavia.sas.R;

/**
 * Message box: a hint title, the message and a confirm button; the cancel button only shows when
 * onlyConfirm is false.
 */
public class DeleteShopPopupWindow {
    private final Context context;
    private final PopupWindow popupWindow;

    public DeleteShopPopupWindow(Context context, String message, boolean onlyConfirm) {
        this.context = context;
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_delete_shop, null);
        // Focusable is true, so the popup takes touches and the Back key while shown.
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);
        ((TextView) popupView.findViewById(R.id.hint_tv)).setText(message);
        // Confirm only closes the box; a caller that needs to act on it has no callback here.
        popupView.findViewById(R.id.btn_queren).setOnClickListener(v -> popupWindow.dismiss());
        View cancel = popupView.findViewById(R.id.btn_quxiao);
        // With onlyConfirm true the cancel button is removed from the layout, not just hidden, so
        // confirm is the only way out.
        cancel.setVisibility(onlyConfirm ? View.GONE : View.VISIBLE);
        cancel.setOnClickListener(v -> popupWindow.dismiss());
    }

    public void show() {
        // The context must be an Activity, or the cast throws; its decor view anchors the popup in
        // the middle of the window.
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
