/*
 * Singleton bridge to the native sfnative library that also holds the crop geometry applied to
 * images before recognition. Callers set either four corner points for perspective correction or
 * an axis-aligned rectangle. getAlgoCropMat and getFeatureImage use the points when both are set.
 * Output size for the algorithm comes from the SFAiFreshSDKParam held by SFAiFreshManager, which
 * is cast to SFAiUpdateManager. The native methods are implemented in the loaded library, and
 * release drops the singleton before calling SFRelease.
 */
package com.mitator.recognition;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.mitator.recognition.bean.CropPoints;
import com.mitator.recognition.bean.CropRect;
import com.mitator.recognition.bean.SFAiFreshSDKParam;
import com.mitator.recognition.bean.jni.NativeRecognizedResult;
import com.mitator.recognition.config.KeepPublic;
import com.mitator.recognition.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

class SFRecognitionApi implements KeepPublic {
    /**
     * Created lazily by getInstance and cleared by release, so the next getInstance builds a new
     * object with the context it is given.
     */
    private static SFRecognitionApi instance;
    private Context context;

    private CropRect cropRect;
    private CropPoints cropPoints;

    static {
        // Runs once when the class initializes, so the native methods below are bound before any
        // instance exists.
        System.loadLibrary("sfnative");
    }

    private SFRecognitionApi(Context context) {
        this.context = context;
    }

    /**
     * Only the first call's context is kept; later calls ignore their argument until release
     * resets the instance.
     */
    public static synchronized SFRecognitionApi getInstance(Context context) {
        if (instance == null) {
            instance = new SFRecognitionApi(context);
        }
        return instance;
    }

    /**
     * 获取算法层参数crop矩阵
     *
     * @param bitmap 待处理bitmap
     * @return 算法层crop矩阵
     */
    public Mat getAlgoCropMat(Bitmap bitmap) {
        // Points take priority, so a stored rectangle is ignored while points are set.
        if (cropPoints != null) {
            if (cropPoints == null) {
                LogUtils.print("get crop points mat, points is null");
                return null;
            }
            // 四点矫正
            Mat src_mat = new Mat();
            Utils.bitmapToMat(bitmap, src_mat);

            // Source corners go in the order left-bottom, left-top, right-top, right-bottom,
            // matching dstRect below, so getPerspectiveTransform pairs each corner with its
            // target.
            List<Point> srcRect = new ArrayList<>();
            srcRect.add(new Point(cropPoints.leftBottomPoint.x, cropPoints.leftBottomPoint.y));
            srcRect.add(new Point(cropPoints.leftTopPoint.x, cropPoints.leftTopPoint.y));
            srcRect.add(new Point(cropPoints.rightTopPoint.x, cropPoints.rightTopPoint.y));
            srcRect.add(new Point(cropPoints.rightBottomPoint.x, cropPoints.rightBottomPoint.y));

            SFAiFreshSDKParam param = (SFAiFreshSDKParam) ((SFAiUpdateManager) SFAiFreshManager.getInstance(context)).getParam();
            int dw = param.sampleWidth;
            int dh = param.sampleHeight;
            // A non-positive sample size falls back to the bitmap's own size, e.g. sample 0x0 on a
            // 1280x720 bitmap warps to 1280x720.
            if (dw <=0 || dh <= 0) {
                dw = bitmap.getWidth();
                dh = bitmap.getHeight();
                LogUtils.print("get crop mat, use bmp w*h, param_w:" + param.sampleWidth
                        + ", param_h:" + param.sampleHeight + ", dw:" + dw + ", dh:" + dh);
            }
            // Mat takes rows then columns, hence height before width.
            Mat dst_mat = new Mat(dh, dw, src_mat.type());
            List<Point> dstRect = new ArrayList<>();
            // Maps the quadrilateral onto the full output, e.g. dw 640 and dh 480 give (0,480),
            // (0,0), (640,0), (640,480).
            dstRect.add(new Point(0, dh));
            dstRect.add(new Point(0, 0));
            dstRect.add(new Point(dw, 0));
            dstRect.add(new Point(dw, dh));

            Mat srcRectMat = Converters.vector_Point2f_to_Mat(srcRect);
            Mat dstRectMat = Converters.vector_Point2f_to_Mat(dstRect);
            Mat transform = Imgproc.getPerspectiveTransform(srcRectMat, dstRectMat);

            Imgproc.warpPerspective(src_mat, dst_mat, transform, dst_mat.size());
            return dst_mat;
        } else {
            if (cropRect == null) {
                LogUtils.print("get crop rect mat, rect is null");
                return null;
            }
            // Bitmap.createBitmap throws if the rectangle extends past the source bitmap.
            Bitmap temp_bmp = Bitmap.createBitmap(bitmap, cropRect.x, cropRect.y, cropRect.width, cropRect.height);
            SFAiFreshSDKParam param = (SFAiFreshSDKParam) ((SFAiUpdateManager) SFAiFreshManager.getInstance(context)).getParam();
            // Scales down only when both sides exceed the sample size, e.g. an 800x600 crop with
            // sample 640x480 becomes 640x480, while an 800x400 crop is kept as is.
            if (temp_bmp.getWidth() > param.sampleWidth && temp_bmp.getHeight() > param.sampleHeight) {
                temp_bmp = Bitmap.createScaledBitmap(temp_bmp, param.sampleWidth, param.sampleHeight, true);
            }
            Mat dst_mat = new Mat();
            Utils.bitmapToMat(temp_bmp, dst_mat);
            return dst_mat;
        }
    }

    /**
     * 获取crop points
     *
     * @return crop points
     */
    public CropPoints getCropPoints() {
        return cropPoints;
    }

    /**
     * 获取按原图宽高四点矫正后的Crop矩阵
     *
     * @param bitmap 待处理bitmap
     * @return 算法层crop矩阵
     */
    public Mat getCropPointsMat640(Bitmap bitmap) {
        // Unlike getAlgoCropMat, the output keeps the source bitmap's width and height rather than
        // the sample size.
        if (cropPoints == null) {
            LogUtils.print("get crop points mat, points is null");
            return null;
        }
        // 四点矫正
        Mat src_mat = new Mat();
        Utils.bitmapToMat(bitmap, src_mat);
        // The clone supplies the output size and type, and warpPerspective then overwrites its
        // pixels.
        Mat dst_mat = src_mat.clone();
        List<Point> srcRect = new ArrayList<>();
        srcRect.add(new Point(cropPoints.leftBottomPoint.x, cropPoints.leftBottomPoint.y));
        srcRect.add(new Point(cropPoints.leftTopPoint.x, cropPoints.leftTopPoint.y));
        srcRect.add(new Point(cropPoints.rightTopPoint.x, cropPoints.rightTopPoint.y));
        srcRect.add(new Point(cropPoints.rightBottomPoint.x, cropPoints.rightBottomPoint.y));

        List<Point> dstRect = new ArrayList<>();
        dstRect.add(new Point(0, bitmap.getHeight()));
        dstRect.add(new Point(0, 0));
        dstRect.add(new Point(bitmap.getWidth(), 0));
        dstRect.add(new Point(bitmap.getWidth(), bitmap.getHeight()));

        Mat srcRectMat = Converters.vector_Point2f_to_Mat(srcRect);
        Mat dstRectMat = Converters.vector_Point2f_to_Mat(dstRect);
        Mat transform = Imgproc.getPerspectiveTransform(srcRectMat, dstRectMat);
        Imgproc.warpPerspective(src_mat, dst_mat, transform, dst_mat.size());
        return dst_mat;
    }

    /**
     * 获取crop rect
     *
     * @return crop rect
     */
    public CropRect getCropRect() {
        return cropRect;
    }

    /**
     * 获取特征图
     *
     * @param src_bmp 原始图片
     * @return 特征图，points与rect均未设置时为null
     */
    public Bitmap getFeatureImage(Bitmap src_bmp) {
        // Holds the instance lock while it reads cropPoints and cropRect and builds the image.
        synchronized (this) {
            if (cropPoints != null) {
                Mat mat = getCropPointsMat640(src_bmp);
                // The target bitmap takes the size of the warped Mat, which equals the source
                // bitmap's size.
                Bitmap temp_bmp = Bitmap.createBitmap(mat.width(), mat.height(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(mat, temp_bmp);
                return temp_bmp;
            } else if (cropRect != null) {
                return Bitmap.createBitmap(src_bmp, cropRect.x, cropRect.y, cropRect.width, cropRect.height);
            }
        }
        // Reached only when neither points nor a rectangle is set.
        LogUtils.print("get feature image, points&rect are null");
        return null;
    }

    /**
     * 获取已有特征库数量
     *
     * @return 已有特征库数量
     */
    public int getProductCount() {
        // The count is the number of feature codes held by the update manager, and a null list
        // counts as zero.
        SFAiUpdateManager manager = (SFAiUpdateManager) SFAiFreshManager.getInstance(context);
        ArrayList<String> list = manager.getAllProductFeatureCode();
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    public void printMessage(String msg) {
        LogUtils.print(msg);
    }


    public int release() {
        // The static reference is cleared before the native call, so later getInstance calls
        // create a new object whatever code SFRelease returns.
        instance = null;
        return SFRelease();
    }

    /**
     * 设置四点矫正的点集
     *
     * @param cropPoints 四点矫正的点集
     */
    public int setCropPoints(CropPoints cropPoints) {
        // Null is rejected with -6003, and the previous points stay in place.
        if (cropPoints == null) {
            return -6003;
        }
        LogUtils.print("set param set crop points:" + cropPoints);
        this.cropPoints = cropPoints;
        return 0;
    }

    public int setCropRect(CropRect rect) {
        // Returns -6003 for null or for a rectangle that isInvalid reports, without changing the
        // stored rectangle.
        if (rect == null || rect.isInvalid()) {
            return -6003;
        }
        LogUtils.print("set param set crop rect:" + rect);
        this.cropRect = rect;
        return 0;
    }

    /*SF native util function**************************/

    native int SFInit(Context context, SFAiFreshSDKParam param,
                      SFAiFreshManagerImpl.SFAiFreshSDKCallbackImplJNI callbackJNI);

    native boolean SFIsInitSuccess();

    /**
     * Private, so native teardown from outside goes through release, which also clears the
     * singleton.
     */
    private native int SFRelease();

    native int SFClearFeature();

    native int SFAddFeature(String basic_code, long image_ptr, float[] box,
                            long[] feature_output);

    native int SFRemoveFeature(String basic_code);

    native int SFRecognize(long image_ptr, int box_count,
                           NativeRecognizedResult recognized,
                           boolean is_need_feature);

    @Deprecated
    native int SFCheckPan(long char_stream);

    native int SFClearBasicLabel2SkuRelation();

    native int SFFeedback(float[] features,
                          float[] boxes,
                          NativeRecognizedResult.NativeRecognizedProduct[] products,
                          String ocr,
                          String uuid,
                          long[] char_stream);

    native int SFGetFeature(long image_ptr, NativeRecognizedResult result);

    native int SFSetParam(SFAiFreshSDKParam param);

    native int SFSetTrialVersion(boolean is_trial_version);


    native float SFTest(String param1, String param2, String param3);

    native int SFLoadData();

    native int SFLoadCustomizedModel(String path);

    native int SFMatchProductNameWithBasicModel(String products, String path);
}
