/*
 * Binds groupon goods models into list rows: the title, the price followed by the currency unit
 * string, and an image that Glide loads or that is hidden when the image address is empty.
 * loadMoreData appends later pages through addData and keeps the public isLoading and hasMore
 * flags; once a null or empty page arrives, hasMore stays false and later pages are dropped.
 */
package com.lanvavia.sas.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.lanvavia.sas.R;
import com.lanvavia.sas.bean.GrouponGoodsBean;

import java.util.List;

public class GrouponGoodsAdapter extends BaseQuickAdapter<GrouponGoodsBean.GrouponGoodsModel, BaseViewHolder> {

    /**
     * Set and cleared inside one loadMoreData call, so other code sees true only while addData
     * runs.
     */
    public boolean isLoading = false;
    public boolean hasMore = true;

    public GrouponGoodsAdapter(Context context, int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, GrouponGoodsBean.GrouponGoodsModel item) {
        ImageView image = helper.getView(R.id.image);
        helper.setText(R.id.title, item.getTitle());
        helper.setText(R.id.price, item.getPrice()+mContext.getString(R.string.money_unit));

        if(TextUtils.isEmpty(item.getImage())){
            image.setVisibility(View.GONE);
        }else {
            // Rows are recycled, so visibility is restored here after an earlier item may have
            // hidden this view.
            image.setVisibility(View.VISIBLE);

            Glide.with(mContext)
                    .asBitmap()
                    .load(item.getImage())
                    .apply(new RequestOptions()
                            .format(DecodeFormat.PREFER_RGB_565)
                            .override(120, 120)   // 目标大小
                            .centerCrop() // 居中裁剪填充
                            .placeholder(R.mipmap.ic_launcher)      // 占位图（加载中显示）
                            .error(R.mipmap.ic_launcher))           // 错误图（加载失败显示）
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .into(image);
        }
    }

    /**
     * 加载更多数据
     */
    public void loadMoreData(List<GrouponGoodsBean.GrouponGoodsModel> newData) {
        // A null or empty page ends paging, and nothing in this class sets hasMore back to true.
        if (newData == null || newData.isEmpty()) {
            hasMore = false;
            isLoading = false;
            return;
        }

        if (!isLoading && hasMore) {
            isLoading = true;
            addData(newData);
            isLoading = false;
        }
    }
}
