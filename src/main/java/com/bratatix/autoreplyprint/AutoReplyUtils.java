package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.sun.jna.Pointer;

public class AutoReplyUtils {
    /**
     * 缩放图片
     * @param bitmap 源图片
     * @param w 缩放后宽度
     * @param h 缩放后高度
     * @return 缩放后图片
     */
    public static Bitmap scaleImageToDestWidthHeight(Bitmap bitmap, int w, int h){
        Matrix matrix = new Matrix();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        matrix.postScale((float) w / width, (float) h / height);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * 绘制图片
     * @param bitmap 图片
     * @param imageAlignLeft 图片左对齐距离
     * @param imageAlignTop 图片上对齐距离
     * @return 打印图片指令
     */
    public static byte[] getBitmapPosPrintCmd(Bitmap bitmap, int imageAlignLeft, int imageAlignTop) {
        int buffer_size = 1048576;
        Pointer pMemoryBuffer = NZPrivate.INSTANCE.CP_Port_OpenMemoryBuffer(buffer_size);
        if (AutoReplyPrint.INSTANCE.CP_Port_IsOpened(pMemoryBuffer)) {
            AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(pMemoryBuffer, bitmap.getWidth(), bitmap.getHeight(), bitmap, imageAlignLeft, imageAlignTop);
            byte[] buffer = NZPrivate.CP_Port_GetMemoryBufferData_Helper.GetMemoryBufferData(pMemoryBuffer);
            AutoReplyPrint.INSTANCE.CP_Port_Close(pMemoryBuffer);
            return buffer;
        }
        return null;
    }
}
