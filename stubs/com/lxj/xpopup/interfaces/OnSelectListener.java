package com.lxj.xpopup.interfaces;

/**
 * Stand-in for XPopup's OnSelectListener: told the position and text of the chosen entry.
 */
public interface OnSelectListener {
    void onSelect(int position, String text);
}
