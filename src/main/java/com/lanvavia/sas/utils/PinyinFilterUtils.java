/*
 * Turns goods titles into upper-case initials and filters a goods list by typed initials. The
 * initials are looked up in a cache keyed by goods id, which the caller fills beforehand with
 * getAllInitials, so filtering does no pinyin conversion itself.
 */
package com.lanvavia.sas.utils;

import com.lanvavia.sas.bean.GrouponGoodsBean;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/** 按拼音首字母过滤商品 */
public final class PinyinFilterUtils {

    private PinyinFilterUtils() {
    }

    /** Upper-case initials of every character: 苹果 gives "PG"; letters and digits stay as they are. */
    public static String getAllInitials(String title) {
        StringBuilder initials = new StringBuilder();
        if (title == null) {
            return "";
        }
        for (char c : title.toCharArray()) {
            // pinyin4j returns null for characters that are not Chinese, which sends them to the
            // letter-or-digit branch.
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin != null && pinyin.length > 0 && !pinyin[0].isEmpty()) {
                // Only the first reading of a character with several readings is used, and only
                // its first letter.
                initials.append(pinyin[0].charAt(0));
            } else if (Character.isLetterOrDigit(c)) {
                initials.append(c);
            }
        }
        // Locale.ROOT keeps the upper-casing the same whatever the device language is.
        return initials.toString().toUpperCase(Locale.ROOT);
    }

    /** Goods whose initials (cache, keyed by goods id) contain the input, ignoring case. */
    public static ArrayList<GrouponGoodsBean.GrouponGoodsModel> filterByInitials(
            ArrayList<GrouponGoodsBean.GrouponGoodsModel> all, Map<String, String> cache, String input) {
        ArrayList<GrouponGoodsBean.GrouponGoodsModel> matched = new ArrayList<>();
        // The input must not be null. An empty input is contained in every string, so every goods
        // item with a cached entry matches.
        String wanted = input.toUpperCase(Locale.ROOT);
        for (GrouponGoodsBean.GrouponGoodsModel model : all) {
            // Goods missing from the cache never match, whatever the input.
            String initials = cache.get(model.getId());
            if (initials != null && initials.contains(wanted)) {
                matched.add(model);
            }
        }
        return matched;
    }
}
