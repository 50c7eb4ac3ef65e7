/*
 * A SurfaceView that shows camera preview frames and passes them to listeners and to an algorithm
 * consumer. init creates or reuses an SFCameraManager and gives it this view's status and preview
 * callbacks; openCamera then posts the open to a handler. Each frame reaching onPreviewFrame is
 * transformed by previewMatrix, rotated if asked, stored in previewBitmap, optionally
 * perspective-warped into algoCropMat, and drawn onto the surface scaled by cameraMatrix. Status
 * events go to the listener on the main looper, and open-start and parameter-change events
 * recompute the preview size and both matrices. Attached crop views report shapes in view
 * coordinates, which are divided back into preview coordinates.
 */
package com.mitator.cameralibrary.camera.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mitator.camera.library.R;
import com.mitator.cameralibrary.bean.SFCameraCropPoint;
import com.mitator.cameralibrary.bitmap.BitmapUtils;
import com.mitator.cameralibrary.camera.CameraMatrix;
import com.mitator.cameralibrary.camera.SFCameraConfig;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.camera.controller.SFCamera;
import com.mitator.cameralibrary.camera.controller.SFCameraManager;
import com.mitator.cameralibrary.camera.listener.SFCameraViewListener;
import com.mitator.cameralibrary.camera.listener.SFCameraViewPreviewListener;
import com.mitator.cameralibrary.config.SFCameraMethods;
import com.mitator.cameralibrary.utils.LogUtils;

import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.opencv.osgi.OpenCVNativeLoader;
import org.opencv.utils.Converters;

public class SFCameraView extends SurfaceView {
    /**
     * Loads the OpenCV native library through OpenCVNativeLoader when the class is first
     * initialised; any Exception is only logged, so the class still loads and later Mat, Utils and
     * Imgproc calls rely on the load having worked.
     */
    static
    {
        try {
            OpenCVNativeLoader loader = new OpenCVNativeLoader();
            loader.init();
        }catch (Exception e){
            LogUtils.print("sf camera view static exception:"+e.getMessage());
        }
    }

    /**
     * NORMAL makes drawFrame paint previewBitmap; RECOGNIZE makes it paint algoImage, the copy
     * last handed out by generateAlgoImage.
     */
    public enum SFCameraDrawMode{
        DRAW_MODE_NORMAL,
        DRAW_MODE_RECOGNIZE,
    }

    private SurfaceHolder surfaceHolder;

    private Context context;

    private SurfaceHolderCallback holderCallback;
    private SFCameraConfig cameraConfig;
    private SFCameraManager cameraManager;

    private SFCameraViewListener statusListener;
    private SFCameraViewPreviewListener previewListener;

    /**
     * Both are null until updateCameraParams runs. previewMatrix is built with unit scale and
     * applied to every raw frame; cameraMatrix is built from the view-to-preview scales and is
     * used to scale the canvas and to map crop-view coordinates back to preview pixels.
     */
    private CameraMatrix previewMatrix;
    private CameraMatrix cameraMatrix;

    /**
     * Crop shapes in preview coordinates after scaling; warpToCropMat reads cropPoint on every
     * frame when useCropMat is on.
     */
    private Rect cropRect;
    private SFCameraCropPoint cropPoint;

    /**
     * Set from the config's preview size in updateCameraParams and read by the scale helpers and
     * the crop-rect adjustment.
     */
    private int previewWidth;
    private int previewHeight;

    /**
     * previewBitmap is the newest frame and is cleared by generateAlgoImage; algoImage holds the
     * copy that call returned.
     */
    private Bitmap previewBitmap;
    private Bitmap algoImage;

    /**
     * Reused as the bitmapToMat target for every frame. When no crop points are set this same
     * object is returned as algoCropMat and is overwritten by the next frame's conversion.
     */
    private final Mat cropMat = new Mat();
    private Mat algoCropMat;

    private SFCameraCropView cameraCropView;
    private SFCameraPointCropView cameraPointCropView;

    /**
     * Both handlers are static, so all instances share them and release() on any instance drops
     * every pending message. backgroundHandler uses the looper of the thread that initialises this
     * class, so the delayed open from openCamera runs on that thread.
     */
    private static final Handler backgroundHandler = new Handler();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SFCameraDrawMode drawMode;


    /**
     * skipFrames counts upcoming frames painted black instead of drawn. needDraw gates drawFrame,
     * and useCropMat gates the per-frame warp. autoOpen and autoClose come from XML attributes and
     * are read by the surface callbacks.
     */
    private int skipFrames;
    private boolean needDraw;
    private boolean useCropMat;
    boolean autoOpen;
    boolean autoClose;

    /**
     * restartCount is incremented for each automatic restart in onCameraError and reset to 0 when
     * an open succeeds.
     */
    private boolean restartOnError;
    private int maxRestartCount;
    private int restartCount;

    /**
     * Throttles the missing-crop-point log in warpToCropMat to every twentieth frame.
     */
    private int noCropPointCount = 0;
    private int imageRotateAngle;

    /**
     * For 90 or 270 degrees the image's width is the preview height, so the divisor swaps.
     * Example: a view 1080 wide with a 1920x1080 preview gives 1080/1080 = 1.0 at 90 degrees and
     * 1080/1920 = 0.5625 at 0 degrees.
     */
    private float getSurfaceViewScaleX(){
        if(this.imageRotateAngle == 90 || this.imageRotateAngle == 270){
            return this.getMeasuredWidth()*1.0f/previewHeight;
        }else {
            return this.getMeasuredWidth()*1.0f/previewWidth;
        }
    }

    /**
     * When rotated, Y reuses the X scale, so the image keeps its aspect ratio. Otherwise width and
     * height are scaled on their own: a 1080x2000 view with a 1920x1080 preview gives X 0.5625 and
     * Y about 1.85.
     */
    private float getSurfaceViewScaleY(){
        if(this.imageRotateAngle == 90 || this.imageRotateAngle == 270){
            return getSurfaceViewScaleX();
        }else {
            return this.getMeasuredHeight()*1.0f/previewHeight;
        }
    }

    private void initHolderCallback(){
        holderCallback = new SurfaceHolderCallback();
    }

    /**
     * Keeps the screen on while the surface is shown and registers the callback that applies
     * autoOpen and autoClose.
     */
    private void initHolder(){
        this.surfaceHolder = getHolder();
        this.surfaceHolder.setKeepScreenOn(true);
        this.surfaceHolder.addCallback(this.holderCallback);
    }

    public SFCameraView(Context context) {
        this(context, null);
    }

    public SFCameraView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SFCameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All constructors end here. Defaults are set first: normal draw mode, drawing on, no crop
     * mat, automatic restarts off with a budget of 1. Then both XML flags are read, each
     * defaulting to false.
     */
    public SFCameraView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        this.drawMode = SFCameraDrawMode.DRAW_MODE_NORMAL;
        this.needDraw = true;
        this.useCropMat = false;
        this.restartOnError = false;
        this.maxRestartCount = 1;
        this.restartCount = 0;
        this.imageRotateAngle = 0;
        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.SFCameraView);
        autoOpen = typedArray.getBoolean(R.styleable.SFCameraView_autoOpen,false);
        autoClose = typedArray.getBoolean(R.styleable.SFCameraView_autoClose,false);
        typedArray.recycle();
        //初始化 holder 回调 & holder
        initHolderCallback();
        initHolder();
    }

    /**
     * Paints the next 5 frames black and asks the manager to report its parameters again, so
     * onCameraParamChanged recomputes the scales with the swapped dimensions. cameraManager is
     * dereferenced directly, so init must have run first. Only 90 and 270 swap the scale divisors,
     * while onPreviewFrame rotates for any positive angle.
     */
    public void setImageRotateAngle(int rAngle){
        this.imageRotateAngle = rAngle;
        this.skipFrames = 5;
        this.cameraManager.notifyCameraParamChanged();
    }

    public void setUseCropMat(boolean use){
        this.useCropMat = use;
    }

    /**
     * Hands over the pending mat and clears the field, so each mat is returned at most once; the
     * call returns null when no frame has been warped since the last call or useCropMat is off.
     */
    public synchronized Mat generateAlgoCropMat(){
        if(this.algoCropMat == null){
            return null;
        }
        Mat newMat = this.algoCropMat;
        this.algoCropMat = null;
        return newMat;
    }

    /**
     * Stores an immutable copy of the newest frame in algoImage, which RECOGNIZE mode draws. It
     * then clears previewBitmap, so a second call before the next frame returns null.
     */
    public synchronized Bitmap generateAlgoImage(){
        if(this.previewBitmap == null){
            return null;
        }
        algoImage = this.previewBitmap.copy(this.previewBitmap.getConfig(),false);
        this.previewBitmap = null;
        return algoImage;
    }

    /**
     * 设置是否将预览图像绘制到界面上
     * @param need 是否绘制
     */
    public void setNeedDraw(boolean need){
        this.needDraw = need;
    }

    public SFCameraCropView getCameraCropView() {
        return cameraCropView;
    }

    public SFCameraPointCropView getCameraPointCropView() {
        return cameraPointCropView;
    }

    /**
     * Returns the live reference, not a copy; this is null after generateAlgoImage until the next
     * frame arrives.
     */
    public Bitmap getPreviewImage(){
        return this.previewBitmap;
    }

    /**
     * 绘制模式
     * @param mode  绘制模式 DRAW_MODE_NORMAL / DRAW_MODE_RECOGNIZE
     */
    public void setDrawMode(SFCameraDrawMode mode){
        this.drawMode = mode;
    }

    /**
     * 启动自动重启模式, 模式开启后, 当相机遇到异常时会根据所填入的参数进行重启
     * 相机启动失败, 超出重启次数时均不会进行重启
     * @param restartOnError 当SDK 检测到相机内部出现异常时是否默认进行重启
     * @param maxRestartCount 最大重启次数, <0 时设为 999, 每次相机正常打开后会重置重启次数
     */
    public void setRestartOnError(boolean restartOnError, int maxRestartCount) {
        // With a count of 0 no restart ever happens even when the flag is true, because the check
        // is restartCount < maxRestartCount and restartCount starts at 0.
        this.restartOnError = restartOnError;
        this.maxRestartCount = maxRestartCount;
        if(maxRestartCount < 0){
            this.maxRestartCount = 999;
        }
    }

    public void setAppAuth(String auth){
        SFCameraManager.setAppAuth(auth);
    }

    /**
     * Passing null detaches and returns early. The listener sets cropRect to the reported Rect
     * itself, so the scaling changes that object in place. Example: left 540 with an X scale of
     * 0.5625 becomes 960. The result is then adjusted against the preview size by an
     * SFCameraMethods helper before the listener is told.
     */
    public void attachCameraCropView(SFCameraCropView cameraCropView){
        this.cameraCropView = cameraCropView;
        if(this.cameraCropView == null){
            return;
        }
        if(TextUtils.isEmpty(this.cameraCropView.getSharedPreferenceKey())){
            // 设置默认key
            this.cameraCropView.attachSharedPreferenceKey("sp_crop_view");
        }
        this.cameraCropView.setOnLocationListener(new SFCameraCropView.OnLocationListener() {
            @Override
            public void locationRect(Rect rect) {
                cropRect = rect;

                scaleCropRect(SFCameraView.this,cropRect);

                SFCameraMethods.fixRectBoundsWithBitmap(cropRect,previewWidth,previewHeight);
                SFCameraMethods.printLogI("sf camera view locationRect mCropRect:"+cropRect+", rect:"+rect+", pw:"+previewWidth+", ph:"+previewHeight);
                if(statusListener != null){
                    statusListener.onCropRectUpdate(cropRect);
                }
            }
        });
    }

    /**
     * Works like the rect variant, except that the four corners are scaled in place with no bound
     * adjustment. A failed save of the points is forwarded as onCropRectError.
     */
    public void attachCameraCropView(SFCameraPointCropView cameraPointCropView){
        this.cameraPointCropView = cameraPointCropView;
        if(this.cameraPointCropView == null){
            return;
        }
        if(TextUtils.isEmpty(this.cameraPointCropView.getSharedPreferenceKey())){
            // 设置默认key
            this.cameraPointCropView.attachSharedPreferenceKey("sp_crop_pt_view");
        }
        this.cameraPointCropView.setOnLocationListener(new SFCameraPointCropView.OnLocationListener() {
            @Override
            public void locationPoints(SFCameraCropPoint point) {
                SFCameraMethods.printLogI("sf camera view location points cameraCropPoint:"+point+", pw:"+previewWidth+", ph:"+previewHeight);
                cropPoint = point;

                scaleCropPoints(SFCameraView.this,cropPoint);

                SFCameraMethods.printLogI("sf camera view location points mCameraCropPoint:"+cropPoint);
                if(statusListener != null){
                    statusListener.onCropRectUpdate(cropPoint);
                }
            }

            @Override
            public void locationSaveFailed(String reason) {
                if(statusListener != null){
                    statusListener.onCropRectError(reason);
                }
            }
        });
    }

    /**
     * A null config is replaced by a default built from the context. The manager is created only
     * once and kept across calls; after release() it is null, so the next init builds a new one.
     */
    public synchronized void init(final SFCameraConfig configSp){
        this.cameraConfig = configSp != null ? configSp : new SFCameraConfig(this.context);
        if(this.cameraManager == null) {
            this.cameraManager = new SFCameraManager(this.context);
        }
        this.cameraManager.init(this.cameraConfig,this.statusCallback,this.previewCallback);
    }

    public void setCameraStatusListener(SFCameraViewListener statusListener){
        this.statusListener = statusListener;
    }

    public void setCameraPreviewListener(SFCameraViewPreviewListener previewListener){
        this.previewListener = previewListener;
    }

    /**
     * Does nothing before init or after release.
     */
    public synchronized void closeCamera(){
        if(this.cameraManager != null){
            this.cameraManager.closeCamera();
        }
    }

    /**
     * Without a manager, failure is reported through statusCallback, which posts it to the main
     * looper. Otherwise earlier pending background posts are dropped and the open is posted 100 ms
     * later, so repeated calls within that window collapse into one open.
     */
    public synchronized void openCamera(){
        if(this.cameraManager == null){
            this.statusCallback.onOpenFailed("相机尚未初始化");
            return;
        }
        backgroundHandler.removeCallbacksAndMessages(null);
        backgroundHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraManager.openCamera();
            }
        },100);
    }

    /**
     * Clears both shared handlers, then releases the manager and drops it so that a later init
     * starts fresh.
     */
    public synchronized void release(){
        mainHandler.removeCallbacksAndMessages(null);
        backgroundHandler.removeCallbacksAndMessages(null);
        if(this.cameraManager != null){
            this.cameraManager.release();
            this.cameraManager = null;
        }
    }

    public void notifyCameraParamChanged(){
        if(this.cameraManager != null){
            this.cameraManager.notifyCameraParamChanged();
        }
    }

    public String getVersion(){
        return SFCameraManager.getVersion();
    }

    /**
     * Runs synchronously on the calling thread: pending delayed opens are cancelled first so none
     * overlaps the restart, then close, a blocking 300 ms sleep, and a direct open. An interrupt
     * during the sleep is printed and the restart continues.
     */
    public void restartCamera(){
        backgroundHandler.removeCallbacksAndMessages(null);
        if(this.cameraManager == null){
            this.statusCallback.onOpenFailed("重启失败, 相机还未初始化");
            return;
        }
        this.cameraManager.closeCamera();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        this.cameraManager.openCamera();
        this.cameraManager.sendCameraCheckMessage();
        LogUtils.print("sf camera view restartCamera end");
    }

    /**
     * Maps view coordinates to preview pixels by dividing by cameraMatrix's scales; the int cast
     * truncates, so right 1000 at scale 0.5625 becomes 1777. Before cameraMatrix exists the rect
     * is left in view coordinates.
     */
    static void scaleCropRect(SFCameraView cameraView, Rect rect){
        if(cameraView.cameraMatrix == null){
            return;
        }
        rect.left = (int)(rect.left/cameraView.cameraMatrix.getAbsScaleX());
        rect.right = (int)(rect.right/cameraView.cameraMatrix.getAbsScaleX());
        rect.top = (int)(rect.top/cameraView.cameraMatrix.getAbsScaleY());
        rect.bottom = (int)(rect.bottom/cameraView.cameraMatrix.getAbsScaleY());
    }

    /**
     * Same mapping as scaleCropRect but in float, changing the PointF objects returned by the
     * getters, with no truncation.
     */
    static void scaleCropPoints(SFCameraView cameraView, SFCameraCropPoint cropPoint){
        if(cameraView.cameraMatrix == null){
            return;
        }
        PointF lt = cropPoint.getLeftTopPoint();
        PointF lb = cropPoint.getLeftBottomPoint();
        PointF rt = cropPoint.getRightTopPoint();
        PointF rb = cropPoint.getRightBottomPoint();

        lt.x = lt.x/cameraView.cameraMatrix.getAbsScaleX();
        lt.y = lt.y/cameraView.cameraMatrix.getAbsScaleY();
        lb.x = lb.x/cameraView.cameraMatrix.getAbsScaleX();
        lb.y = lb.y/cameraView.cameraMatrix.getAbsScaleY();
        rt.x = rt.x/cameraView.cameraMatrix.getAbsScaleX();
        rt.y = rt.y/cameraView.cameraMatrix.getAbsScaleY();
        rb.x = rb.x/cameraView.cameraMatrix.getAbsScaleX();
        rb.y = rb.y/cameraView.cameraMatrix.getAbsScaleY();
    }

    /**
     * Nothing is drawn when needDraw is false or the chosen bitmap is null. A null canvas from
     * lockCanvas means the surface is not ready, and no post happens. The early returns inside try
     * still reach finally, so a blacked-out canvas is posted.
     */
    static void drawFrame(SFCameraView cameraView){
        if(cameraView.needDraw)
        {
            Bitmap bitmap = cameraView.drawMode == SFCameraDrawMode.DRAW_MODE_NORMAL ? cameraView.previewBitmap : cameraView.algoImage;
            if(bitmap != null){
                Canvas canvas = null;
                try {
                    try {
                        canvas = cameraView.surfaceHolder.lockCanvas();
                        if (canvas == null) {
                            return;
                        }
                        // Each skipped frame decrements the counter, so a value of 5 shows five
                        // black frames before images resume.
                        if(cameraView.skipFrames > 0){
                            --cameraView.skipFrames;
                            canvas.drawColor(Color.BLACK);
                            return;
                        }
                        // Scales the canvas so a preview-sized bitmap drawn at the origin covers
                        // the view using the same factors as the crop mapping.
                        canvas.scale(cameraView.cameraMatrix.getAbsScaleX(), cameraView.cameraMatrix.getAbsScaleY());
                        canvas.drawBitmap(bitmap, 0, 0, null);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } finally {
                    if (canvas != null && cameraView.surfaceHolder != null) {
                        cameraView.surfaceHolder.unlockCanvasAndPost(canvas);
                    }
                }
            }
        }
    }

    /**
     * With no crop points, the frame is converted into the shared cropMat and returned unchanged.
     * Otherwise the quadrilateral lb, lt, rt, rb is mapped to the corners (0,h), (0,0), (w,0),
     * (w,h), which stretches the region to full frame size. Each source point's position in its
     * list must match its target's position.
     */
    static Mat warpToCropMat(SFCameraView cameraView,Bitmap bitmap){
        if(cameraView.cropPoint == null){
            // Logs when the counter reads 0, 20, 40 and so on, incrementing on every call.
            if(cameraView.noCropPointCount++ % 20 == 0){
                LogUtils.print("get crop points mat, crop points is null, return ori mat");
            }
            Utils.bitmapToMat(bitmap,cameraView.cropMat);
            return cameraView.cropMat;
        }
        Utils.bitmapToMat(bitmap,cameraView.cropMat);
        // The clone only supplies a destination of the same size and type, since warpPerspective
        // overwrites it; unlike the no-crop path, the result is a new Mat on every call.
        Mat newMat = cameraView.cropMat.clone();

        /*
         * 原图像四个矩形点
         */
        ArrayList<Point> srcPoints = new ArrayList<>();
        srcPoints.add(new Point(cameraView.cropPoint.leftBottomPoint.x,cameraView.cropPoint.leftBottomPoint.y));
        srcPoints.add(new Point(cameraView.cropPoint.leftTopPoint.x,cameraView.cropPoint.leftTopPoint.y));
        srcPoints.add(new Point(cameraView.cropPoint.rightTopPoint.x,cameraView.cropPoint.rightTopPoint.y));
        srcPoints.add(new Point(cameraView.cropPoint.rightBottomPoint.x,cameraView.cropPoint.rightBottomPoint.y));

        /*
         * 目标图像四个矩形点
         */
        ArrayList<Point> dstPoints = new ArrayList<>();
        dstPoints.add(new Point(0,bitmap.getHeight()));
        dstPoints.add(new Point(0,0));
        dstPoints.add(new Point(bitmap.getWidth(),0));
        dstPoints.add(new Point(bitmap.getWidth(),bitmap.getHeight()));

        Mat srcMat = Converters.vector_Point2f_to_Mat(srcPoints);
        Mat dstMat = Converters.vector_Point2f_to_Mat(dstPoints);

        // Builds the 3x3 homography from the four point pairs; the temporary mats are released
        // right after the warp, while newMat goes to the caller.
        Mat warpMat = Imgproc.getPerspectiveTransform(srcMat,dstMat);
        Imgproc.warpPerspective(cameraView.cropMat,newMat,warpMat,newMat.size());
        srcMat.release();
        dstMat.release();
        warpMat.release();
        return newMat;
    }

    /**
     * surfaceCreated with autoOpen calls init with a fresh default config, replacing any config
     * given earlier, and then opens. surfaceDestroyed with autoClose closes and releases.
     * surfaceChanged does nothing.
     */
    private class SurfaceHolderCallback implements SurfaceHolder.Callback{
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            SFCameraMethods.printLogI("sf camera view srf create:"+SFCameraView.this.autoOpen);

            if(SFCameraView.this.autoOpen){
                SFCameraView.this.init(new SFCameraConfig(context));
                SFCameraView.this.openCamera();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            SFCameraMethods.printLogI("sf camera srf destroy");
            if(SFCameraView.this.autoClose){
                SFCameraView.this.closeCamera();
                SFCameraView.this.release();
            }
        }
    }

    /**
     * Listener events are posted to the main looper. Only the restart in onCameraError runs
     * directly on the thread that reports the error, before the error itself is posted.
     */
    private final SFCamera.CameraStatusCallback statusCallback = new SFCamera.CameraStatusCallback() {
        @Override
        public void onOpenSuccess() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Resetting here gives each new run of errors a fresh restart budget once an
                    // open has succeeded.
                    restartCount = 0;
                    if(statusListener != null){
                        statusListener.onOpenSuccess();
                    }
                }
            });
        }

        @Override
        public void onOpenStart(final SFCameraConfig paramsSp) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateCameraParams(SFCameraView.this,paramsSp);
                }
            });
        }

        @Override
        public void onCameraParamChanged(final SFCameraConfig paramsSp) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateCameraParams(SFCameraView.this,paramsSp);
                }
            });
        }

        @Override
        public void onOpenFailed(final String reason) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(statusListener != null){
                        statusListener.onOpenFailed(reason);
                    }
                }
            });
        }

        @Override
        public void onCameraError(final Throwable error) {
            LogUtils.print("sf camera view camera error:"+restartOnError + ", cnt:"+restartCount + ", tnt:"+maxRestartCount);
            // Example with max 1: the first error restarts and sets the count to 1; a second error
            // before any successful open fails 1 < 1 and is only reported. The listener receives
            // the error in both cases.
            if(restartOnError && restartCount < maxRestartCount){
                try{
                    ++restartCount;
                    LogUtils.print("sf camera view restart");
                    restartCamera();
                }catch (Exception e){
                    LogUtils.print("sf camera view restart exception:"+e.getMessage());
                }
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(statusListener != null){
                        statusListener.onCameraError(error.getMessage());
                    }
                }
            });
        }

        @Override
        public void onClosed() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(statusListener != null){
                        statusListener.onCloseSuccess();
                    }
                }
            });
        }

    };

    /**
     * Runs on the main looper. The preview size is assigned before the matrices because
     * getSurfaceViewScaleX and getSurfaceViewScaleY read it. The crop views then restore their
     * saved positions; if the rect view has none, it is inset by 20 px with its border set to the
     * whole view. Example: a 1080x1920 view gives (20,20,1060,1900).
     */
    static void updateCameraParams(SFCameraView cameraView,SFCameraConfig sp){
        if(cameraView.cameraManager == null){
            SFCameraMethods.printLogI("sf camera view, update param, manager is null");
            return;
        }
        SFCameraPreviewSize size = sp.configSp.getPreviewSize();
        cameraView.previewWidth = size.width;
        cameraView.previewHeight = size.height;
        cameraView.cameraMatrix = cameraView.cameraManager.getCameraMatrix(cameraView.getSurfaceViewScaleX(),cameraView.getSurfaceViewScaleY());
        cameraView.previewMatrix = cameraView.cameraManager.getCameraMatrix(1.0f,1.0f);

        if(cameraView.cameraPointCropView != null){
            cameraView.cameraPointCropView.restoreFromSp();
        }
        if(cameraView.cameraCropView == null){
            return;
        }

        // 读取crop view 的位置, 读取不成功则自己设置crop view 位置
        if(!cameraView.cameraCropView.restoreFromSp()){
            // 刷新失败使用默认值
            SFCameraMethods.printLogI("sf camera view refresh crop view restore failed");
            Rect newRect = new Rect(20,20,cameraView.cameraCropView.getWidth() - 20,cameraView.cameraCropView.getHeight() - 20);
            cameraView.cameraCropView.setSize(newRect);
            cameraView.cameraCropView.setBorder(new Rect(0,0,cameraView.cameraCropView.getWidth(),cameraView.cameraCropView.getHeight()));
        }
        SFCameraMethods.fixRectBoundsWithBitmap(cameraView.cropRect,cameraView.previewWidth,cameraView.previewHeight);
        SFCameraMethods.printLogI("sf camera view update param mCropRect:"+cameraView.cropRect+", pw:"+cameraView.previewWidth+", ph:"+cameraView.previewHeight);
    }

    /**
     * onPreviewStart is forwarded on the calling thread, not through mainHandler.
     */
    private final SFCamera.CameraPreviewCallback previewCallback = new SFCamera.CameraPreviewCallback() {
        @Override
        public void onPreviewStart(int pw, int ph) {
            if(previewListener != null){
                previewListener.onPreviewStart(pw,ph);
            }
        }

        @Override
        public void onPreviewFrame(Bitmap bitmap) {
            // Allocates a new bitmap for every frame. Rotation, when set, is applied after the
            // matrix. The frame is kept in a local, since generateAlgoImage may clear
            // previewBitmap from another thread meanwhile.
            Bitmap frame = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),previewMatrix,true);
            // Only positive angles rotate; 0 or a negative value leaves the frame as the matrix
            // produced it.
            if(imageRotateAngle > 0){
                frame = BitmapUtils.getRotateBitmap(frame,imageRotateAngle);
            }
            previewBitmap = frame;
            if(previewListener != null){
                previewListener.onCameraPreview(frame);
            }
            // Warps the frame after rotation, so crop points must be in rotated-frame coordinates;
            // an unconsumed earlier mat is replaced.
            if(useCropMat){
                algoCropMat = warpToCropMat(SFCameraView.this,frame);
            }
            try {
                // Drawing comes last, after the listener and the warp. Any Throwable is caught and
                // printed here instead of propagating into the camera's preview callback.
                drawFrame(SFCameraView.this);
            }catch (Throwable error){
                error.printStackTrace();
            }
        }
    };
}
