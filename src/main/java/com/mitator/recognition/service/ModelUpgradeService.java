/*
 * Clients bind to get a ModelUpgradeBinder, pass the auth string, product number and trial flag
 * through it, and then call startExtract or forceExtract. Each start call runs one ReExtractTask
 * on a new thread, and that task reads the three fields from the service once when it begins.
 * stopExtract clears the current task, so the running loop stops at its next check. loadBitmap is
 * the image reader the task uses for each file.
 */
package com.mitator.recognition.service;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.RemoteException;

import com.mitator.recognition.IModelUpgradeServiceInterface;
import com.mitator.recognition.util.ImageFileUtils;
import com.mitator.recognition.util.LogUtils;

import java.io.File;

/**
 * Bound service that runs feature re-extraction on a background thread. extracting blocks a second
 * concurrent run, and ReExtractTask resets it when it ends, unless it was stopped or replaced.
 */
public class ModelUpgradeService extends Service {

    public ModelUpgradeService() {
    }

    /**
     * Set by a start call before its thread begins; reset by stopExtract or by the finishing task.
     */
    volatile boolean extracting = false;
    // The task now running; stopExtract clears it, and a task no longer here stops.
    volatile ReExtractTask task;
    /**
     * Read by ReExtractTask when its run begins, so values set later only reach the next run.
     */
    String appAuth, productNo;
    boolean trial = false;

    /**
     * A decrypted format is written to a sibling file with .jpg appended, decoded, and that copy
     * deleted, which leaves the source in place; a failed decryption deletes both files and
     * returns null. A plain file is deleted after decoding whether or not the decode succeeds, and
     * null comes back when it cannot be decoded.
     */
    Bitmap loadBitmap(File file) {
        Bitmap bitmap;
        String name = file.getName();
        if (name.endsWith(".sfjpg") || name.endsWith(".ept")) {
            File newFile = new File(file.getParentFile(), name + ".jpg");
            if (!ImageFileUtils.decryptFile(file, newFile)) {
                newFile.delete();
                file.delete();
                return null;
            }
            bitmap = BitmapFactory.decodeFile(newFile.getAbsolutePath());
            newFile.delete();
            return bitmap;
        }
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        file.delete();
        return bitmap;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ModelUpgradeBinder();
    }

    @Override
    public void onCreate() {
    }

    public class ModelUpgradeBinder extends IModelUpgradeServiceInterface.Stub {
        @Override
        public boolean forceExtract() throws RemoteException {
            // Returns false rather than queueing when a run is in progress.
            if (extracting) {
                return false;
            } else {
                extracting = true;
                // task is assigned before start, so the new task sees itself as current from its
                // first check.
                Thread thread = new Thread(task = new ReExtractTask(ModelUpgradeService.this, true));
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
                return true;
            }
        }

        @Override
        public void setAppAuth(String appAuth) throws RemoteException {
            setAppAuth2(appAuth);
        }

        @Override
        public void setIsTrial(boolean istp) throws RemoteException {
            setTrial(istp);
        }

        @Override
        public void setProductNo(String productNo) throws RemoteException {
            setProductNo2(productNo);
        }

        @Override
        public void startExtract() throws RemoteException {
            // Unlike forceExtract, a busy service ignores this call without reporting it.
            if (extracting) {
                return;
            }
            extracting = true;
            Thread thread = new Thread(task = new ReExtractTask(ModelUpgradeService.this, false));
            thread.setPriority(Thread.NORM_PRIORITY);
            thread.start();
        }

        @Override
        public void stopExtract() {
            // Clearing extracting right away lets a new start begin while the old thread is still
            // winding down; the old thread then sees a different task and stops.
            extracting = false;
            task = null;
        }
    }

    @Override
    public void onDestroy() {
        LogUtils.print("upgrade model service destroy:" + extracting);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void setAppAuth2(String appAuth) {
        this.appAuth = appAuth;
    }

    public void setProductNo2(String productNo) {
        this.productNo = productNo;
    }

    public void setTrial(boolean tv) {
        trial = tv;
    }
}
