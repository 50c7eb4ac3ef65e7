/*
 * Maps the native autoreplyprint printer library into Java through JNA, and adds small helpers
 * around it. The shared INSTANCE is built on first use, after the path helper has loaded the
 * library on Android. A port is opened first, and its handle goes to each later status,
 * resolution, POS, label or write call until CP_Port_Close. The nested helpers turn an Android
 * Bitmap into the ARGB array the raster call takes, and turn a serial-number query into a String.
 */
package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

import java.nio.charset.StandardCharsets;

/**
 * JNA binding of the printer library autoreplyprint. Every call takes a port handle from
 * CP_Port_OpenUsb or NZPrivate.CP_Port_OpenMemoryBuffer; boolean results tell whether the call
 * was taken, and a NULL or closed handle gives false.
 */
public interface AutoReplyPrint extends Library {
    /**
     * Built once, on first use of the interface. The helper call runs first, so on Android the
     * library is already in the process when JNA maps the methods.
     */
    AutoReplyPrint INSTANCE = Native.loadLibrary(GetLibraryPath_Helper.GetLibraryPath(), AutoReplyPrint.class);

    /**
     * A class nested in an interface is implicitly public and static, which lets the INSTANCE
     * initializer call it before any object exists.
     */
    class GetLibraryPath_Helper {
        public static String GetLibraryPath()
        {
            if (Platform.isAndroid()) {
                // Loads libautoreplyprint.so from the app's native library directory, so JNA then
                // finds the already-loaded library by name.
                System.loadLibrary("autoreplyprint");
            }
            return "autoreplyprint";
        }
    }

    /**
     * 打开USB端口
     * @param name 端口名称，如 "VID:0x4B43,PID:0x3830"，多接口设备后加 ",MI:01"
     * @param autoreplymode 1表示打印机自动回传状态
     * @return 端口句柄，失败返回NULL
     */
    Pointer CP_Port_OpenUsb(String name, int autoreplymode);

    boolean CP_Port_IsOpened(Pointer handle);

    boolean CP_Port_Close(Pointer handle);

    /**
     * @return 写入的字节数，失败返回-1
     */
    int CP_Port_Write(Pointer handle, byte[] buffer, int count, int timeout);

    boolean CP_Printer_GetPrinterStatusInfo(Pointer handle, LongByReference offline_status, LongByReference error_status, LongByReference paper_sensor_status);

    /**
     * The three values come back through the IntByReference out-parameters, read with getValue.
     * For example, 80 mm at 8 dots/mm gives a 640-dot line.
     */
    boolean CP_Printer_GetPrinterResolutionInfo(Pointer handle, IntByReference width_mm, IntByReference height_mm, IntByReference dots_per_mm);

    boolean CP_Pos_PrintSelfTestPage(Pointer handle);

    /**
     * @param density 0～15
     */
    boolean CP_Pos_SetPrintDensity(Pointer handle, int density);

    boolean CP_Pos_KickOutDrawer(Pointer handle, int drawer_index, int high_level_time, int low_level_time);

    boolean CP_Pos_SetPrintAreaLeftMargin(Pointer handle, int left_margin);

    boolean CP_Pos_SetPrintAreaWidth(Pointer handle, int width);

    /**
     * @param alignment 0 左对齐，1 居中，2 右对齐
     */
    boolean CP_Pos_SetAlignment(Pointer handle, int alignment);

    boolean CP_BlackMark_FindNextBlackMark(Pointer handle);

    boolean CP_Pos_FeedDot(Pointer handle, int dots);

    boolean CP_Pos_FullCutPaper(Pointer handle);

    boolean CP_Pos_HalfCutPaper(Pointer handle);

    boolean CP_Pos_QueryPrintResult(Pointer handle, int timeout);

    boolean CP_Pos_SetMultiByteMode(Pointer handle);

    /**
     * @param encoding 0 GBK，1 UTF-8
     */
    boolean CP_Pos_SetMultiByteEncoding(Pointer handle, int encoding);

    /**
     * 打印光栅图片
     * @param dstw 打印宽度
     * @param dsth 打印高度
     * @param argb ARGB图片数据，width * height
     */
    boolean CP_Pos_PrintRasterImageFromData(Pointer handle, int dstw, int dsth, int[] argb, int width, int height, int binaryzation_method, int compress_method);

    /**
     * @return 电量0～100，失败返回-1
     */
    int CP_Proto_QueryBatteryLevel(Pointer handle, int timeout);

    /**
     * @return 序列号长度，失败返回-1
     */
    int CP_Proto_QuerySerialNumber(Pointer handle, byte[] buffer, int count, int timeout);

    boolean CP_Proto_SetSystemNameAndSerialNumber(Pointer handle, String system_name, String system_serial);

    boolean CP_Proto_SetBluetoothNameAndPassword(Pointer handle, String bluetooth_name, String bluetooth_password);

    boolean CP_Proto_SetPTPBasicParameters(Pointer handle, int p0, int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8);

    boolean CP_Settings_Hardware_SetPrintSpeed(Pointer handle, int speed);

    /**
     * 标签页面，单位为点
     * @param rotation 0 0度，1 90度，2 180度，3 270度
     */
    boolean CP_Label_PageBegin(Pointer handle, int x, int y, int width, int height, int rotation);

    /**
     * @param font 字体高度（点）
     */
    boolean CP_Label_DrawText(Pointer handle, int x, int y, int font, int style, String str);

    /**
     * @param barcode_type 8 CODE128
     * @param text_position 0 不打印文字，2 条码下方
     * @param rotation 0 0度，1 90度，2 180度，3 270度
     */
    boolean CP_Label_DrawBarcode(Pointer handle, int x, int y, int barcode_type, int text_position, int height, int unit_width, int rotation, String str);

    boolean CP_Label_PagePrint(Pointer handle, int copies);

    class CP_Pos_PrintRasterImageFromData_Helper {
        /**
         * Copies the whole bitmap into one int per pixel, row after row, and hands that array to
         * the native raster call with the source size taken from the bitmap.
         */
        public static boolean PrintRasterImageFromBitmap(Pointer handle, int dstw, int dsth, Bitmap bitmap, int binaryzation_method, int compress_method)
        {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // Sized width × height; for example, a 384 × 200 bitmap gives 76,800 ints.
            int[] pixels = new int[width * height];
            // Offset 0 and a stride equal to width pack the rows with no gaps, which is the width
            // * height layout the native call takes.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return INSTANCE.CP_Pos_PrintRasterImageFromData(handle, dstw, dsth, pixels, width, height, binaryzation_method, compress_method);
        }
    }

    class CP_Proto_QuerySerialNumber_Helper {
        /**
         * @return 序列号，失败返回null
         */
        public static String QuerySerialNumber(Pointer handle, int timeout)
        {
            // Fixed room of 256 bytes; buffer.length tells the native call how much room it has.
            byte[] buffer = new byte[256];
            int length = INSTANCE.CP_Proto_QuerySerialNumber(handle, buffer, buffer.length, timeout);
            // A negative length gives null and 0 gives an empty String. Only the first length
            // bytes are decoded as UTF-8, and the rest of the buffer is ignored.
            return length >= 0 ? new String(buffer, 0, length, StandardCharsets.UTF_8) : null;
        }
    }
}
