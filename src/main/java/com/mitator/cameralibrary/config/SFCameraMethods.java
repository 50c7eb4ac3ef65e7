/*
 * Static helpers for the camera library: geometry conversion and clamping of Rect values against
 * bitmap sizes, preview-size discovery for both the Camera2 and the legacy Camera APIs, bitmap
 * decoding, rotation and asset loading, and thin logging wrappers over LogUtils. The methods keep
 * no state of their own and can be called in any order. The rect helpers change the Rect passed in
 * rather than returning a new one. The preview-size methods build lists of SFCameraPreviewSize
 * that getSuitablePreviewSize then picks from.
 */
package com.mitator.cameralibrary.config;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.util.Log;
import android.util.Size;

import com.mitator.cameralibrary.bean.SFCameraCropRect;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class SFCameraMethods {
    static {
        try {
            MessageDigest.getInstance("MD5");
        } catch (Exception e) {
        }
    }

    /**
     * Turns corner coordinates into origin plus size, for example Rect(10, 20, 110, 70) becomes
     * (10, 20, 100, 50); a null rect gives null.
     */
    public static SFCameraCropRect convertToAlgoRect(Rect rect) {
        if (rect == null) {
            return null;
        }
        return new SFCameraCropRect(rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top);
    }

    /**
     * Clamps the rect in place so that left and top are at least 1 and right and bottom are at
     * most the bitmap size. For example (0, 0, 700, 500) on a 640x480 bitmap becomes (1, 1, 640,
     * 480). A null rect or a zero dimension leaves the rect unchanged.
     */
    public static void fixRectBoundsWithBitmap(Rect rect, int bitmapWidth, int bitmapHeight) {
        if (rect == null || bitmapWidth == 0 || bitmapHeight == 0) {
            return;
        }
        if(rect.left < 1) {
            rect.left = 1;
        }
        if(rect.right > bitmapWidth) {
            rect.right = bitmapWidth;
        }
        if(rect.top < 1) {
            rect.top = 1;
        }
        if(rect.bottom > bitmapHeight) {
            rect.bottom = bitmapHeight;
        }
        if(rect.right - rect.left > bitmapWidth) {
            rect.right = rect.left + bitmapWidth - 1;
        }
        if(rect.bottom - rect.top > bitmapHeight) {
            rect.bottom = rect.top + bitmapHeight - 1;
        }
    }

    /**
     * Decodes only the image header, so the returned options carry outWidth, outHeight and
     * outMimeType and no pixel memory is allocated.
     */
    public static BitmapFactory.Options getBitmapOptions(String srcImage) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcImage, options);
        return options;
    }



    /**
     * Picks the narrowest size that is at least 640 wide and narrower than 1920. For widths [1920,
     * 1280, 640, 320] it returns the 640 entry. If nothing qualifies, for example [3840, 1920],
     * index stays 0 and the first entry is returned. When two sizes have the same width the first
     * one is kept, because the comparison is strict.
     */
    public static SFCameraPreviewSize getSuitablePreviewSize(List<SFCameraPreviewSize> sizes){
        try {
            if(sizes == null || sizes.isEmpty()) {
                return SFCameraPreviewSize.PreviewSize640;
            }
            int index = 0;
            int width = 1920;
            for(int i=0;i<sizes.size();i++) {
                SFCameraPreviewSize size = sizes.get(i);
                if(size.width >= 640 && size.width < width) {
                    index = i;
                    width = size.width;
                }

            }
            return sizes.get(index);
        } catch (Throwable e) {
            LogUtils.print("app me getSuitablePreviewSize exception:" + e.getMessage());
        }
        return SFCameraPreviewSize.PreviewSize640;
    }

    /**
     * Lists the sizes the camera can write to an ImageReader. If the characteristics cannot be
     * read, the access exception is printed and an empty list is returned.
     */
    public static List<SFCameraPreviewSize> getSupportCameraPreviewSize(CameraManager cameraManager, String cameraId) {
        List<SFCameraPreviewSize> lists = new ArrayList<>();
        try {
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
            Size[] previewSizes = cameraCharacteristics
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageReader.class);
            for (Size size : previewSizes) {
                lists.add(new SFCameraPreviewSize(size.getWidth(), size.getHeight()));
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * The legacy-API counterpart. A null camera gives an empty list, and any failure while reading
     * the parameters returns whatever sizes were collected before it.
     */
    public static List<SFCameraPreviewSize> getSupportCameraPreviewSize(Camera camera) {
        List<SFCameraPreviewSize> lists = new ArrayList<>();
        if (camera == null) {
            return lists;
        }
        try {
            List<Camera.Size> previewSizes = camera.getParameters().getSupportedPreviewSizes();
            for (Camera.Size size : previewSizes) {
                lists.add(new SFCameraPreviewSize(size.width, size.height));
            }

        } catch (Throwable e) {
            LogUtils.print("app me getSupportCameraPreviewSize exception:" + e.getMessage());
        }
        return lists;
    }

    public static void printLogE(String msg) {
        LogUtils.print("\u3010Exception\u3011:" + msg);
    }

    public static void printLogE(String msg, Throwable e) {
        LogUtils.print(msg + ", \u3010Exception\u3011:" + Log.getStackTraceString(e));
    }

    public static void printLogI(String msg) {
        LogUtils.print(msg);
    }

    public static void printRect(String prefix, Rect rect) {
        Log.e("printRect ", prefix + " - AppMethoed printRect left:" + rect.left + ", top:" + rect.top + ", right:" + rect.right + ", bottom:" + rect.bottom);
    }

    public static void printLogPrivate(String msg) {
    }

    /**
     * Rotates by alpha degrees about the bitmap centre with filtering. The result's size is the
     * bounding box of the rotated image, so it can differ from the original. If memory runs out,
     * null is returned.
     */
    public static final Bitmap rotate(Bitmap origin, float alpha) {
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(alpha, width / 2, height / 2);
        Bitmap newBM = null;
        try {
            newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        }
        return newBM;
    }

    /**
     * Same clamping as fixRectBoundsWithBitmap, but rect must be non-null. A null bitmap sets rect
     * to the 1x1 area (1, 1, 2, 2) instead of leaving it unchanged.
     */
    public static void resizeRectBoundsWithBitmap(Rect rect, Bitmap bitmap) {
        if (bitmap == null) {
            rect.top = 1;
            rect.left = 1;
            rect.bottom = 2;
            rect.right = 2;
            return;
        }
        if(rect.left < 1) {
            rect.left = 1;
        }
        if(rect.right > bitmap.getWidth()) {
            rect.right = bitmap.getWidth();
        }
        if(rect.top < 1) {
            rect.top = 1;
        }
        if(rect.bottom > bitmap.getHeight()) {
            rect.bottom = bitmap.getHeight();
        }
        if(rect.right - rect.left > bitmap.getWidth()) {
            rect.right = rect.left + bitmap.getWidth() - 1;
        }
        if(rect.bottom - rect.top > bitmap.getHeight()) {
            rect.bottom = rect.top + bitmap.getHeight() - 1;
        }
    }

    /**
     * Returns null if the asset cannot be opened, and whatever decodeStream gives, possibly null,
     * if the data is not a decodable image.
     */
    public static final Bitmap getAssetsBitmap(Context context, String fileName) {
        Bitmap image = null;
        AssetManager am = context.getAssets();
        try {
            InputStream is = am.open(fileName);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;

    }

    /**
     * Formats with no spaces after the commas: [1, 2, 3] gives "[1,2,3]", an empty array gives
     * "[]" and null gives "null".
     */
    public static String toString(int[] a) {
        if (a == null) {
            return "null";
        }
        int iMax = a.length - 1;
        if (iMax == -1) {
            return "[]";
        }
        // a single element is returned without brackets
        if (a.length == 1) {
            return String.valueOf(a[0]);
        }

        StringBuilder b = new StringBuilder();
        b.append('[');
        // The loop has no exit condition because it returns from inside once the last index is
        // appended, which avoids a trailing comma.
        for (int i = 0; ; i++) {
            b.append(a[i]);
            if (i == iMax) {
                return b.append(']').toString();
            }
            b.append(",");
        }
    }
}
