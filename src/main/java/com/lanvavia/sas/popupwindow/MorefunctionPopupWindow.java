/*
 * Shows a full-screen menu of three buttons over the activity. Each button closes the menu and
 * passes its fixed code to the listener, and the caller decides what the code does. The pre-pack
 * label shows the mode as it stood when the menu was built.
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
import com.lanvavia.sas.utils.UserUtils;

/** More-functions menu: 1 scale serial port, 2 language, 3 pre-pack mode on/off. */
public class MorefunctionPopupWindow {
    private final Context context;
    private final PopupWindow popupWindow;

    public MorefunctionPopupWindow(Context context, PopupWindowOnClickListener.ItemOnClickListener listener) {
        this.context = context;
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_more_function, null);
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);
        ((TextView) popupView.findViewById(R.id.prepack_mode_tv)).setText(UserUtils.getInstance().isPrePackMode()
                ? R.string.pre_pack_mode_on : R.string.pre_pack_mode_off);
        // The position in this array fixes the code each button sends, 1 to 3, so reordering it
        // changes which action a button triggers.
        int[] buttons = {R.id.chengchuankou_btn, R.id.yuyangshezhi_btn, R.id.prepack_mode_btn};
        for (int i = 0; i < buttons.length; i++) {
            // Copied into a per-iteration local so each lambda keeps its own code instead of the
            // loop variable.
            int type = i + 1;
            popupView.findViewById(buttons[i]).setOnClickListener(v -> {
                // The menu closes before the listener runs, so the chosen action can open its own
                // popup.
                popupWindow.dismiss();
                listener.onClick(type);
            });
        }
    }

    public void show() {
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
