/*
 * Tests CAPrintCommon with two connectors: one whose USB device connects in the test environment,
 * and one whose COM1 device does not. The print test reads what a job appended to the file named
 * by AUTOREPLYPRINT_OUTPUT. That file holds a text form of the bitmap rows followed by the feed
 * and cut steps.
 */
package com.bratatix.autoreplyprint.caprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CAPrintCommonTest {

    /**
     * The connection is asserted, so any test using this helper fails at once when no printer is
     * found.
     */
    private static CAPrinterConnector connected() {
        CAPrinterConnector connector = new CAPrinterConnector();
        assertTrue(connector.connectPrinter(new CAPrinterDevice("USB", "VID:0x4B43,PID:0x3830")));
        return connector;
    }

    private static Bitmap label() {
        Bitmap bitmap = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void bitmapJobIsWrittenWhole() throws Exception {
        Path out = Paths.get(System.getenv("AUTOREPLYPRINT_OUTPUT"));
        // Only the bytes written after this point are compared, because the file may already hold
        // earlier output.
        long before = Files.exists(out) ? Files.size(out) : 0;
        // Row 0 is black on its left half, row 1 is white, and row 2 is black on its right half;
        // the expected text shows black as # and white as a dot.
        Bitmap bitmap = Bitmap.createBitmap(16, 3, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int x = 0; x < 8; x++) {
            bitmap.setPixel(x, 0, Color.BLACK);
            bitmap.setPixel(x + 8, 2, Color.BLACK);
        }
        assertTrue(CAPrintCommon.printBitmap(connected(), bitmap, 0, 0, CAPrintCommon.CAPaperTypeMarkPaper, 1,
                100, 8, true, 2.5, CAPrintCommon.CACutterFullCutPaper, 0));
        byte[] file = Files.readAllBytes(out);
        String printed = new String(file, (int) before, file.length - (int) before, StandardCharsets.US_ASCII);
        assertEquals("BITMAP 16 3\n########........\n................\n........########\nFEED 20\nCUT\n", printed);
    }

    @Test
    public void withoutAPrinterJobsFail() {
        // After the failed connect, every call returns its failure value: null for status and
        // resolution, false for printing, and -1 for the battery level.
        CAPrinterConnector connector = new CAPrinterConnector();
        assertFalse(connector.connectPrinter(new CAPrinterDevice("USB", "COM1")));
        assertNull(CAPrintCommon.getPrinterStatus(connector));
        assertNull(CAPrintCommon.getPrinterResolution(connector));
        assertFalse(CAPrintCommon.printBitmap(connector, label(), 0, 0, CAPrintCommon.CAPaperTypeSerialPaper, 0,
                0, -1, false, 0, CAPrintCommon.CACutterNoCutPaper, 0));
        assertEquals(-1, CAPrintCommon.queryPrinterBatteryLevel(connector));
    }
}
