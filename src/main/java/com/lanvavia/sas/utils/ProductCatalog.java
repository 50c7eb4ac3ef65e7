/*
 * Holds the loaded goods list and answers lookups on it: by id through a map, by sn substring or
 * exact sn, and by membership in a comma-separated category list. The list passed in is kept by
 * reference and returned as is by getAllItems. The id map is built only in the constructor, so
 * later changes to the list reach the sn and category filters but not matchAiCodes. The
 * pinyin-initials cache stays null until rebuildPinyinCache is called.
 */
package com.lanvavia.sas.utils;

import android.text.TextUtils;

import com.lanvavia.sas.bean.GrouponGoodsBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品列表与过滤
 */
public final class ProductCatalog {

    private final ArrayList<GrouponGoodsBean.GrouponGoodsModel> allItems;
    /**
     * Blank ids are left out of the map, and with duplicate ids the later item wins.
     */
    private final Map<String, GrouponGoodsBean.GrouponGoodsModel> bySkuId = new HashMap<>();
    /** 按品名计算的全字母拼音缩写缓存，键为商品 id */
    private Map<String, String> pinyinCache;

    public ProductCatalog(ArrayList<GrouponGoodsBean.GrouponGoodsModel> allItems) {
        // A null list becomes an empty list, so the filters never need a null check.
        this.allItems = allItems != null ? allItems : new ArrayList<>();
        rebuildSkuIndex();
    }

    public ArrayList<GrouponGoodsBean.GrouponGoodsModel> getAllItems() {
        return allItems;
    }

    public Map<String, String> getPinyinCache() {
        return pinyinCache;
    }

    public void rebuildPinyinCache() {
        // Capacity is twice the item count with a minimum of 16, so 100 items give 200. The
        // finished map replaces the field in a single assignment, so a map obtained earlier from
        // getPinyinCache stays complete.
        Map<String, String> cache = new HashMap<>(Math.max(16, allItems.size() * 2));
        for (GrouponGoodsBean.GrouponGoodsModel model : allItems) {
            cache.put(model.getId(), PinyinFilterUtils.getAllInitials(model.getTitle()));
        }
        pinyinCache = cache;
    }

    private void rebuildSkuIndex() {
        bySkuId.clear();
        for (GrouponGoodsBean.GrouponGoodsModel model : allItems) {
            if (TextUtils.isEmpty(model.getId())) {
                continue;
            }
            bySkuId.put(model.getId(), model);
        }
    }

    /**
     * Results follow the order of codes. A repeated code repeats its item, while null or unknown
     * codes are skipped.
     */
    public List<GrouponGoodsBean.GrouponGoodsModel> matchAiCodes(List<String> codes) {
        List<GrouponGoodsBean.GrouponGoodsModel> matched = new ArrayList<>();
        if (codes == null) {
            return matched;
        }
        for (String code : codes) {
            GrouponGoodsBean.GrouponGoodsModel goods = bySkuId.get(code);
            if (goods != null) {
                matched.add(goods);
            }
        }
        return matched;
    }

    /**
     * Case-sensitive substring match. An empty query returns an empty list, not every item.
     */
    public ArrayList<GrouponGoodsBean.GrouponGoodsModel> filterBySn(String inputText) {
        ArrayList<GrouponGoodsBean.GrouponGoodsModel> condition = new ArrayList<>();
        if (TextUtils.isEmpty(inputText)) {
            return condition;
        }
        for (GrouponGoodsBean.GrouponGoodsModel model : allItems) {
            if (TextUtils.isEmpty(model.getSn())) {
                continue;
            }
            if (model.getSn().contains(inputText)) {
                condition.add(model);
            }
        }
        return condition;
    }

    /**
     * Unlike filterBySn, an empty argument is not special-cased; a null sn simply matches nothing.
     */
    public ArrayList<GrouponGoodsBean.GrouponGoodsModel> filterByExactSn(String sn) {
        ArrayList<GrouponGoodsBean.GrouponGoodsModel> condition = new ArrayList<>();
        for (GrouponGoodsBean.GrouponGoodsModel model : allItems) {
            if (TextUtils.isEmpty(model.getSn())) {
                continue;
            }
            if (model.getSn().equals(sn)) {
                condition.add(model);
            }
        }
        return condition;
    }

    /**
     * An empty id returns a copy of every item. Otherwise each item's list is split on commas and
     * trimmed, so "3, 12,7" matches "12". The break stops an item from being added twice.
     */
    public ArrayList<GrouponGoodsBean.GrouponGoodsModel> filterByCategoryId(String categoryId) {
        ArrayList<GrouponGoodsBean.GrouponGoodsModel> condition = new ArrayList<>();
        if (TextUtils.isEmpty(categoryId)) {
            condition.addAll(allItems);
            return condition;
        }
        for (GrouponGoodsBean.GrouponGoodsModel model : allItems) {
            String category_ids = model.getCategory_ids();
            if (category_ids == null) {
                continue;
            }
            String[] split = category_ids.split(",");
            for (String s : split) {
                if (categoryId.equals(s.trim())) {
                    condition.add(model);
                    break;
                }
            }
        }
        return condition;
    }
}
