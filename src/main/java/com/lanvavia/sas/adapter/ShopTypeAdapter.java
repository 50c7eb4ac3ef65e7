/*
 * Shows category names as a single-choice list. The row whose layout position equals index gets a
 * blue background and blue text, and every other row gets black text on a gray-line background;
 * setIndex moves the highlight by redrawing all rows.
 */
package com.lanvavia.sas.adapter;

import android.content.Context;
import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.sas.R;
import com.lanvavia.sas.bean.CategoryListBean;

public class ShopTypeAdapter extends BaseQuickAdapter<CategoryListBean.CategoryListModel, BaseViewHolder> {

    private Context context;
    /**
     * Starts at 1, so the second position is highlighted before setIndex is ever called.
     */
    public int index = 1;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
        notifyDataSetChanged();
    }

    public ShopTypeAdapter(Context context, int layoutResId) {
        super(layoutResId);
        this.context = context;
    }

    @Override
    protected void convert(BaseViewHolder helper, CategoryListBean.CategoryListModel item) {
        helper.setText(R.id.shop_type, item.getName());
        if(helper.getLayoutPosition() == index){
            helper.setBackgroundRes(R.id.item_shop_type_view, R.drawable.blue_bg2);
            helper.setTextColor(R.id.shop_type, Color.parseColor("#FF3B82F6"));
        }else {
            // Both branches set the text color and the background, so a recycled row loses an old
            // highlight.
            helper.setTextColor(R.id.shop_type, context.getResources().getColor(R.color.black));
            helper.setBackgroundRes(R.id.item_shop_type_view, R.drawable.gray_line_bg);
        }
    }
}
