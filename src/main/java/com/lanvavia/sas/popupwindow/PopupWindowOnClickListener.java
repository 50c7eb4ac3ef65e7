package com.lanvavia.sas.popupwindow;

/** 弹窗回调 */
public interface PopupWindowOnClickListener {

    /** The discount typed, as whole-number percent text. */
    interface DiscountOnClickListener {
        void onClick(String s);
    }

    /** The position of the chosen list entry, or the code of the chosen menu entry. */
    interface ItemOnClickListener {
        void onClick(int index);
    }
}
