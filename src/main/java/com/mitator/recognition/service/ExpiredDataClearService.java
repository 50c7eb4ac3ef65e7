/*
 * Started Android service that, after a short delay, runs a background loop pruning stored
 * recognition data. Each pass empties the temp directory, drops product codes whose features are
 * all older than a retention window while keeping a reserved number of codes, caps the feature
 * table, and trims each product's image folder to its last ten names. onCreate waits five seconds
 * on its own thread, fetches the feature database and update manager, and only then calls
 * restartClearThread, because ClearThread reads those two fields. The running flag is shared by
 * the service and the worker: clearing it and interrupting the thread ends the loop at its next
 * check. Passes repeat hourly or daily, chosen by a static flag on the update manager class.
 */
package com.mitator.recognition.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.format.DateUtils;

import com.mitator.auth.utils.SFUtils;
import com.mitator.recognition.SFAiDataAutoClearParam;
import com.mitator.recognition.SFAiFreshManager;
import com.mitator.recognition.SFAiUpdateManager;
import com.mitator.recognition.config.SFConstant;
import com.mitator.recognition.db.FeatureDatabase;
import com.mitator.recognition.db.bean.ProductFeature;
import com.mitator.recognition.util.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class ExpiredDataClearService extends Service {

    /**
     * Set by the delayed start-up thread in onCreate and null until then.
     */
    private FeatureDatabase featureDb;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service only runs when started.
        return null;
    }

    /**
     * Source of the clear parameters, which are read again at the start of each pass.
     */
    private SFAiUpdateManager updateManager;

    /**
     * The current worker; restartClearThread replaces it and onDestroy interrupts it.
     */
    private ClearThread clearThread;

    /**
     * Written by the service and by ClearThread on different threads, hence volatile; it is true
     * while a worker loop should keep going.
     */
    private volatile boolean running = false;

    /**
     * Checked by the start-up thread after its delay, so a service destroyed within the first five
     * seconds never starts a worker.
     */
    private boolean destroyed;

    public ExpiredDataClearService() {
    }

    @Override
    public void onCreate() {
        destroyed = false;
        // Start-up runs off the calling thread, so opening the database does not block the service
        // callback.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);
                    if (destroyed) {
                        return;
                    }
                    LogUtils.print("ExpiredDataClearService oncreate enter");
                    featureDb = FeatureDatabase.getInstance(ExpiredDataClearService.this);
                    // The cast assumes the manager instance is an SFAiUpdateManager; a
                    // ClassCastException lands in the catch below, and then no worker starts.
                    updateManager = (SFAiUpdateManager) SFAiFreshManager.getInstance(ExpiredDataClearService.this);
                    restartClearThread();
                } catch (Exception ex) {
                    LogUtils.print("expired clear service create run exception:" + ex.getMessage());
                }
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // Only a started worker needs stopping: clearing running makes its loop return at the next
        // check, and the interrupt cuts short any sleep in progress.
        if (clearThread != null) {
            running = false;
            try {
                clearThread.interrupt();
            } catch (Exception ignore) {
            }
        }
        LogUtils.print("ExpiredDataClearService destroy");
        super.onDestroy();
    }

    protected void restartClearThread() {
        // A live worker is stopped before the new one starts, so two loops do not prune at the
        // same time.
        if (clearThread != null) {
            if (running) {
                ClearThread thread = clearThread;
                running = false;
                try {
                    thread.interrupt();
                } catch (Exception ignore) {
                }
            }
        }
        clearThread = new ClearThread();
        clearThread.start();
    }

    private class ClearThread extends Thread {
        @Override
        public void run() {
            // Marks the loop live; the service clears this to stop it.
            running = true;

            boolean firstWake = false;
            try {
                // The first pass waits ten minutes (600,000 ms) after the worker starts.
                Thread.sleep(10 * 60 * 1000);
                firstWake = true;
            } catch (Exception ignore) {
            }

            // If the initial sleep is interrupted, firstWake stays false, and the first turn only
            // sets it, so the pass then runs without the remaining wait.
            while (true) {
                if (firstWake) {
                    if (running) {
                        try {
                            LogUtils.print("clear expired thread start");
                            if (!running) {
                                return;
                            }
                            // Step 1 empties the temp directory; a failure here is logged and the
                            // remaining steps still run.
                            File file = new File(SFConstant.getTempDir());
                            try {
                                FileUtils.cleanDirectory(file);
                            } catch (Exception ex) {
                                LogUtils.print("expired clear service, clear tmp exception:" + ex.getMessage());
                            }
                            SFAiDataAutoClearParam clearDataParam = updateManager.getParam().clearDataParam;
                            LogUtils.print("expired clear service clearDataParam:" + clearDataParam);
                            LogUtils.print("expired clear service start clear");
                            // Step 2 works on features grouped by product code, with one map entry
                            // per code.
                            HashMap<String, List<ProductFeature>> map = featureDb.groupFeaturesByCode();
                            try {
                                // Nothing is removed while the number of codes does not exceed the
                                // reserved count.
                                if (map.size() <= clearDataParam.getProductReservedCount()) {
                                    LogUtils.print("expired clear service feature size less than reserved count, size:" + map.size());
                                } else {
                                    // k is how many codes may go: for example, 50 codes with 30
                                    // reserved gives k = 20.
                                    int k = map.size() - clearDataParam.getProductReservedCount();
                                    long now = System.currentTimeMillis();
                                    // Cutoff in ms: with 7 reserved days it is now minus
                                    // 604,800,000. The 24L keeps the product in long arithmetic.
                                    long timeEdge = now - clearDataParam.getFeatureReservedDay() * 24L * 3600 * 1000;
                                    ArrayList<String> removeList = new ArrayList<>();
                                    for (Map.Entry<String, List<ProductFeature>> entry : map.entrySet()) {
                                        List<ProductFeature> features = entry.getValue();
                                        boolean canRemove = true;
                                        for (int i = 0; i < features.size(); i++) {
                                            ProductFeature feature = features.get(i);
                                            long ts = feature.getTimeStamp();
                                            // A code qualifies only if every one of its features
                                            // is at or before the cutoff; a single newer feature
                                            // keeps the whole code.
                                            if (ts > timeEdge) {
                                                canRemove = false;
                                                break;
                                            }
                                        }
                                        if (canRemove) {
                                            removeList.add(entry.getKey());
                                        }
                                        // Checked after each entry, so the list never exceeds k;
                                        // which codes get picked follows HashMap iteration order,
                                        // not age.
                                        if (removeList.size() >= k) {
                                            break;
                                        }
                                    }
                                    if (removeList.isEmpty()) {
                                        LogUtils.print("expired clear service remove list is empty");
                                    } else {
                                        boolean removeFeatures = featureDb.removeFeaturesByCodes(removeList);
                                        LogUtils.print("expired clear service remove algo feature result:" + removeFeatures + ", list:" + removeList);
                                    }
                                }
                            } catch (Exception ex) {
                                LogUtils.print("expired clear service remove algo feature exception:" + ex.getMessage());
                            }

                            try {
                                // Step 3: once the table holds 100,000 or more features, the
                                // database trims it through removeFeaturesBeforeOffset.
                                int featureCount = featureDb.getFeatureCount();
                                if (featureCount >= 100000) {
                                    boolean result = featureDb.removeFeaturesBeforeOffset(100000);
                                    LogUtils.print("expired clear service remove exceed algo feature:" + result);
                                }
                            } catch (Exception ex) {
                                LogUtils.print("expired clear service remove exceed algo feature exception:" + ex.getMessage());
                            }

                            // Collects every image kept in folders that held more than ten images,
                            // for the global cap in step 5.
                            ArrayList<File> imgRecords = new ArrayList<>();
                            try {
                                File imgDir = new File(SFConstant.getImageDir());
                                // Step 4 treats each entry accepted by DirectoryFilter as one
                                // product's image folder.
                                File[] folders = imgDir.listFiles(new DirectoryFilter());
                                if (folders != null && folders.length > 0) {
                                    LogUtils.print("expired clear service remove exceed algo img start");
                                    for (File f : folders) {
                                        try {
                                            File[] fs = f.listFiles(new ImageFileFilter());
                                            // Folders with ten or fewer matching images are left
                                            // alone and not recorded.
                                            if (fs != null && fs.length > 10) {
                                                // Names sort ascending, so the first entries are
                                                // removed and the last ten names stay; with 13
                                                // files, indices 0 to 2 are deleted.
                                                Arrays.sort(fs, new FileNameOrderComparator());
                                                Collections.addAll(imgRecords, fs);
                                                int remove = fs.length - 10;
                                                for (int fi = 0; fi < remove; fi++) {
                                                    File ff = fs[fi];
                                                    SFUtils.deleteFile(ff);
                                                    // Deleted files are taken out of the record list, so
                                                    // it holds only the files that remain.
                                                    imgRecords.remove(ff);
                                                }
                                            }
                                        } catch (Exception ex) {
                                            // A failure in one folder is printed, and the loop
                                            // moves on to the next folder.
                                            ex.printStackTrace();
                                        }
                                    }
                                    LogUtils.print("expired clear service remove exceed algo img end, remove record");
                                } else {
                                    LogUtils.print("expired clear service exceed img empty");
                                }
                            } catch (Exception ex) {
                                LogUtils.print("expired clear service clear exceed algo img exception:" + ex.getMessage());
                            }
                            // Step 5: if more than 10,000 kept images were recorded, the 1,000
                            // with the smallest names across all folders are deleted.
                            if (imgRecords.size() > 10000) {
                                LogUtils.print("expired clear service clear 10000");
                                try {
                                    Collections.sort(imgRecords, new FileNameComparator());
                                    for (int i = 0; i < 1000; i++) {
                                        if (i >= imgRecords.size()) {
                                            break;
                                        }
                                        try {
                                            SFUtils.deleteFile(imgRecords.get(i));
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    LogUtils.print("expired clear service remove exceed2 algo img end, remove record");
                                } catch (Exception ex) {
                                    LogUtils.print("expired clear service clear exceed2 algo img exception:" + ex.getMessage());
                                }
                            }

                            LogUtils.print("expired clear service finish clear");
                            LogUtils.print("clear expired thread end, strategy:" + SFAiUpdateManager.UseNewDeleteFileStrategy);
                        } catch (Throwable ex) {
                            LogUtils.print("clear expired thread run exception:" + ex.getMessage());
                        } finally {
                            try {
                                // Wait before the next pass: one hour when the static flag is set,
                                // otherwise 24 hours (86,400,000 ms). An interrupt ends the sleep
                                // early, and the loop then rechecks running.
                                if (SFAiUpdateManager.UseNewDeleteFileStrategy) {
                                    Thread.sleep(DateUtils.HOUR_IN_MILLIS);
                                } else {
                                    Thread.sleep(24 * 60 * 60 * 1000);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    } else {
                        // running was cleared, so the worker ends.
                        return;
                    }
                } else {
                    firstWake = true;
                }
            }

        }
    }
}
