/*
 * Checks that getBitmapPosPrintCmd packs a bitmap at one bit per pixel, with black pixels as set
 * bits, after a header.
 */
package com.bratatix.autoreplyprint;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyUtilsTest {

    @Test
    public void bitmapBecomesRasterBytes() {
        // Each 16-pixel row packs into 2 bytes. Row 0 is black on its left half, giving FF 00; row
        // 1 is black on its right half, giving 00 FF.
        Bitmap bitmap = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x + 8, 1, Color.BLACK);
        }
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0xFF, 0, 0, (byte) 0xFF},
                AutoReplyUtils.getBitmapPosPrintCmd(bitmap, 0, 0));
    }
}
