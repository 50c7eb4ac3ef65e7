package com.bratatix.autoreplyprint;

import android.graphics.Bitmap;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.ptr.IntByReference;

public interface NZImage extends Library {
    NZImage INSTANCE = Native.loadLibrary(GetLibraryPath_Helper.GetLibraryPath(), NZImage.class);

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
     * 编码JBIG图片
     * @param argb_image ARGB图片数据
     * @param argb_image_pitch_dword_bytes ARGB图片数据Pitch择四字节补齐宽度
     * @param width 图片宽度
     * @param height 图片高度
     * @param color_mode 图片JBIG颜色模式
     * @param level 0~10数值，数字越大图片最终数据越小，0为不压缩
     * @return -1表示编码失败，大于0表示编码数据需要的空间，获得长度后调用CP_Image_GetCompressToJBIGDataBytes 可获得编码后的图片数据
     */
    int CP_Image_GetCompressToJBIGDataLength(int[] argb_image, int argb_image_size, int width, int height, int argb_image_pitch_dword_bytes, int color_mode, int level);

    /**
     * 编码JBIG图片
     * @param argb_image ARGB图片数据
     * @param argb_image_pitch_dword_bytes ARGB图片数据Pitch择四字节补齐宽度
     * @param width 图片宽度
     * @param height 图片高度
     * @param color_mode 图片JBIG颜色模式
     * @param level 0~10数值，数字越大图片最终数据越小，0为不压缩
     * @param jbig_data_buffer 编码后的图片数据
     * @param jbig_data_buffer_size 编码后的图片数据长度
     * @return 0表示编码失败，大于0表示压缩后图片需要的空间大小，可在CP_Pos_PrintJBIGImage中使用压缩后图片数据
     */
    int CP_Image_GetCompressToJBIGDataBytes(int[] argb_image, int argb_image_size, int width, int height, int argb_image_pitch_dword_bytes, int color_mode, int level, byte[] jbig_data_buffer, int jbig_data_buffer_size);

    /**
     * 获得JBIG图片宽度高度数值
     * @param jbig_data 编码后的图片数据
     * @param jbig_data_size 编码后的图片数据长度
     * @param width_buffer 图片宽度数值
     * @param height_buffer 图片高度数值
     * @return true表示解码图片成功，false表示解码图片失败
     */
    boolean CP_Image_DecodeImageSizeFromJBIGData(byte[] jbig_data, int jbig_data_size, IntByReference width_buffer, IntByReference height_buffer);

    /**
     * 从JBIG编码图片解码生成ARGB图片
     * @param jbig_data 编码后的图片数据
     * @param jbig_data_size 编码后的图片数据长度
     * @param JBG_DECODE_OPTIONS 解码参数,使用以下值的组合：
     *                           JBG_READ_HEADER = 0x01,
     *                           JBG_READ_BODY = 0x02，
     *                           JBG_READ_SKIP = 0x04，
     *                           JBG_READ_HEADER读取file_hdr，__read_pbm_header（）（PBM兼容）和__read_pgm_header（）（PGM兼容）。
     * @param PLANE 颜色平面，0表示RGB，0-255的数字可选择指定颜色
     * @param argb_image_buffer 生成的ARGB图片数据
     * @param width_buffer 生成的ARGB图片数据宽度
     * @param height_buffer 生成的ARGB图片数据高度
     * @return true表示编码成功，false表示编码失败
     */
    boolean CP_Image_DecodeRGBAImageFromJBIGData(byte[] jbig_data, int jbig_data_size, int JBG_DECODE_OPTIONS, int PLANE, int[] argb_image_buffer, IntByReference width_buffer, IntByReference height_buffer);

    class NZImageHelper
    {
        /**
         * 编码JBIG格式，打印图片支持
         * @param bitmap 源图片
         * @param level 0~10数值，数字越大图片最终数据越小，0为不压缩,推荐3
         * @return 图片数据
         */
        public static byte[] CompressBitmapToJBIGData(Bitmap bitmap, int level)
        {
            try {
                byte [] data = null;
                if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int row_bytes = width * 4;
                    int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
                    final int size = INSTANCE.CP_Image_GetCompressToJBIGDataLength(pixels, row_bytes * height, width, height, row_bytes, 9, level);
                    if (size > 0) {
                        data = new byte[size];
                        if (INSTANCE.CP_Image_GetCompressToJBIGDataBytes(pixels, row_bytes * height, width, height, row_bytes, 9, level, data, data.length) != data.length)
                        {
                            data = null;
                        }
                    }
                }
                return data;
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * 调用CompressBitmapToJBIGData后可以解码从JBIG编码数据还原出图片
         * @param jbig_data 编码后的JBIG图片数据
         * @param color_mode 编码时使用的颜色模式
         * @param plane 颜色平面，0表示RGB
         * @return 解析后的图片
         */
        public static Bitmap DecodeBitmapFromJBIGData(byte[] jbig_data, int color_mode, int plane) {
            Bitmap bitmap = null;
            try {
                IntByReference width = new IntByReference();
                IntByReference height = new IntByReference();
                int[]argb_image;
                if (INSTANCE.CP_Image_DecodeImageSizeFromJBIGData(jbig_data, jbig_data.length, width, height)) {
                    argb_image = new int[width.getValue() * height.getValue()];

                    if (INSTANCE.CP_Image_DecodeRGBAImageFromJBIGData(jbig_data, jbig_data.length, color_mode, plane, argb_image, width, height)) {
                        bitmap  = Bitmap.createBitmap(width.getValue(), height.getValue(), Bitmap.Config.ARGB_8888);
                        bitmap.setPixels(argb_image, 0, width.getValue(), 0, 0, width.getValue(), height.getValue());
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
