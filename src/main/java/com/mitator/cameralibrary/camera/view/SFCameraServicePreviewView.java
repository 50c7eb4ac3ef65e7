/*
 * Shows camera frames delivered by SFCameraService on a SurfaceView and hands the latest frame to
 * algorithm code as a Bitmap or an OpenCV Mat. Camera commands go through requestCameraOp: while
 * no binder is held, the command is parked as the connection's pending op and a bind is started,
 * and onServiceConnected runs it once the binder arrives. The service's status callback posts
 * updateCameraParam to the main thread, which stores the preview size and the two matrices that
 * onPreviewFrame and drawCameraImage use on each frame. Crop views report regions in view pixels,
 * and these are divided by the display matrix scale to get preview-bitmap coordinates.
 */
package com.mitator.cameralibrary.camera.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mitator.cameralibrary.bean.SFCameraCropPoint;
import com.mitator.cameralibrary.camera.CameraMatrix;
import com.mitator.cameralibrary.camera.SFCameraConfig;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.camera.controller.SFCamera;
import com.mitator.cameralibrary.camera.controller.SFCameraManager;
import com.mitator.cameralibrary.camera.listener.SFCameraViewListener;
import com.mitator.cameralibrary.camera.listener.SFCameraViewPreviewListener;
import com.mitator.cameralibrary.config.SFCameraMethods;
import com.mitator.cameralibrary.service.SFCameraService;
import com.mitator.cameralibrary.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.opencv.osgi.OpenCVNativeLoader;
import org.opencv.utils.Converters;

public class SFCameraServicePreviewView extends SurfaceView {

    static {
        // Loads the OpenCV native library once, when the class is first initialised, because
        // bitmapToMat, getPerspectiveTransform and warpPerspective below call native code; a load
        // failure is only logged and does not stop the class from loading.
        try {
            OpenCVNativeLoader mOpenCVNativeLoader = new OpenCVNativeLoader();
            mOpenCVNativeLoader.init();
        } catch (Exception e) {
            LogUtils.print("sf camera view static exception:" + e.getMessage());
        }
    }

    /**
     * Main-looper handler that the status callback uses to move listener calls and
     * updateCameraParam onto the main thread; it is static, so every instance shares it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    // 摄像头SurfaceHolder
    private final SurfaceHolder mSurfaceHolder;
    // 当前摄像头状态控制回调
    private SFCameraViewListener mCameraStatusListener;
    // 当前摄像头预览回调
    private SFCameraViewPreviewListener mCameraPreviewListener;
    // 是否暂停绘制图像, 可通过pauseDrawImage(boolean)控制
    private boolean mIsDrawPaused;
    // 是否暂停算法运算图像, 可通过pauseConvertImage(boolean)控制
    private boolean mIsConvertPaused;
    // 上下文
    private Context context;
    // 摄像头View绑定服务
    private final CameraServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected, and null again after a disconnect or unbindCameraService;
     * requestCameraOp uses this null to choose between running a command at once and binding
     * first.
     */
    private SFCameraService.CameraBinder cameraBinder;
    // 是否遇到问题重启
    private boolean mIsRestartOnError;
    // 遇到错误最大重启次数
    private int mMaxRestartCount;
    // 当前图片
    private Bitmap mPreviewBitmap;
    // 裁切框rect
    private Rect mCropRect;
    // 裁切框Point
    private SFCameraCropPoint mCropPoint;
    // 图片长宽
    private int mPreviewWidth;
    /**
     * Both start at 0 and are set in updateCameraParam before the surface scales are computed from
     * them.
     */
    private int mPreviewHeight;
    // 当前计算出来的Mat
    private Mat mAlgorithmMat;
    // 图片帧矩阵用于算法计算
    private final Mat mCropMat = new Mat();
    // 摄像头帧矩阵用于适应屏幕
    private CameraMatrix mCameraMatrix;
    /**
     * mCameraMatrix is built from the view-to-preview scale and is used to scale the canvas and to
     * map crop coordinates back; mFullCameraMatrix is built with scale 1,1 and is applied to each
     * raw frame in onPreviewFrame.
     */
    private CameraMatrix mFullCameraMatrix;
    // 裁切框View
    private SFCameraCropView mCameraCropView;
    /**
     * Its four corners, after resizePoint, become mCropPoint, which drives the perspective warp in
     * generateAlgoCropMat.
     */
    private SFCameraPointCropView mCameraPointCropView;
    // 无裁切点时的转换次数统计
    private int mConvertFailCount = 0;

    public SFCameraServicePreviewView(Context context) {
        this(context, null);
    }

    public SFCameraServicePreviewView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SFCameraServicePreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All shorter constructors end here. The service is started, not only bound, so it keeps
     * running apart from this view's binding; from API 26 it has to be started as a foreground
     * service.
     */
    public SFCameraServicePreviewView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        //相机开启前保证相机服务后台正常运行
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                context.startForegroundService(new Intent(context, SFCameraService.class));
            } else {
                context.startService(new Intent(context, SFCameraService.class));
            }
        } catch (Exception e) {
            // Starting can throw, for example when the app may not start a service at that moment;
            // the failure is only logged, and the later bind with BIND_AUTO_CREATE still runs.
            LogUtils.print("sf camera service start exception:" + e.getMessage());
        }

        this.context = context;
        // Both helpers must exist before addCallback below, because surfaceCreated calls
        // requestCameraOp, which uses serviceConnection.
        surfaceCallback = new SurfaceCallback();
        serviceConnection = new CameraServiceConnection();

        mIsDrawPaused = false;
        mIsConvertPaused = false;
        mIsRestartOnError = false;
        // Defaults: drawing and conversion run, there is no automatic restart, and one restart is
        // allowed once setRestartOnError turns it on.
        mMaxRestartCount = 1;

        //获取SurfaceHolder
        mSurfaceHolder = getHolder();
        // Keeps the screen on while this surface is shown.
        mSurfaceHolder.setKeepScreenOn(true);
        mSurfaceHolder.addCallback(surfaceCallback);

        LogUtils.print("sf camera sv view create, this:" + this + ", hodler:" + surfaceCallback);
    }

    /**
     * 关闭相机
     */
    public synchronized void closeCamera() {
        // Like the other command methods, this either runs at once through the binder or waits as
        // the pending op until the bind completes.
        requestCameraOp(CameraOp.CLOSE_CAMERA);
    }

    public void restartCamera() {
        requestCameraOp(CameraOp.RESTART_CAMERA);
    }

    public void notifyCameraParamChanged() {
        requestCameraOp(CameraOp.NOTIFY_PARAM);
    }

    public void recreateCamera() {
        requestCameraOp(CameraOp.RECREATE_CAMERA);
    }

    /** 改变图像变换状态从而影响算法运行
     */
    public void pauseConvertImage(boolean pause) {
        // The flag is stored before the request because doOperation reads mIsConvertPaused when it
        // runs, which may be later, after binding completes.
        mIsConvertPaused = pause;
        requestCameraOp(CameraOp.PAUSE_CONVERT_IMAGE);
    }

    /** 改变是否绘制图像状态
     */
    public void pauseDrawImage(boolean pause) {
        // Only drawCameraImage reads this flag: frames still arrive and are kept for the algorithm
        // methods while drawing is paused.
        mIsDrawPaused = pause;
    }

    /** 设置遇到错误时是否重启相机, 并设置最大重启次数
     *
     */
    public void setRestartOnError(boolean enable, int maxRestartCount) {
        // onCameraError checks the limit against a counter that is reset on each successful open.
        // A value of 0 allows no restart even when enabled.
        mIsRestartOnError = enable;
        mMaxRestartCount = maxRestartCount;
        if (maxRestartCount < 0) {
            // A negative count means 999 restarts; for example setRestartOnError(true, -1) stores
            // 999.
            mMaxRestartCount = 999;
        }
    }

    public void setCameraStatusListener(SFCameraViewListener listener) {
        mCameraStatusListener = listener;
    }

    public void setCameraPreviewListener(SFCameraViewPreviewListener listener) {
        mCameraPreviewListener = listener;
    }

    /** Attach CameraCropView裁剪拍照显示区域
     */
    public synchronized void attachCameraCropView(SFCameraCropView cameraCropView) {
        // Passing null only clears the field and returns before any key or listener is set.
        mCameraCropView = cameraCropView;
        if(mCameraCropView == null) {
            return;
        }
        // A key is assigned only when the view has none, so updateCameraParam can later restore
        // the saved rectangle through restoreFromSp.
        if (TextUtils.isEmpty(mCameraCropView.getSharedPreferenceKey())) {
            mCameraCropView.attachSharedPreferenceKey("sp_crop_view");
        }
        mCameraCropView.setOnLocationListener(new SFCameraCropView.OnLocationListener() {
            @Override
            public void locationRect(Rect rect) {
                // 计算mCropRect
                mCropRect = rect;
                // The incoming rect is in view pixels. resizeRect divides it in place by the
                // display scale to get preview-bitmap pixels, and it is then clamped to the
                // preview size. For example, with scale 2.0 the view rect (100,60,500,460) becomes
                // (50,30,250,230).
                resizeRect(mCropRect);
                SFCameraMethods.fixRectBoundsWithBitmap(mCropRect, mPreviewWidth, mPreviewHeight);
                SFCameraMethods.printLogI("sf camera srv view locationRect mCropRect:" + mCropRect
                        + ", rect:" + rect
                        + ", pw:" + mPreviewWidth
                        + ", ph:" + mPreviewHeight);

                // 向算法回调返回控制区域状态
                if (mCameraStatusListener != null) {
                    mCameraStatusListener.onCropRectUpdate(mCropRect);
                }
            }
        });
    }

    /** Attach SFCameraPointCropView裁剪拍照显示区域
     */
    public synchronized void attachCameraCropView(SFCameraPointCropView cameraCropView) {
        mCameraPointCropView = cameraCropView;
        if(mCameraPointCropView == null) {
            return;
        }
        if (TextUtils.isEmpty(mCameraPointCropView.getSharedPreferenceKey())) {
            mCameraPointCropView.attachSharedPreferenceKey("sp_crop_pt_view");
        }
        mCameraPointCropView.setOnLocationListener(new SFCameraPointCropView.OnLocationListener() {
            @Override
            public void locationPoints(SFCameraCropPoint cameraCropPoint) {
                // 计算mCropPoint
                mCropPoint = resizePoint(SFCameraServicePreviewView.this, cameraCropPoint);
                SFCameraMethods.printLogI("sf camera srv view location points cameraCropPoint:"
                        + cameraCropPoint
                        + ", after resize:" + mCropPoint
                        + ", pw:" + mPreviewWidth
                        + ", ph:" + mPreviewHeight
                );

                // 向算法回调返回控制区域状态
                if (mCameraStatusListener != null) {
                    mCameraStatusListener.onCropRectUpdate(mCropPoint);
                }
            }

            @Override
            public void locationSaveFailed(String errMsg) {
                // 向算法回调返回控制区域状态
                if (mCameraStatusListener != null) {
                    // A failure to persist the corners is passed to the status listener as a
                    // message.
                    mCameraStatusListener.onCropRectError(errMsg);
                }
            }
        });
    }

    /** 获取当前相机支持的预览尺寸
     *
     */
    public List<SFCameraPreviewSize> getSupportedPreviewSize() {
        // Returns null while the view is not bound, which includes the time before the first
        // connection completes.
        if(cameraBinder == null) {
            return null;
        }
        return cameraBinder.getSupportedPreviewSize();
    }

    /** 获取CameraCropView
     */
    public SFCameraCropView getCameraCropView() {
        return mCameraCropView;
    }

    /** 获取SFCameraPointCropView
     */
    public SFCameraPointCropView getCameraPointCropView() {
        return mCameraPointCropView;
    }

    public String getVersion() {
        return SFCameraManager.getVersion();
    }

    public void setAppAuth(String auth) {
        SFCameraManager.setAppAuth(auth);
    }

    /** 获取当前最新的算法用Bitmap
     */
    public synchronized Bitmap generateAlgoImage() {
        // With no frame waiting, the callbacks are registered on the binder again, or a bind with
        // an open command is started when the view is unbound, so that later frames reach
        // mPreviewBitmap; the call returns null and does not wait.
        if(mPreviewBitmap == null) {
            LogUtils.print("generate algo image, camera image is null, this:" + this
                    + ", binder:" + cameraBinder);
            try {
                if(cameraBinder != null) {
                    cameraBinder.setCameraPreviewCallback(cameraPreviewCallback);
                    cameraBinder.setCameraStatusCallback(cameraStatusCallback);
                } else {
                    requestCameraOp(CameraOp.OPEN_CAMERA);
                }
            } catch (Exception e) {
                LogUtils.print("generate algo image, camera image is null, set exception:"
                        + Log.getStackTraceString(e));
            }
            return null;
        }

        // Returns an immutable copy and clears the field, so each frame is handed out at most
        // once: a second call before the next frame returns null.
        Bitmap retBitmap = mPreviewBitmap.copy(mPreviewBitmap.getConfig(), false);
        mPreviewBitmap = null;

        return retBitmap;
    }

    public Bitmap getPreviewImage() {
        // Returns the live field without copying or clearing it; it may be null and is replaced on
        // the next frame.
        return mPreviewBitmap;
    }

    /** 已废弃，调用无任何效果
     */
    @Deprecated
    public void setUseCropMat(boolean enable) {}

    /** 获取当前最新的生成算法Mat
     * 请勿存储该依赖，会导致内存溢出
     */
    public synchronized Mat generateAlgoCropMat() {
        // Handles a missing frame the same way as generateAlgoImage. Unlike that method, it does
        // not clear mPreviewBitmap, so repeated calls between frames convert the same frame again.
        if(mPreviewBitmap == null) {
            LogUtils.print("generate algo crop mat, camera image is null, this:" + this
                    + ", binder:" + cameraBinder);
            try {
                if(cameraBinder != null) {
                    cameraBinder.setCameraPreviewCallback(cameraPreviewCallback);
                    cameraBinder.setCameraStatusCallback(cameraStatusCallback);
                } else {
                    requestCameraOp(CameraOp.OPEN_CAMERA);
                }
            } catch (Exception e) {
                LogUtils.print("generate algo crop mat, camera image is null, set exception:"
                        + Log.getStackTraceString(e));
            }
            return null;
        }

        // mAlgorithmMat is only ever set just below and cleared before each return, so it is null
        // here and a new result is built on every call.
        if(mAlgorithmMat == null) {
            Mat retMat = null;
            if(mPreviewBitmap == null) {
            } else if(mCropPoint == null) {
                // previousCount is the value before the increment. The log therefore fires on the
                // 1st, 31st, 61st and later calls, and stops after the 2971st, once the count
                // would pass 3000.
                int previousCount = mConvertFailCount++;
                if (previousCount % 30 == 0 && mConvertFailCount < 3000) {
                    LogUtils.print("get crop points mat, crop points is null, return ori mat:"
                            + mConvertFailCount);
                }

                // Without crop points the whole frame is converted into the reused mCropMat and
                // returned directly; bitmapToMat produces four-channel RGBA data.
                Utils.bitmapToMat(mPreviewBitmap, mCropMat);
                retMat = mCropMat;
            } else {
                Utils.bitmapToMat(mPreviewBitmap, mCropMat);

                // The clone gives warpPerspective a destination of the same size and type that is
                // separate from mCropMat, which it reads; the result is a new Mat that the caller
                // holds.
                retMat = mCropMat.clone();

                // Source corners are listed left-bottom, left-top, right-top, right-bottom, and
                // the destination corners follow the same order, so the quadrilateral is stretched
                // over the whole frame. For example, on a 640x480 frame the left-top corner
                // (50,40) maps to (0,0) and the right-bottom corner (600,450) maps to (640,480).
                List<Point> srcVertices = new ArrayList<>();
                srcVertices.add(new Point(mCropPoint.leftBottomPoint.x, mCropPoint.leftBottomPoint.y));
                srcVertices.add(new Point(mCropPoint.leftTopPoint.x, mCropPoint.leftTopPoint.y));
                srcVertices.add(new Point(mCropPoint.rightTopPoint.x, mCropPoint.rightTopPoint.y));
                srcVertices.add(new Point(mCropPoint.rightBottomPoint.x, mCropPoint.rightBottomPoint.y));

                List<Point> dstVertices = new ArrayList<>();
                dstVertices.add(new Point(0, mPreviewBitmap.getHeight()));
                dstVertices.add(new Point(0, 0));
                dstVertices.add(new Point(mPreviewBitmap.getWidth(), 0));
                dstVertices.add(new Point(mPreviewBitmap.getWidth(), mPreviewBitmap.getHeight()));

                // getPerspectiveTransform takes exactly four float point pairs, so both lists are
                // converted with vector_Point2f_to_Mat.
                Mat srcMat = Converters.vector_Point2f_to_Mat(srcVertices);
                Mat dstMat = Converters.vector_Point2f_to_Mat(dstVertices);
                Mat mapMatrix = Imgproc.getPerspectiveTransform(srcMat, dstMat);
                Imgproc.warpPerspective(mCropMat, retMat, mapMatrix, retMat.size());
                // These temporary Mats hold native memory and are released here; mCropMat is kept
                // for reuse.
                srcMat.release();
                dstMat.release();
                mapMatrix.release();
            }
            mAlgorithmMat = retMat;
        }
        // 单次取用后即清除
        Mat retMat = mAlgorithmMat;
        mAlgorithmMat = null;

        return retMat;
    }

    /**
     * When bound, the command runs at once on the calling thread. Otherwise it is stored as the
     * pending op and bindService is called. Only one op is kept, so with two requests before the
     * bind completes only the second runs: OPEN_CAMERA followed by PAUSE_CONVERT_IMAGE runs only
     * PAUSE_CONVERT_IMAGE.
     */
    private void requestCameraOp(CameraOp op) {
        if (cameraBinder != null) {
            serviceConnection.doOperation(op);
        } else {
            Intent intent = new Intent(context, SFCameraService.class);
            serviceConnection.setPendingOp(op);
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    /**
     * 摄像头SurfaceHolder回调
     */

    private final SurfaceCallback surfaceCallback;
    /**
     * Ties the camera to the surface lifetime: creating the surface requests an open, and
     * destroying it drops the binding.
     */
    private class SurfaceCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            SFCameraMethods.printLogI("sf camera srv view srf create holder:" + this
                    + ", cameraview:" + SFCameraServicePreviewView.this);
            requestCameraOp(CameraOp.OPEN_CAMERA);
        }

        /**
         * Size changes are ignored here; the scales come from updateCameraParam instead.
         */
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            SFCameraMethods.printLogI("sf preview srf destroy holder:" + this + ", cameraview:" + SFCameraServicePreviewView.this);
            // Only the binding is dropped; no CLOSE_CAMERA command is sent from here.
            unbindCameraService(SFCameraServicePreviewView.this);
        }
    }

    /**
     * Holds at most one op that waits for the bind to finish, and runs commands against
     * cameraBinder, which doOperation expects to be set.
     */
    private class CameraServiceConnection implements ServiceConnection {

        private CameraOp pendingOp;

        public void doOperation(CameraOp op) {
            LogUtils.print("camera service do ope op:" + op + ", conn:" + this + ", cameraview:" + SFCameraServicePreviewView.this);
            if (op == null) {
                return;
            }
            // The callbacks are registered again before every command, so this view's callbacks
            // are the ones set on the binder when the command runs.
            cameraBinder.setCameraPreviewCallback(cameraPreviewCallback);
            cameraBinder.setCameraStatusCallback(cameraStatusCallback);
            switch (op) {
                case CLOSE_CAMERA:
                    cameraBinder.closeCamera();
                    break;
                case OPEN_CAMERA:
                    cameraBinder.openCamera();
                    break;
                case NOTIFY_PARAM:
                    cameraBinder.notifyCameraParamChanged();
                    break;
                case RESTART_CAMERA:
                    cameraBinder.restartCamera();
                    break;
                case RESTART_CAMERA_ONERROR:
                    cameraBinder.restartCameraOnError();
                    break;
                case RECREATE_CAMERA:
                    cameraBinder.recreateCamera();
                    break;
                case PAUSE_CONVERT_IMAGE:
                    cameraBinder.pauseConvertImage(mIsConvertPaused);
                    break;
                default:
                    break;
            }
        }

        public void setPendingOp(CameraOp op) {
            pendingOp = op;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.print("camera service conn service connect, op:" + pendingOp + ", conn:" + this + ", cameraview:" + SFCameraServicePreviewView.this);
            // The cast only works for a binder returned in the same process. Callbacks are
            // registered before the pending op runs, so any events it raises reach this view.
            cameraBinder = (SFCameraService.CameraBinder) service;
            cameraBinder.setCameraPreviewCallback(cameraPreviewCallback);
            cameraBinder.setCameraStatusCallback(cameraStatusCallback);
            if (pendingOp != null) {
                doOperation(pendingOp);
                pendingOp = null;
            }
            // 更新相机参数方案
            cameraBinder.notifyCameraParamChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.print("camera service conn service disconnect , conn:" + this + ", cameraview:" + SFCameraServicePreviewView.this);
            // Clears the pending op and the binder, so a later requestCameraOp calls bindService
            // again.
            pendingOp = null;
            cameraBinder = null;
        }
    }

    /**
     * 摄像头状态回调
     */
    private final SFCamera.CameraStatusCallback cameraStatusCallback = new SFCamera.CameraStatusCallback() {
        // errorCount limits how many errors reach the listener and restartCount limits automatic
        // restarts; both are reset in onOpenSuccess.
        private int errorCount = 0;
        private int restartCount;
        @Override
        public void onOpenStart(final SFCameraConfig configManager) {
            // The config is applied on the main thread, because updateCameraParam reads the view's
            // measured size and works on the crop views.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateCameraParam(SFCameraServicePreviewView.this, configManager);
                }
            });
        }

        @Override
        public void onCameraParamChanged(final SFCameraConfig configManager) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateCameraParam(SFCameraServicePreviewView.this, configManager);
                }
            });
        }

        @Override
        public void onClosed() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraStatusListener != null) {
                        mCameraStatusListener.onCloseSuccess();
                    }
                }
            });
        }

        @Override
        public void onOpenFailed(final String failedMsg) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraStatusListener != null) {
                        mCameraStatusListener.onOpenFailed(failedMsg);
                    }
                }
            });
        }

        @Override
        public void onOpenSuccess() {
            // A successful open resets both counters, so the restart limit applies to each run of
            // errors between successful opens. For example, with a maximum of 2, two errors
            // trigger two restarts and a third error without a success in between triggers none.
            restartCount = 0;
            errorCount = 0;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraStatusListener != null) {
                        mCameraStatusListener.onOpenSuccess();
                    }
                }
            });
        }

        @Override
        public void onCameraError(final Throwable error) {
            LogUtils.print("sf camera srv view camera error:" + mIsRestartOnError
                    + ", cnt:" + restartCount + ", tnt:" + mMaxRestartCount);
            // The restart goes through requestCameraOp, so if the view is unbound it is queued as
            // the pending op and a bind is started.
            if (mIsRestartOnError && restartCount < mMaxRestartCount) {
                try {
                    restartCount ++;
                    LogUtils.print("sf camera srv view restart:" + cameraBinder);
                    requestCameraOp(CameraOp.RESTART_CAMERA_ONERROR);
                } catch (Exception e) {
                    LogUtils.print("sf camera srv view restart exception:" + e.getMessage());
                }
            }
            // Only the first four errors since the last successful open reach the listener;
            // errorCount keeps rising after that, but nothing more is posted.
            errorCount++;
            if (errorCount < 5) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mCameraStatusListener != null) {
                            mCameraStatusListener.onCameraError(error.getMessage());
                        }
                    }
                });
            }
        }
    };

    /**
     * Runs on whatever thread the service calls it from; unlike the status callback, nothing here
     * is posted to the main handler, so frame transformation and drawing happen on that thread.
     */
    private final SFCamera.CameraPreviewCallback cameraPreviewCallback = new SFCamera.CameraPreviewCallback() {

        @Override
        public void onPreviewStart(final int width, final int height) {
            LogUtils.print("sf camera sv on prev start this:" + this
                    + ", cameraview:" + SFCameraServicePreviewView.this);
            if (mCameraPreviewListener != null) {
                mCameraPreviewListener.onPreviewStart(width, height);
            }
        }

        @Override
        public void onPreviewFrame(final Bitmap previewBitmap) {
            // Each frame is copied through mFullCameraMatrix with filtering into a new bitmap,
            // which replaces any frame no caller has taken yet; with a null matrix the pixels are
            // copied unchanged.
            mPreviewBitmap = Bitmap.createBitmap(previewBitmap,
                    0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(),
                    mFullCameraMatrix,
                    true);

            // 向算法回调返回预览帧状态
            if (mCameraPreviewListener != null) {
                // The listener receives the same bitmap object that is stored in the field.
                mCameraPreviewListener.onCameraPreview(mPreviewBitmap);
            }

            try {
                // Drawing errors are caught so that they do not travel back into the service's
                // frame delivery.
                drawCameraImage(SFCameraServicePreviewView.this);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    };

    /**
     * 将当前预览图片绘制到画布
     */
    private static void drawCameraImage(SFCameraServicePreviewView cameraServicePreviewView) {
        // The bitmap is read once into a local, so a frame replaced during drawing does not change
        // which bitmap is drawn.
        Bitmap bitmap = cameraServicePreviewView.mPreviewBitmap;
        if (bitmap == null || cameraServicePreviewView.mIsDrawPaused) {
            return;
        }
        Canvas canvas = null;
        try {
            // 画布加锁，获取画布
            canvas = cameraServicePreviewView.mSurfaceHolder.lockCanvas();
            // lockCanvas returns null when the surface is not available, and the frame is then
            // skipped.
            if (canvas == null) {
                return;
            }
            // The canvas is scaled by the absolute scales of mCameraMatrix, which
            // updateCameraParam builds from the view size divided by the preview size, so a
            // preview-sized bitmap is drawn at view size.
            canvas.scale(cameraServicePreviewView.mCameraMatrix.getAbsScaleX(),
                    cameraServicePreviewView.mCameraMatrix.getAbsScaleY());
            // 画图像
            canvas.drawBitmap(bitmap, 0, 0, null);
        } catch (Exception e) {
            Log.i("sf_camera", "SFCameraServicePreviewView drawCameraImage exception:"
                    + Log.getStackTraceString(e));
        } finally {
            // 解锁画布并提交
            if (canvas != null && cameraServicePreviewView.mSurfaceHolder != null) {
                // Posting happens only after a successful lockCanvas, because every
                // unlockCanvasAndPost must pair with a lock.
                cameraServicePreviewView.mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    private static void unbindCameraService(SFCameraServicePreviewView cameraServicePreviewView) {
        try {
            // 通过绑定的context解绑定当前服务
            // The binding stands before the connection completes and after a disconnect too,
            // while the binder is null.
            if (cameraServicePreviewView.serviceConnection != null) {
                cameraServicePreviewView.context.unbindService(cameraServicePreviewView.serviceConnection);
                // With the binder cleared, the next requestCameraOp binds again.
                cameraServicePreviewView.cameraBinder = null;
            }
        } catch (Throwable t) {
            // unbindService throws when the connection is not registered; that case lands here and
            // is only logged.
            LogUtils.print("sf camera svc preview setting cb onDestroy exception:" + t.getMessage());
        }
    }

    /**
     * View-to-preview scale: for example, a measured width of 1080 over a preview width of 720
     * gives 1.5. The value is meaningful only after updateCameraParam has set the preview size.
     */
    private float getSurfaceViewScaleX() {
        return this.getMeasuredWidth() * 1.0f / mPreviewWidth;
    }

    private float getSurfaceViewScaleY() {
        return this.getMeasuredHeight() * 1.0f / mPreviewHeight;
    }

    /**
     * Converts crop-view pixels to preview-bitmap pixels by dividing each corner by the display
     * scale, the inverse of the canvas scaling in drawCameraImage. For example, with both scales
     * at 1.5 a corner at (300,150) becomes (200,100). While no matrix exists, the input object is
     * returned as is.
     */
    private static SFCameraCropPoint resizePoint(SFCameraServicePreviewView cameraServicePreviewView, SFCameraCropPoint cameraCropPoint) {
        if (cameraServicePreviewView.mCameraMatrix == null) {
            LogUtils.print("sf camera sv view, resize point, matrix is null");
            return cameraCropPoint;
        }

        SFCameraCropPoint tempPoint = new SFCameraCropPoint(cameraCropPoint);
        PointF leftTopPoint = tempPoint.getLeftTopPoint();
        PointF leftBottomPoint = tempPoint.getLeftBottomPoint();
        PointF rightTopPoint = tempPoint.getRightTopPoint();
        PointF rightBottomPoint = tempPoint.getRightBottomPoint();

        leftTopPoint.x /= cameraServicePreviewView.mCameraMatrix.getAbsScaleX();
        leftTopPoint.y /= cameraServicePreviewView.mCameraMatrix.getAbsScaleY();
        leftBottomPoint.x /= cameraServicePreviewView.mCameraMatrix.getAbsScaleX();
        leftBottomPoint.y /= cameraServicePreviewView.mCameraMatrix.getAbsScaleY();
        rightTopPoint.x /= cameraServicePreviewView.mCameraMatrix.getAbsScaleX();
        rightTopPoint.y /= cameraServicePreviewView.mCameraMatrix.getAbsScaleY();
        rightBottomPoint.x /= cameraServicePreviewView.mCameraMatrix.getAbsScaleX();
        rightBottomPoint.y /= cameraServicePreviewView.mCameraMatrix.getAbsScaleY();
        return tempPoint;
    }

    /**
     * Does the same conversion in place on integer fields, so results are truncated toward zero:
     * with scale 1.5, a left of 301 becomes 200.
     */
    private void resizeRect(Rect rect) {
        if (mCameraMatrix == null) {
            LogUtils.print("sf camera sv view, resize rect, matrix is null");
            return;
        }
        rect.left /= mCameraMatrix.getAbsScaleX();
        rect.right /= mCameraMatrix.getAbsScaleX();

        rect.top /= mCameraMatrix.getAbsScaleY();
        rect.bottom /= mCameraMatrix.getAbsScaleY();
    }

    /**
     * Called on the main thread from the status callback and skipped while unbound. The preview
     * size is stored before the matrices are built, because getSurfaceViewScaleX/Y divide by it.
     */
    static void updateCameraParam(SFCameraServicePreviewView cameraServicePreviewView,
                                  SFCameraConfig configManager) {
        if (cameraServicePreviewView.cameraBinder == null) {
            LogUtils.print("sf camera sv preview update param bind is null");
            return;
        }
        SFCameraPreviewSize previewSize = configManager.configSp.getPreviewSize();

        cameraServicePreviewView.mPreviewWidth = previewSize.width;
        cameraServicePreviewView.mPreviewHeight = previewSize.height;
        cameraServicePreviewView.mCameraMatrix = cameraServicePreviewView.cameraBinder.getCameraMatrix(
                cameraServicePreviewView.getSurfaceViewScaleX(),
                cameraServicePreviewView.getSurfaceViewScaleY());
        cameraServicePreviewView.mFullCameraMatrix = cameraServicePreviewView.cameraBinder.getCameraMatrix(1, 1);

        if (cameraServicePreviewView.mCameraPointCropView != null) {
            cameraServicePreviewView.mCameraPointCropView.restoreFromSp();
        }
        if (cameraServicePreviewView.mCameraCropView == null) {
            return;
        }
        // When nothing is saved, the rect view gets a default rectangle inset 20 pixels from each
        // edge and a border equal to its full size; for example, a 400x300 crop view gets
        // (20,20,380,280) with border (0,0,400,300).
        if (!cameraServicePreviewView.mCameraCropView.restoreFromSp()) {
            SFCameraMethods.printLogI("sf camera srv view refresh crop view restore failed");
            Rect rect = new Rect(20, 20,
                    cameraServicePreviewView.mCameraCropView.getWidth() - 20,
                    cameraServicePreviewView.mCameraCropView.getHeight() - 20);
            cameraServicePreviewView.mCameraCropView.setSize(rect);
            cameraServicePreviewView.mCameraCropView.setBorder(
                    new Rect(0, 0,
                            cameraServicePreviewView.mCameraCropView.getWidth(),
                            cameraServicePreviewView.mCameraCropView.getHeight() ));
        }
        // mCropRect is clamped again to the newly stored preview size, because it may have been
        // computed against an earlier one.
        SFCameraMethods.fixRectBoundsWithBitmap(cameraServicePreviewView.mCropRect, cameraServicePreviewView.mPreviewWidth, cameraServicePreviewView.mPreviewHeight);
        SFCameraMethods.printLogI("sf camera srv view update param mCropRect:" + cameraServicePreviewView.mCropRect
                + ", pw:" + cameraServicePreviewView.mPreviewWidth
                + ", ph:" + cameraServicePreviewView.mPreviewHeight
        );
    }

    /**
     * Commands that requestCameraOp forwards to the binder; RESTART_CAMERA_ONERROR is only issued
     * from onCameraError.
     */
    private enum CameraOp {
        OPEN_CAMERA,
        CLOSE_CAMERA,
        NOTIFY_PARAM,
        RESTART_CAMERA,
        RESTART_CAMERA_ONERROR,
        RECREATE_CAMERA,
        PAUSE_CONVERT_IMAGE,
    }
}
