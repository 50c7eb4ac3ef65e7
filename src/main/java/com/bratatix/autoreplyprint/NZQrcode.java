package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.ptr.IntByReference;

public interface NZQrcode extends Library {
    NZQrcode INSTANCE = Native.loadLibrary(GetLibraryPath_Helper.GetLibraryPath(), NZQrcode.class);

    class GetLibraryPath_Helper {
        public static String GetLibraryPath()
        {
            if (Platform.isAndroid()) {
                System.loadLibrary("autoreplyprint");
            }
            return "autoreplyprint";
        }
    }

    /**
     * 生成二维码
     * @param content 二维码内容
     * @param expected_version -1表示根据文本长度自动使用适合的二维码图形版本，0～40表示使用指定的二维码图形版本，数字越大则二维码图形越复杂，文本存储容量越大，二维码图形也越大
     * @param expected_level 二维码生成等级，四个等级分别容许百分之七，百分之15，百分之25和百分之30的破损二维码仍然可以进行数据还原
     *                       0 - L
     *                       1 - M
     *                       2 - Q
     *                       3 - H
     *                       4 - Manual 使用二维码图形版本和二维码生成等级未知时使用，生成二维码速度较慢
     * @param node_size 放大倍数，总宽度为二维码原始宽度乘以放大倍数
     * @param boder_size 空白边框宽度
     * @param qrcode_bitmap_buffer 二维码图片数据
     * @param width_buffer 二维码图片宽度
     * @param height_buffer 二维码图片高度
     * @return true表示二维码生成成功，false表示二维码生成失败
     */
    boolean CP_Qrcode_GetQrcodeRGBAData(String content, int expected_version, int expected_level, int node_size, int boder_size, int[]qrcode_bitmap_buffer, int qrcode_bitmap_buffer_size, IntByReference width_buffer, IntByReference height_buffer);

    int CP_Qrcode_GetQrcodeWidth(String content, int expected_version, int expected_level);

    class NZQrcodeHelper
    {
        /**
         * 图片大小为 padding * 2 + node_size * width
         * @param content 二维码文本
         * @param expected_version -1表示根据文本长度自动使用适合的二维码图形版本，0～40表示使用指定的二维码图形版本，数字越大则二维码图形越复杂，文本存储容量越大，二维码图形也越大
         * @param expected_level 二维码容错等级，四个等级分别容许百分之七，百分之15，百分之25和百分之30的破损二维码仍然可以进行数据还原
         *                       0 - L
         *                       1 - M
         *                       2 - Q
         *                       3 - H
         *                       4 - Manual 使用二维码图形版本和二维码生成等级未知时使用，生成二维码速度较慢
         * @param node_size 二维码放大比例
         * @param padding 二维码周围空白填充
         * @return 生成的二维码图片
         */
        public static Bitmap GetQrcodeBitmap(String content, int expected_version, int expected_level, int node_size, int padding)
        {
            Bitmap bitmap = null;
            try {
                int width = INSTANCE.CP_Qrcode_GetQrcodeWidth(content, expected_version, expected_level);
                if (width > 0) {
                    int side = padding * 2 + node_size * width;
                    int[] qrcode_bitmap_buffer = new int[side * side];
                    IntByReference width_buffer = new IntByReference();
                    IntByReference height_buffer = new IntByReference();
                    if (INSTANCE.CP_Qrcode_GetQrcodeRGBAData(content, expected_version, expected_level, node_size, padding, qrcode_bitmap_buffer, qrcode_bitmap_buffer.length * 4, width_buffer, height_buffer)) {
                        bitmap  = Bitmap.createBitmap(width_buffer.getValue(), height_buffer.getValue(), Bitmap.Config.ARGB_8888);
                        bitmap.setPixels(qrcode_bitmap_buffer, 0, width_buffer.getValue(), 0, 0, width_buffer.getValue(), height_buffer.getValue());
                    }
                }
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            return bitmap;
        }
    }
}
