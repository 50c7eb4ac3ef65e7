package com.bratatix.autoreplyprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Pointer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoReplyPrintLabelTest {

    @Test
    public void weighedGoodsLabelReachesThePrinter() throws Exception {
        AutoReplyPrint p = AutoReplyPrint.INSTANCE;
        Pointer h = p.CP_Port_OpenUsb("VID:0x4B43,PID:0x3830", 1);
        assertTrue(p.CP_Port_IsOpened(h));
        Path out = Paths.get(System.getenv("AUTOREPLYPRINT_OUTPUT"));
        int before = Files.exists(out) ? (int) Files.size(out) : 0;

        // The calls LabelPrintHelper.printWeightLabel and PrintSnPopupWindow make, in their order.
        p.CP_Pos_SetMultiByteMode(h);
        p.CP_Pos_SetMultiByteEncoding(h, 1);
        p.CP_Label_PageBegin(h, 0, 0, 400, 230, 0);
        p.CP_Label_DrawText(h, 5, 0, 28, 0, "苹果");
        p.CP_Label_DrawText(h, 5, 80, 30, 0, "总价:24.68 元");
        p.CP_Label_DrawBarcode(h, 5, 158, 8, 0, 70, 2, 0, "010001001024");
        p.CP_Label_PagePrint(h, 1);
        p.CP_Pos_FullCutPaper(h);

        byte[] all = Files.readAllBytes(out);
        assertEquals("SIZE 400 dot,230 dot\nREFERENCE 0,0\nDIRECTION 0\nCODEPAGE UTF-8\nCLS\n"
                        + "TEXT 5,0,\"28\",0,\"苹果\"\n"
                        + "TEXT 5,80,\"30\",0,\"总价:24.68 元\"\n"
                        + "BARCODE 5,158,\"128\",70,0,0,2,2,\"010001001024\"\n"
                        + "PRINT 1\nCUT\n",
                new String(all, before, all.length - before, StandardCharsets.UTF_8));
        p.CP_Port_Close(h);
    }
}
