/*
 * Computes the charge for weighed goods from price and weight given as text. The price is taken
 * per kilogram when the unit is "kg" and per 500 g for any other unit, and the divisors treat the
 * weight as grams.
 */
package com.lanvavia.sas.utils;

import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 秤重价格与金额（/kg：单价×重量÷1000；/500g：单价×重量÷500）。
 */
public final class WeightPriceUtils {

    private WeightPriceUtils() {}

    /** 是否 /kg 计价 */
    public static boolean isKgUnit(String unit) {
        return unit != null && unit.equalsIgnoreCase("kg");
    }

    /** unit 为 kg 时显示 /kg，否则 /500g */
    public static String formatUnitSuffix(String unit) {
        if (isKgUnit(unit)) {
            return "/kg";
        }
        return "/500g";
    }

    /**
     * 计算金额，结果截断保留两位小数。
     */
    public static BigDecimal calcAmount(String unitPriceStr, String weightStr, String unit) {
        BigDecimal p = safeDecimal(unitPriceStr);
        BigDecimal w = safeDecimal(weightStr);
        if (isKgUnit(unit)) {
            // Rounds to four places HALF_UP and then truncates to two. For example, 12.50 per kg
            // at 350 g gives 4.3750 and then 4.37, and 8.99 per 500 g at 123 g gives 2.2115 and
            // then 2.21.
            return p.multiply(w).divide(new BigDecimal("1000"), 4, RoundingMode.HALF_UP)
                    .setScale(2, RoundingMode.DOWN);
        }
        return p.multiply(w).divide(new BigDecimal("500"), 4, RoundingMode.HALF_UP)
                .setScale(2, RoundingMode.DOWN);
    }

    /**
     * Empty, null or unparseable text, including text with surrounding spaces, becomes zero, so a
     * bad input gives 0.00 instead of an exception.
     */
    private static BigDecimal safeDecimal(String s) {
        if (TextUtils.isEmpty(s)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
