/*
 * Builds and shows a dialog with a letter keypad and passes each key press to a callback from the
 * caller, so the caller keeps the text being edited. Three letter rows are built in one loop, and
 * the last row adds a shift key that switches case for every letter key and a backspace key. Every
 * key button goes through one styling method, and action keys only change its text size. Sizes are
 * converted from dp using the screen density.
 */
package com.lanvavia.sas.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import com.lanvavia.sas.R;

import java.util.Locale;

/**
 * 登录页英文字母键盘。
 */
public final class AlphanumericKeyboardDialog {

    /**
     * Only static use; no instances are made.
     */
    private AlphanumericKeyboardDialog() {
    }

    /**
     * Receives single characters with their case already applied, and backspace requests; the
     * dialog stores no text of its own.
     */
    public interface Callback {
        void onCharacter(String ch);

        void onBackspace();
    }

    public static void show(Activity activity, Callback callback) {
        // Returns without showing anything for a null or finishing activity or a null callback.
        if (activity == null || activity.isFinishing() || callback == null) {
            return;
        }
        // A one-element array holds the shift state because lambdas can only capture effectively
        // final locals. The shift key and every letter key share this one cell, and it starts
        // lowercase on each show.
        boolean[] upper = new boolean[]{false};

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 16);
        root.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.login_alpha_keyboard_title));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setTextColor(Color.BLACK);
        root.addView(title);

        String[] rows = new String[]{"qwertyuiop", "asdfghjkl", "zxcvbnm"};
        for (int r = 0; r < rows.length; r++) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowLp.topMargin = dp(activity, 8);
            row.setLayoutParams(rowLp);

            // Only the last row gets shift before its letters and backspace after them.
            if (r == 2) {
                AppCompatButton shift = buildActionKey(activity, "A");
                shift.setOnClickListener(v -> {
                    upper[0] = !upper[0];
                    // The label shows the case the next tap switches to: "A" while lowercase, "a"
                    // while uppercase.
                    shift.setText(upper[0] ? "a" : "A");
                });
                row.addView(shift, flexParams(1.2f));
            }

            for (char c : rows[r].toCharArray()) {
                AppCompatButton key = buildLetterKey(activity, String.valueOf(c));
                key.setOnClickListener(v -> {
                    String raw = String.valueOf(c);
                    // Locale.ROOT makes uppercasing the same under every device locale, so "i"
                    // always becomes "I".
                    String out = upper[0] ? raw.toUpperCase(Locale.ROOT) : raw;
                    callback.onCharacter(out);
                });
                row.addView(key, flexParams(1f));
            }

            if (r == 2) {
                AppCompatButton del = buildBackspaceKey(activity);
                del.setOnClickListener(v -> callback.onBackspace());
                row.addView(del, flexParams(1.2f));
            }

            root.addView(row);
        }

        TextView hint = new TextView(activity);
        hint.setText(activity.getString(R.string.login_alpha_keyboard_hint));
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setTextColor(Color.GRAY);
        LinearLayout.LayoutParams hintLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        hintLp.topMargin = dp(activity, 10);
        hint.setLayoutParams(hintLp);
        root.addView(hint);

        // The done button only dismisses; characters were already delivered key by key.
        new AlertDialog.Builder(activity)
                .setView(root)
                .setPositiveButton(activity.getString(R.string.login_alpha_keyboard_done),
                        (d, w) -> d.dismiss())
                .show();
    }

    /**
     * Zero width plus a weight makes the row divide its width by weight. The last row has 7
     * letters at 1 plus shift and backspace at 1.2, a total of 9.4, so each letter gets about 10.6
     * percent. The 4-unit side margins are raw pixels, not dp.
     */
    private static LinearLayout.LayoutParams flexParams(float weight) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        lp.setMargins(4, 0, 4, 0);
        return lp;
    }

    private static AppCompatButton buildLetterKey(Activity activity, String text) {
        AppCompatButton b = new AppCompatButton(activity, null, androidx.appcompat.R.attr.borderlessButtonStyle);
        b.setText(text);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(activity, 58));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        b.setBackgroundResource(R.drawable.login_key_btn_selector);
        // Both tint lists are cleared so the selector drawable shows its own colours instead of a
        // theme tint.
        b.setBackgroundTintList(null);
        b.setSupportBackgroundTintList(null);
        b.setTextColor(0xFF111827);
        return b;
    }

    /**
     * Uses letter-key styling but with smaller 18sp text for the shift label.
     */
    private static AppCompatButton buildActionKey(Activity activity, String text) {
        AppCompatButton b = buildLetterKey(activity, text);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        return b;
    }

    /**
     * Uses letter-key styling with a larger 28sp glyph.
     */
    private static AppCompatButton buildBackspaceKey(Activity activity) {
        AppCompatButton b = buildLetterKey(activity, "\u232B");
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        return b;
    }

    /**
     * Multiplies by density and rounds: 16 dp is 32 px at density 2.0 and 24 px at 1.5.
     */
    private static int dp(Activity activity, int dp) {
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }
}
