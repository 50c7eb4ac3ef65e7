/*
 * An Android service that owns a single SFCameraManager and exposes it to bound clients through
 * CameraBinder. Every open, close, restart and query goes through the current manager. initCamera
 * always releases the old manager before building a new one with the callbacks stored in the
 * service fields. Opening is posted with a delay on a main-thread handler that is shared by all
 * instances, and every release or close clears that handler so that no queued open can run
 * afterwards. On Android O and later the service also runs in the foreground with a low-importance
 * notification.
 */
package com.mitator.cameralibrary.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.mitator.cameralibrary.camera.CameraMatrix;
import com.mitator.cameralibrary.camera.SFCameraConfig;
import com.mitator.cameralibrary.camera.SFCameraPreviewSize;
import com.mitator.cameralibrary.camera.controller.SFCamera;
import com.mitator.cameralibrary.camera.controller.SFCameraManager;
import com.mitator.cameralibrary.config.SFCameraMethods;
import com.mitator.cameralibrary.utils.LogUtils;

import java.util.List;

public class SFCameraService extends Service {

    /**
     * Static, so pending posts belong to the class rather than to one service instance;
     * removeCallbacksAndMessages(null) cancels all of them.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private SFCameraManager cameraManager;
    private SFCamera.CameraStatusCallback cameraStatusCallback;
    private SFCamera.CameraPreviewCallback cameraPreviewCallback;

    /**
     * Clearing the handler here also cancels any delayed open queued by openCamera, so a released
     * manager is not reopened.
     */
    synchronized final void releaseCamera() {
        SFCameraMethods.printLogI("sf camera sv release enter");
        if (cameraManager != null) {
            cameraManager.release();
            cameraManager = null;
        }
        mainHandler.removeCallbacksAndMessages(null);
        SFCameraMethods.printLogI("sf camera sv release end");
    }

    /**
     * 通知参数改变
     */

    public void notifyCameraParamChanged() {
        if (cameraManager != null) {
            cameraManager.notifyCameraParamChanged();
        }
    }

    /**
     * 打开
     */
    public synchronized void openCamera() {
        // Creates the manager lazily if it was released or its creation in onCreate failed.
        if (cameraManager == null) {
            initCamera();
        }
        // Drops any earlier pending open, so repeated calls within 100 ms lead to a single open.
        // The runnable reads the field when it runs, on the main thread.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cameraManager.openCamera();
            }
        }, 100);
    }

    /**
     * 重新启动相机
     */
    public void restartCamera() {
        // Runs on the caller's thread and blocks it for the 300 ms pause between close and open.
        // The camera check message is sent only after the reopen.
        SFCameraMethods.printLogI("sf camera sv restart");
        mainHandler.removeCallbacksAndMessages(null);
        if (cameraManager == null) {
            initCamera();
        }
        cameraManager.closeCamera();
        SystemClock.sleep(300);
        cameraManager.openCamera();
        cameraManager.sendCameraCheckMessage();
    }

    /**
     * 相机出错重启
     */
    public void restartCameraOnError() {
        SFCameraMethods.printLogI("sf camera sv restart on error 1, mCameraManager:" + cameraManager);
        mainHandler.removeCallbacksAndMessages(null);
        if (cameraManager == null) {
            initCamera();
        }
        // Same sequence as restartCamera, but on a new thread so the caller is not blocked. The
        // thread keeps its own reference, since a release during the pause clears the field.
        final SFCameraManager manager = cameraManager;
        new Thread() {
            @Override
            public void run() {
                SFCameraMethods.printLogI("sf camera sv restart on error 1");
                manager.closeCamera();
                SystemClock.sleep(300);
                manager.openCamera();
                manager.sendCameraCheckMessage();
                SFCameraMethods.printLogI("sf camera sv restart on error 2");
            }
        }.start();

    }

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.print("sf camera sv bind");
        return new CameraBinder();
    }

    @Override
    public void onCreate() {
        // Channel and notification are needed before startForeground on API 26 and later. A
        // failure is only logged, and the service continues as a background service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                try {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    NotificationChannel channel = new NotificationChannel("SFCameraService", "Camera Service", NotificationManager.IMPORTANCE_LOW);
                    manager.createNotificationChannel(channel);
                    Notification notification = new Notification.Builder(this, "SFCameraService")
                            .setContentTitle("Camera service is running")
                            .setWhen(System.currentTimeMillis())
                            .build();
                    startForeground(2, notification);
                } catch (Exception e) {
                    LogUtils.print("sf camera service start foreground exception:" + e.getMessage());
                }
            }
        }
        try {
            LogUtils.print("sf camera sv create");
            // An init failure is logged and shown as a toast but does not stop the service, so the
            // manager stays null until a later openCamera, restart or recreate call creates it.
            initCamera();
        } catch (Exception e) {
            LogUtils.print("sf camera service init exception:" + Log.getStackTraceString(e));
            Toast.makeText(this, "Camera service init exception:" + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.print("sf camera sv destroy");
        try {
            releaseCamera();
        } catch (Exception e) {
            LogUtils.print("sf camera sv dest exception:" + e.getMessage());
        }
        // Removes the foreground notification as well as leaving the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.print("sf camera sv on start cmd");
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.print("sf camera sv un bind");
        return super.onUnbind(intent);
    }

    /**
     * Releasing first ensures only one manager exists at a time. The callbacks stored in the
     * fields are passed to the new manager, so callbacks set before a re-init carry over.
     */
    synchronized final void initCamera() {
        SFCameraMethods.printLogI("sf camera sv init");
        releaseCamera();
        cameraManager = new SFCameraManager(this);
        cameraManager.init(new SFCameraConfig(this), cameraStatusCallback, cameraPreviewCallback);
        SFCameraMethods.printLogI("sf camera sv init end");
    }

    /**
     * Stored as well as forwarded, so a manager created later by initCamera receives the same
     * callback.
     */
    public void setCameraPreviewCallback(SFCamera.CameraPreviewCallback callback) {
        cameraPreviewCallback = callback;
        if (cameraManager != null) {
            cameraManager.setCameraPreviewCallback(callback);
        }
    }

    /**
     * Returns null, not an empty list, when no manager exists.
     */
    public List<SFCameraPreviewSize> getSupportedPreviewSize() {
        if (cameraManager != null) {
            return cameraManager.getSupportedPreviewSize();
        }
        return null;
    }

    public void setCameraStatusCallback(SFCamera.CameraStatusCallback callback) {
        cameraStatusCallback = callback;
        if (cameraManager != null) {
            cameraManager.setCameraStatusCallback(callback);
        }
    }

    /**
     * 暂停转换图片
     */
    public void pauseConvertImage(boolean isPause) {
        if (cameraManager != null) {
            cameraManager.pauseConvertImage(isPause);
        }
    }



    /**
     * Also cancels a pending delayed open, so a close right after openCamera is not undone 100 ms
     * later.
     */
    public synchronized void closeCamera() {
        if (cameraManager != null) {
            cameraManager.closeCamera();
        }
        mainHandler.removeCallbacksAndMessages(null);
    }


    public CameraMatrix getCameraMatrix(float scaleX, float scaleY) {
        if (cameraManager != null) {
            return cameraManager.getCameraMatrix(scaleX, scaleY);
        }
        return null;
    }


    /**
     * Returned by onBind, a new instance for each bind. Each method delegates to the enclosing
     * service, except setAppAuth, which calls SFCameraManager statically, and recreateCamera,
     * which starts a RecreateCameraThread with the service instead of calling it.
     */
    public class CameraBinder extends Binder {
        public void setAppAuth(String auth) {
            SFCameraManager.setAppAuth(auth);

        }

        public void notifyCameraParamChanged() {
            SFCameraService.this.notifyCameraParamChanged();
        }

        public void openCamera() {
            SFCameraService.this.openCamera();
        }

        public void recreateCamera() {
            new RecreateCameraThread(SFCameraService.this).start();
        }

        public void restartCamera() {
            SFCameraService.this.restartCamera();
        }

        public void restartCameraOnError() {
            SFCameraService.this.restartCameraOnError();
        }

        public void setCameraPreviewCallback(SFCamera.CameraPreviewCallback callback) {
            SFCameraService.this.setCameraPreviewCallback(callback);
        }

        public List<SFCameraPreviewSize> getSupportedPreviewSize() {
            return SFCameraService.this.getSupportedPreviewSize();
        }

        public void setCameraStatusCallback(SFCamera.CameraStatusCallback callback) {
            SFCameraService.this.setCameraStatusCallback(callback);
        }

        public void pauseConvertImage(boolean isPause) {
            SFCameraService.this.pauseConvertImage(isPause);
        }


        public void closeCamera() {
            SFCameraService.this.closeCamera();
        }
        public CameraMatrix getCameraMatrix(float scaleX, float scaleY) {
            return SFCameraService.this.getCameraMatrix(scaleX, scaleY);
        }

    }
}
