/*
 * Shows a full-screen titled list of strings over the activity. Each row shows one string. Tapping
 * a row closes the popup and passes that row's position to the listener, so the caller maps it
 * back to its own list.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.sas.R;

import java.util.ArrayList;

/** A titled list; tapping an entry closes it and hands the entry's position to the listener. */
public class ListPopupWindow {
    private final Context context;
    private final PopupWindow popupWindow;

    public ListPopupWindow(Context context, String title, ArrayList<String> items,
                           PopupWindowOnClickListener.ItemOnClickListener listener) {
        this.context = context;
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_list, null);
        // Focusable is true, so the popup takes touches and the Back key while shown.
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, true);
        ((TextView) popupView.findViewById(R.id.title_tv)).setText(title);
        RecyclerView list = popupView.findViewById(R.id.recyclerView);
        list.setLayoutManager(new LinearLayoutManager(context));
        // Each string is bound into the tv_name view of the item_list row layout.
        BaseQuickAdapter<String, BaseViewHolder> adapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_list) {
            @Override
            protected void convert(BaseViewHolder helper, String item) {
                helper.setText(R.id.tv_name, item);
            }
        };
        // The position is the row's index in items, so the caller should index the same list it
        // passed in.
        adapter.setOnItemClickListener((a, view, position) -> {
            // The popup is dismissed before the callback runs, so the listener can open another
            // popup without stacking.
            popupWindow.dismiss();
            listener.onClick(position);
        });
        list.setAdapter(adapter);
        // The data is set after the adapter is attached, so the rows appear at once; an empty list
        // shows just the title.
        adapter.setNewData(items);
    }

    public void show() {
        // The context must be an Activity, or the cast throws.
        popupWindow.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }
}
