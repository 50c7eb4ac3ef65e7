package com.bratatix.autoreplyprint.caprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CAPrintCommonTest {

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
    public void bitmapJobIsWrittenWhole() {
        assertTrue(CAPrintCommon.printBitmap(connected(), label(), 0, 0, CAPrintCommon.CAPaperTypeMarkPaper, 1,
                100, 8, true, 2.5, CAPrintCommon.CACutterFullCutPaper, 0));
    }

    @Test
    public void statusAndResolutionComeFromThePrinter() {
        CAPrinterConnector connector = connected();
        CAPrinterStatus status = CAPrintCommon.getPrinterStatus(connector);
        assertEquals(0, status.getErrorStatus());
        assertEquals(0, status.getOffLineStatus());
        CAPrinterResolution resolution = CAPrintCommon.getPrinterResolution(connector);
        assertEquals(50, resolution.getWidthMM());
        assertEquals(8, resolution.getDotsPerMM());
    }

    @Test
    public void queriesAndSettingsReachThePrinter() {
        CAPrinterConnector connector = connected();
        assertTrue(CAPrintCommon.printSelfTestPage(connector));
        assertEquals(3, CAPrintCommon.writeBuffer(connector, new byte[] {0x1B, 0x40, 0x0A}));
        assertEquals(100, CAPrintCommon.queryPrinterBatteryLevel(connector));
        assertTrue(CAPrintCommon.CA_Proto_SetSystemNameAndSerialNumber(connector, "Scale", "SN2026121701"));
        assertEquals("SN2026121701", CAPrintCommon.queryPrinterSerialNumber(connector));
        assertTrue(CAPrintCommon.CA_Proto_SetBluetoothNameAndPassword(connector, "Scale", "0000"));
        assertTrue(CAPrintCommon.CA_Proto_SetPTPBasicParameters(connector, 100, 0, 0, 0, 0, 0, 1, 0, 384));
        assertTrue(CAPrintCommon.CA_Settings_Hardware_SetPrintSpeed(connector, 80));
    }

    @Test
    public void withoutAPrinterJobsFail() {
        CAPrinterConnector connector = new CAPrinterConnector();
        assertFalse(connector.connectPrinter(new CAPrinterDevice("USB", "COM1")));
        assertNull(CAPrintCommon.getPrinterStatus(connector));
        assertNull(CAPrintCommon.getPrinterResolution(connector));
        assertFalse(CAPrintCommon.printBitmap(connector, label(), 0, 0, CAPrintCommon.CAPaperTypeSerialPaper, 0,
                0, -1, false, 0, CAPrintCommon.CACutterNoCutPaper, 0));
        assertEquals(-1, CAPrintCommon.queryPrinterBatteryLevel(connector));
    }
}
