package com.bratatix.autoreplyprint.caprint;

import android.graphics.Bitmap;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.bratatix.autoreplyprint.NZPrivate;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;

public class CAPrintCommon {
    private static final String TAG = "CAPrintCommon";

    public final static int CAPaperTypeSerialPaper = 1;
    public final static int CAPaperTypeGapPaper = 2;
    public final static int CAPaperTypeMarkPaper = 3;

    public final static int CACutterNoCutPaper = 0;
    public final static int CACutterFullCutPaper = 1;
    public final static int CACutterHalfCutPaper = 2;

    public static CAPrinterStatus getPrinterStatus(CAPrinterConnector caPrinterConnector)
    {
        CAPrinterStatus caPrinterStatus = null;
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        LongByReference offLineStatus = new LongByReference();
        LongByReference errorStatus=  new LongByReference();
        LongByReference paperSensorStatus = new LongByReference();
        boolean result = AutoReplyPrint.INSTANCE.CP_Printer_GetPrinterStatusInfo(currentPrinterHandle, offLineStatus, errorStatus, paperSensorStatus);
        if (result) {
            caPrinterStatus = new CAPrinterStatus(offLineStatus.getValue(), errorStatus.getValue(), paperSensorStatus.getValue());
        }
        return caPrinterStatus;
    }
    public static CAPrinterResolution getPrinterResolution(CAPrinterConnector caPrinterConnector)
    {
        CAPrinterResolution caPrinterResolution = null;
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        IntByReference widthMM = new IntByReference();
        IntByReference heightMM = new IntByReference();
        IntByReference dotsPerMM = new IntByReference();
        boolean result = AutoReplyPrint.INSTANCE.CP_Printer_GetPrinterResolutionInfo(currentPrinterHandle, widthMM, heightMM, dotsPerMM);
        if (result) {
            caPrinterResolution = new CAPrinterResolution(widthMM.getValue(), heightMM.getValue(), dotsPerMM.getValue());
        }
        return caPrinterResolution;
    }

    public static boolean printSelfTestPage(CAPrinterConnector caPrinterConnector)
    {
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        return AutoReplyPrint.INSTANCE.CP_Pos_PrintSelfTestPage(currentPrinterHandle);
    }

    private static byte[] getBitmapPrintCmd(CAPrinterConnector caPrinterConnector, Bitmap bitmap, int offsetXMM, int offsetYMM,  int paperType, int align, int density, boolean tearCashbox, double feedMM, int cutMode) {
        int buffer_size = ((bitmap.getWidth()/8 +10) * bitmap.getHeight()) + 32 * 128;
        Pointer pMemoryBuffer = NZPrivate.INSTANCE.CP_Port_OpenMemoryBuffer(buffer_size);
        if (AutoReplyPrint.INSTANCE.CP_Port_IsOpened(pMemoryBuffer)) {
            byte[] buffer = null;

            CAPrinterResolution caPrinterResolution = CAPrintCommon.getPrinterResolution(caPrinterConnector);
            if (density >= 0 && density <= 15) {
                AutoReplyPrint.INSTANCE.CP_Pos_SetPrintDensity(pMemoryBuffer, density);
            }
            if (tearCashbox) {
                AutoReplyPrint.INSTANCE.CP_Pos_KickOutDrawer(pMemoryBuffer, 0, 100, 100);
                AutoReplyPrint.INSTANCE.CP_Pos_KickOutDrawer(pMemoryBuffer, 1, 100, 100);
            }
            if (caPrinterResolution!=null) {
                AutoReplyPrint.INSTANCE.CP_Pos_SetPrintAreaLeftMargin(pMemoryBuffer, 0);
                AutoReplyPrint.INSTANCE.CP_Pos_SetPrintAreaWidth(pMemoryBuffer, caPrinterResolution.getWidthMM() * caPrinterResolution.getDotsPerMM());
            }
            AutoReplyPrint.INSTANCE.CP_Pos_SetAlignment(pMemoryBuffer, align);
            if (paperType == CAPrintCommon.CAPaperTypeGapPaper) {
                AutoReplyPrint.INSTANCE.CP_Port_Write(pMemoryBuffer, new byte[]{}, 3, 10000);
            }
            AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(pMemoryBuffer, bitmap.getWidth(), bitmap.getHeight(), bitmap, offsetXMM, offsetYMM);
            if (paperType == CAPaperTypeGapPaper) {
                AutoReplyPrint.INSTANCE.CP_Port_Write(pMemoryBuffer, new byte[]{}, 3, 10000);
            } else if (paperType == CAPaperTypeMarkPaper) {
                AutoReplyPrint.INSTANCE.CP_BlackMark_FindNextBlackMark(pMemoryBuffer);
            }
            if (feedMM > 0) {
                int feed = (int)Math.round(feedMM * ((caPrinterResolution != null) ?caPrinterResolution.getDotsPerMM() : 8));
                AutoReplyPrint.INSTANCE.CP_Pos_FeedDot(pMemoryBuffer, feed);
            }
            if (cutMode == CAPrintCommon.CACutterFullCutPaper) {
                AutoReplyPrint.INSTANCE.CP_Pos_FullCutPaper(pMemoryBuffer);
            } else if (cutMode == CAPrintCommon.CACutterHalfCutPaper) {
                AutoReplyPrint.INSTANCE.CP_Pos_HalfCutPaper(pMemoryBuffer);
            }
            buffer = NZPrivate.CP_Port_GetMemoryBufferData_Helper.GetMemoryBufferData(pMemoryBuffer);
            AutoReplyPrint.INSTANCE.CP_Port_Close(pMemoryBuffer);
            return buffer;
        }
        return null;
    }
    private static byte[] byteArraysToBytes(byte[][] data) {
        int length = 0;
        for (int i = 0; i < data.length; i++)
            length += data[i].length;
        byte[] send = new byte[length];
        int k = 0;
        for (int i = 0; i < data.length; i++)
            for (int j = 0; j < data[i].length; j++)
                send[k++] = data[i][j];
        return send;
    }

    private static int getSppMaxSpeedInBytesPerSecond() {
        return 20*1024;
    }
    public static boolean printBitmap(CAPrinterConnector caPrinterConnector, Bitmap bitmap, int offsetXMM, int offsetYMM, int paperType, int align, int speed, int density, boolean tearCashbox, double feedMM, int cutMode, int waitMaxTimeoutMS) {
        CAPrintLogger.debug("CAPrintCommon printBitmap started");
        CAPrintResult caPrintResult = new CAPrintResult();
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        CAPrinterDevice currentPrinterDevice = caPrinterConnector.getCurrentPrinterDevice();
        CAPrinterResolution printerResolution = getPrinterResolution(caPrinterConnector);
        byte[] buffer = null;
        if (printerResolution!=null && printerResolution.getDotsPerMM() > 0) {
            caPrintResult.sourceImageHeight = (double)bitmap.getHeight() / printerResolution.getDotsPerMM();
        }
        buffer = getBitmapPrintCmd(caPrinterConnector, bitmap, offsetXMM, offsetYMM,  paperType, align, density, tearCashbox, feedMM, cutMode);
        if (speed > 0) {
            int settedSpeed = speed;
            int available_speed_bytes_per_second = 0;
            if (currentPrinterDevice != null && buffer != null) {
                if ((currentPrinterDevice.port_type.compareTo("")) == 0) {
                    available_speed_bytes_per_second = getSppMaxSpeedInBytesPerSecond();
                } else if ((currentPrinterDevice.port_type.compareTo("")) == 0) {
                    available_speed_bytes_per_second = currentPrinterDevice.comBaudrate / 10;
                } else {
                    available_speed_bytes_per_second = 0;
                }
                if (available_speed_bytes_per_second > 0) {
                    double printTime = (double) buffer.length / available_speed_bytes_per_second;
                    if (printTime > 0) {
                        settedSpeed = (int) Math.round(caPrintResult.sourceImageHeight / printTime);
                        if (settedSpeed < 30) {
                            settedSpeed = 30;
                        }
                        if (settedSpeed > 300) {
                            settedSpeed = 300;
                        }
                        if (speed <= settedSpeed) {
                            settedSpeed = speed;
                        }
                    }
                }
            }
            byte speed_low = (byte)(settedSpeed & 0xff);
            byte speed_high = (byte)((settedSpeed >> 8) & 0xff);
            buffer = CAPrintCommon.byteArraysToBytes(new byte[][] {
                    new byte[]{0x1F, 0x28, 0x73, 0x02, 0x00, speed_low, speed_high},
                    buffer
            });
            caPrintResult.settedPrintSpeed = settedSpeed;
        }
        if (buffer != null) {
            long start_time = System.currentTimeMillis();
            CAPrintLogger.debug("CAPrintCommon printBitmap CP_Port_Write started");
            int write_in_bytes = AutoReplyPrint.INSTANCE.CP_Port_Write(currentPrinterHandle, buffer, buffer.length, 180000);
            caPrintResult.printResult = write_in_bytes==buffer.length;
            CAPrintLogger.debug("CAPrintCommon printBitmap CP_Port_Write finished");
            double write_in_seconds = (System.currentTimeMillis() - start_time) / 1000.0;
            caPrintResult.writeDataSize = buffer.length;
            caPrintResult.writeTimeUsed = write_in_seconds * 1000.0;
            if (caPrintResult.writeDataSize > 0 && caPrintResult.writeTimeUsed > 0) {
                caPrintResult.writeDataSpeed = caPrintResult.writeDataSize / caPrintResult.writeTimeUsed / 1024.0 * 1000.0;
            }
        }
        if (waitMaxTimeoutMS > 0) {
            CAPrintLogger.debug("CAPrintCommon printBitmap CP_Pos_QueryPrintResult started");
            caPrintResult.printResult = AutoReplyPrint.INSTANCE.CP_Pos_QueryPrintResult(currentPrinterHandle, waitMaxTimeoutMS);
            CAPrintLogger.debug("CAPrintCommon printBitmap CP_Pos_QueryPrintResult started");
        }

        CAPrintLogger.debug("CAPrintCommon printBitmap finished " + (caPrintResult.printResult?"success":"failed"));
        return caPrintResult.printResult;
    }
    public static int writeBuffer(CAPrinterConnector caPrinterConnector, byte[] buffer) {
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        return AutoReplyPrint.INSTANCE.CP_Port_Write(currentPrinterHandle, buffer, buffer.length, 10000);
    }
    public static int queryPrinterBatteryLevel(CAPrinterConnector caPrinterConnector) {
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        return AutoReplyPrint.INSTANCE.CP_Proto_QueryBatteryLevel(currentPrinterHandle, 3000);
    }
    public static String queryPrinterSerialNumber(CAPrinterConnector caPrinterConnector) {
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        return AutoReplyPrint.CP_Proto_QuerySerialNumber_Helper.QuerySerialNumber(currentPrinterHandle, 3000);
    }
    public static boolean CA_Proto_SetSystemNameAndSerialNumber(CAPrinterConnector caPrinterConnector, String system_name, String system_serial) {
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        return AutoReplyPrint.INSTANCE.CP_Proto_SetSystemNameAndSerialNumber(currentPrinterHandle, system_name, system_serial);
    }
    public static boolean CA_Proto_SetBluetoothNameAndPassword(CAPrinterConnector caPrinterConnector, String bluetooth_name, String bluetooth_password) {
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        return AutoReplyPrint.INSTANCE.CP_Proto_SetBluetoothNameAndPassword(currentPrinterHandle, bluetooth_name, bluetooth_password);
    }
    public static boolean CA_Proto_SetPTPBasicParameters(CAPrinterConnector caPrinterConnector, int cashbox_open_duration, int cashbox_open_delay, int cashbox_close_waittime, int cashbox_aleady_open_status, int cashbox_monitor_mode, int default_code_type, int default_print_align, int default_print_left_margin, int default_print_area_width) {
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        return AutoReplyPrint.INSTANCE.CP_Proto_SetPTPBasicParameters(currentPrinterHandle, cashbox_open_duration, cashbox_open_delay, cashbox_close_waittime, cashbox_aleady_open_status, cashbox_monitor_mode, default_code_type, default_print_align, default_print_left_margin, default_print_area_width);
    }
    public static boolean CA_Settings_Hardware_SetPrintSpeed(CAPrinterConnector caPrinterConnector, int print_speed) {
        Pointer currentPrinterHandle = caPrinterConnector.getCurrentPrinterHandle();
        return AutoReplyPrint.INSTANCE.CP_Settings_Hardware_SetPrintSpeed(currentPrinterHandle, print_speed);
    }
}
