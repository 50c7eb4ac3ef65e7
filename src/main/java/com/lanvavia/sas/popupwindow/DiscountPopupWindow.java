/*
 * Shows a full-screen keypad for a discount percent. Digit keys append to a text of at most three
 * characters, delete drops the last one and clear empties it. C closes without calling the
 * listener. D parses the text, rejects anything outside 1 to 100 with a toast, and otherwise
 * closes and passes the number on.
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
import android.widget.Toast;

import com.lanvavia.sas.R;

/**
 * Discount keypad: digits build a whole percent from 1 to 100; D confirms it to the listener, C
 * closes without a change.
 */
public class DiscountPopupWindow {
    /**
     * The array index is the digit the key types, so the order of these ids must stay 0 to 9.
     */
    private static final int[] DIGIT_KEYS = {R.id.btnNum_00, R.id.btnNum_01, R.id.btnNum_02, R.id.btnNum_03,
            R.id.btnNum_04, R.id.btnNum_05, R.id.btnNum_06, R.id.btnNum_07, R.id.btnNum_08, R.id.btnNum_09};
    private final Context context;
    private final PopupWindow popupWindow;

    public DiscountPopupWindow(Context context, String title,
                               PopupWindowOnClickListener.DiscountOnClickListener listener) {
        this.context = context;
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_discount, null);
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);
        ((TextView) popupView.findViewById(R.id.title_tv)).setText(title);
        TextView value = popupView.findViewById(R.id.zhekou_tv);
        for (int digit = 0; digit < DIGIT_KEYS.length; digit++) {
            // Each key's lambda captures its own digit text from this iteration.
            String text = String.valueOf(digit);
            popupView.findViewById(DIGIT_KEYS[digit]).setOnClickListener(v -> {
                // The three-character cap limits input to 999 at most; values above 100 are caught
                // only when D is pressed.
                if (value.length() < 3) {
                    value.setText(value.getText().toString() + text);
                }
            });
        }
        popupView.findViewById(R.id.btnNum_del).setOnClickListener(v -> {
            String s = value.getText().toString();
            // Deleting on an empty text leaves it empty instead of calling substring with a
            // negative end.
            value.setText(s.isEmpty() ? s : s.substring(0, s.length() - 1));
        });
        popupView.findViewById(R.id.btnNum_Clear).setOnClickListener(v -> value.setText(""));
        popupView.findViewById(R.id.btnNum_C).setOnClickListener(v -> popupWindow.dismiss());
        popupView.findViewById(R.id.btnNum_D).setOnClickListener(v -> {
            String s = value.getText().toString();
            // An empty text becomes 0, which fails the range check below, so confirming with
            // nothing typed only shows the toast.
            int percent = s.isEmpty() ? 0 : Integer.parseInt(s);
            // For example "050" parses to 50 and passes; "000" gives 0 and "150" gives 150, and
            // both are refused.
            if (percent < 1 || percent > 100) {
                Toast.makeText(context, R.string.Valid_discount_format_only, Toast.LENGTH_SHORT).show();
                return;
            }
            // The popup closes before the listener runs. The listener gets the parsed number back
            // as text, so leading zeros are dropped ("050" arrives as "50").
            popupWindow.dismiss();
            listener.onClick(String.valueOf(percent));
        });
    }

    public void show() {
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
