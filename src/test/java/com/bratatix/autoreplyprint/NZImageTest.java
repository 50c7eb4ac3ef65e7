/*
 * Compresses a bitmap to JBIG data, decodes it again, and requires every pixel to come back
 * unchanged.
 */
package com.bratatix.autoreplyprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NZImageTest {

    @Test
    public void jbigDataDecodesToTheSameBitmap() {
        Bitmap source = Bitmap.createBitmap(40, 10, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        // Row y is black from x 5 to 19+y, so the shape slants out to x 26 in row 7; a lossy or
        // shifted decode would change pixels.
        for (int y = 2; y < 8; y++) {
            for (int x = 5; x < 20 + y; x++) {
                source.setPixel(x, y, Color.BLACK);
            }
        }
        byte[] jbig = NZImage.NZImageHelper.CompressBitmapToJBIGData(source, 3);
        Bitmap decoded = NZImage.NZImageHelper.DecodeBitmapFromJBIGData(jbig, 9, 0);

        // All 40 x 10 = 400 pixels are compared. Reading 10 rows with getPixels also requires the
        // decoded bitmap to have at least 10 rows.
        assertEquals(40, decoded.getWidth());
        int[] expected = new int[400];
        int[] actual = new int[400];
        source.getPixels(expected, 0, 40, 0, 0, 40, 10);
        decoded.getPixels(actual, 0, 40, 0, 0, 40, 10);
        assertArrayEquals(expected, actual);
    }
}
