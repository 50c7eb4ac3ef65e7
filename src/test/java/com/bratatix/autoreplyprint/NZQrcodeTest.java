/*
 * Checks the size and module layout of the QR bitmap built for a short PLU text.
 */
package com.bratatix.autoreplyprint;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NZQrcodeTest {

    @Test
    public void qrcodeBitmapIsScaledAndPadded() {
        // The text gives a 21-module code. At 4 pixels per module plus an 8-pixel margin on each
        // side, the width is 16 + 84 = 100.
        int modules = NZQrcode.INSTANCE.CP_Qrcode_GetQrcodeWidth("PLU:88", -1, 1);
        Bitmap qr = NZQrcode.NZQrcodeHelper.GetQrcodeBitmap("PLU:88", -1, 1, 4, 8);
        assertEquals(21, modules);
        assertEquals(8 * 2 + 4 * modules, qr.getWidth());
        // (7,7) is the last margin pixel. (8,8), (12,12) and (16,16) start the first three modules
        // along the diagonal.
        assertEquals(Color.WHITE, qr.getPixel(7, 7));
        // The finder pattern: a dark outer ring, then a light one.
        assertEquals(Color.BLACK, qr.getPixel(8, 8));
        assertEquals(Color.WHITE, qr.getPixel(12, 12));
        assertEquals(Color.BLACK, qr.getPixel(16, 16));
    }
}
