/*
 * Checks WeightPriceUtils' weight pricing and unit text: amounts are cut, not rounded, to two
 * decimals, unreadable numbers count as zero, and unit names match regardless of case.
 */
package com.lanvavia.sas.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeightPriceUtilsTest {

    @Test
    public void perKgAmountIsTruncatedToCents() {
        // 12.34 per kg for 300 g gives 3.702, which is truncated to 3.70.
        assertEquals(new BigDecimal("3.70"), WeightPriceUtils.calcAmount("12.34", "300", "KG"));
    }

    @Test
    public void per500gMultipliesBeforeDividing() {
        // 9.99 per 500 g for 1000 g: 9.99 × 1000 / 500 = 19.98 exactly.
        assertEquals(new BigDecimal("19.98"), WeightPriceUtils.calcAmount("9.99", "1000", "500g"));
    }

    @Test
    public void badNumbersCountAsZero() {
        assertEquals(new BigDecimal("0.00"), WeightPriceUtils.calcAmount("abc", "", "kg"));
    }

    @Test
    public void unitSuffixFollowsUnit() {
        assertTrue(WeightPriceUtils.isKgUnit("Kg"));
        assertFalse(WeightPriceUtils.isKgUnit(null));
        assertEquals("/kg", WeightPriceUtils.formatUnitSuffix("kg"));
        // A unit not recognised as kg, here jin, gets the /500g suffix.
        assertEquals("/500g", WeightPriceUtils.formatUnitSuffix("jin"));
    }
}
