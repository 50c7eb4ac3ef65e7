/*
 * Checks CollectorUtils.isInMonitoringTime with HH:mm windows built around the current clock, so
 * each case holds whenever the test runs. A window whose end is earlier than its start wraps past
 * midnight, and an empty start with a null end counts as inside.
 */
package com.mitator.fresh.data.collector.client.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class CollectorUtilsTest {

    /**
     * The long factor keeps minutes * 60000 from overflowing int. Negative minutes give a time in
     * the past.
     */
    private static String inMinutes(int minutes) {
        return new SimpleDateFormat("HH:mm").format(new Date(System.currentTimeMillis() + minutes * 60_000L));
    }

    @Test
    public void monitoringWindowIncludingOverMidnight() {
        assertTrue(CollectorUtils.isInMonitoringTime(inMinutes(-60), inMinutes(60)));
        assertFalse(CollectorUtils.isInMonitoringTime(inMinutes(60), inMinutes(120)));
        // a window whose end lies before its start runs over midnight
        assertTrue(CollectorUtils.isInMonitoringTime(inMinutes(60), inMinutes(30)));
        // This window runs from 30 minutes ahead, past midnight, to 30 minutes ago, so it covers
        // every time except now.
        assertFalse(CollectorUtils.isInMonitoringTime(inMinutes(30), inMinutes(-30)));
        assertTrue(CollectorUtils.isInMonitoringTime("", null));
    }
}
