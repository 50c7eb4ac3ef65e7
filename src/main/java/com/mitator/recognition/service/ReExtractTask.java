/*
 * Re-extracts product features from the stored image library with the newest model into the newest
 * feature database file. A normal run returns early when the current model file name already
 * matches the newest, while a forced run skips that check. The task initializes the update
 * manager, copies recent SKUs, then walks the image folders, extracting up to ten features per
 * product code and broadcasting progress. The stored flag sp_md_up_flg is set once writing starts
 * and cleared only when the run completes as the service's current task, so a later forced run
 * keeps the partial file and skips codes that already have ten features. Every loop turn compares
 * service.task with itself, which stopExtract or a newer start changes, so it can stop early.
 */
package com.mitator.recognition.service;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mitator.check.jni.ImageProc;
import com.mitator.recognition.SFAiFreshManager;
import com.mitator.recognition.SFAiUpdateManager;
import com.mitator.recognition.SFErrorCode;
import com.mitator.recognition.bean.SFAiFreshSDKParam;
import com.mitator.recognition.config.SFConstant;
import com.mitator.recognition.config.SFMethods;
import com.mitator.recognition.db.FeatureDatabase;
import com.mitator.recognition.db.bean.ProductFeature;
import com.mitator.recognition.util.LogUtils;
import com.mitator.recognition.util.SPUtils;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class ReExtractTask implements Runnable {
    /**
     * true skips the model-version check and allows the backup of an existing feature file.
     */
    final boolean force;
    final ModelUpgradeService service;

    ReExtractTask(ModelUpgradeService service, boolean force) {
        this.service = service;
        this.force = force;
    }

    @Override
    public void run() {
        //重新从图片库中提取
        SPUtils spUtils = null;
        String currentModelFileName = null;
        try {
            spUtils = SFMethods.getAlgoSp(service);
            SFAiUpdateManager manager = (SFAiUpdateManager) SFAiFreshManager.getInstance(service);
            // Copies the binder-supplied auth, product number and trial flag into the manager
            // before init.
            manager.setAppAuth(service.appAuth);
            manager.setProductNo(service.productNo);
            manager.setTrial(service.trial);
            currentModelFileName = SFConstant.readCurrentModelFileName(false);
            LogUtils.print("upgrade service reExtractFeature currentModelFileName:" + currentModelFileName + ", newestModelFileName:scale_v12.0.0.mnn.android.sfm, forceExtract:" + force);
            if (!force) {
                //不是强制重新提取，检查内置模型文件版本，是否需要重新提取
                if ("scale_v12.0.0.mnn.android.sfm".equalsIgnoreCase(currentModelFileName)) {
                    // This return still runs the finally block below, so extracting is reset.
                    return;
                }
            }

            // Listeners learn here that extraction has begun; a later init failure sends
            // ExceptionExtract instead of FinishFeature.
            Intent startIntent = new Intent();
            startIntent.setAction("com.mitator.action.StartExtract");
            service.sendBroadcast(startIntent);

            LogUtils.print("upgrade service do extract");
            String modelFile = SFConstant.getNewestModelFile();
            String targetFileName = SFConstant.getNewestFeatureFile();
            // An interrupted earlier run leaves the flag true, and then the partial file is kept
            // so work can resume. Otherwise an existing file moves to .bak, replacing any older
            // backup, and extraction starts from an empty database.
            if (force && !spUtils.getBoolean("sp_md_up_flg", false)) {
                File target = new File(targetFileName);
                if (target.exists()) {
                    File bak = new File(targetFileName + ".bak");
                    if (bak.exists()) {
                        bak.delete();
                    }
                    target.renameTo(bak);
                }
            }
            // Folder cap: unlimited normally, and the first 10 folders in trial mode; with 25
            // folders, a trial run still reports a total of 25 in its progress broadcasts.
            int mupc = Integer.MAX_VALUE;
            if (service.trial) {
                mupc = 10;
            }
            // The check result is only logged.
            int result2 = ImageProc.check(service);
            SFAiFreshSDKParam configInfo = new SFAiFreshSDKParam();
            configInfo.algoModelFilePath = modelFile;
            configInfo.snacksModelFilePath = "";
            configInfo.customizedModelFilePath = "";
            SFErrorCode result = manager.init(configInfo);
            LogUtils.print("upgrade service configInfo:" + configInfo + ", result:" + result + ", result2:" + result2 + ", newestFeatureFile:" + targetFileName + ", tv:" + service.trial + ", mupc:" + mupc);
            // Thrown to the outer Throwable handler, which broadcasts ExceptionExtract; the
            // feature database is never opened in that case.
            if (!result.isOk()) {
                throw new RuntimeException("新版本算法初始化失败，Code:" + result);
            }
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(targetFileName, null);
            try {
                // Set before any table is written, so a crash from here on leaves the flag true
                // for the resume path above.
                spUtils.put("sp_md_up_flg", true);
                FeatureDatabase.createTables(database);
                LogUtils.print("update recent sku");
                FeatureDatabase.writeRecentSkus(database, FeatureDatabase.getInstance(service).getRecentSkus());
                File imageFolder = new File(SFConstant.getImageDir());
                if (imageFolder.exists()) {
                    // Folder order is whatever listFiles returns, and each folder name is used as
                    // the product code.
                    File[] folders = imageFolder.listFiles();
                    if (folders != null) {
                        for (int i = 0; i < folders.length; i++) {
                            if (i >= mupc) break;
                            // Stops when stopExtract cleared the task or a newer task replaced it.
                            if (service.task != this) {
                                break;
                            }
                            File folder = folders[i];
                            File[] images = folder.listFiles();
                            if (images == null || images.length <= 0) continue;
                            String current = folder.getName();
                            LogUtils.print("upgrade service current:" + current);
                            List<ProductFeature> allFeatureList = FeatureDatabase.queryFeaturesByCode(database, current);
                            // A code that already holds ten or more features in the target
                            // database is skipped, which lets a resumed run continue where it
                            // stopped; skipped folders send no progress broadcast.
                            if (allFeatureList != null && allFeatureList.size() >= 10) {
                                continue;
                            }
                            ArrayList<ProductFeature> features = new ArrayList<>();
                            int count = 0;

                            for (int j = 0; j < images.length; j++) {
                                File imageFile = images[j];
                                try {
                                    if (service.task != this) {
                                        break;
                                    }
                                    // At most ten successful features per folder; failed images do
                                    // not count toward the limit.
                                    if (count >= 10) {
                                        LogUtils.print("upgrade service 超过数量:" + current);
                                        break;
                                    }
                                    // loadBitmap may delete the source file; null means the image
                                    // was unreadable, and it is skipped.
                                    Bitmap bitmap = service.loadBitmap(imageFile);
                                    if (bitmap == null) continue;
                                    ProductFeature feature = new ProductFeature();
                                    int featureResult = manager.getFeature(bitmap, feature);
                                    if (featureResult == 0) {
                                        feature.setProductCode(current);
                                        feature.setModelVersion(SFConstant.getNewestModelVersion());
                                        features.add(feature);
                                        count++;
                                    } else {
                                        LogUtils.print("upgrade service getFeature failed:" + featureResult + ", file:" + imageFile.getName() + ", code:" + current);
                                        // An image the model cannot process is deleted, so later
                                        // runs do not retry it.
                                        imageFile.delete();
                                        continue;
                                    }
                                } catch (Exception ex) {
                                    // One bad image is logged, and the loop continues with the
                                    // next file.
                                    LogUtils.print("upgrade service exception 1:" + Log.getStackTraceString(ex));
                                }
                            }
                            // A folder's features are written together after its images are
                            // processed; a stop mid-folder still writes what was gathered and
                            // still broadcasts progress.
                            FeatureDatabase.writeFeatures(database, features);
                            FeatureDatabase.flush();

                            Intent sendIntent = new Intent();
                            sendIntent.setAction("com.mitator.action.ProcessFeature");
                            sendIntent.putExtra("ProcessFeatureTotal", folders.length);
                            // Progress counts by folder index: the fifth folder of 20 reports
                            // current 5 and total 20.
                            sendIntent.putExtra("ProcessFeatureCurrent", i + 1);
                            service.sendBroadcast(sendIntent);
                        }
                    }
                }
            } catch (Exception ex) {
                LogUtils.print("upgrade service exception 2:" + Log.getStackTraceString(ex));
                // Rethrown after logging so the outer handler broadcasts the failure; the finally
                // block closes the database first.
                throw ex;
            } finally {
                database.close();
            }
            LogUtils.print("upgrade service reExtractFeature end:" + targetFileName);
            Intent intent = new Intent();
            intent.setAction("com.mitator.action.FinishFeature");
            // FinishFeature is sent even for a stopped run; only the check below tells a completed
            // run apart.
            service.sendBroadcast(intent);
            // Only a run not stopped through stopExtract, nor replaced, marks the version and clears
            // the flag. A stopped run is therefore resumed next time.
            if (service.task == this) {
                //标记提取完成
                SFConstant.writeCurrentVersionFileWithNewest();

                spUtils.put("sp_md_up_flg", false);
            }
        } catch (Throwable ex) {
            // Any failure, including init errors and rethrown database errors, becomes an
            // ExceptionExtract broadcast carrying the message, and sp_md_up_flg is not cleared
            // here.
            Intent intent = new Intent();
            intent.setAction("com.mitator.action.ExceptionExtract");
            intent.putExtra("ExceptionExtractMessage", ex.getMessage());
            service.sendBroadcast(intent);
            LogUtils.print("ExtractFeatureService reExtractFeature exception 3:" + Log.getStackTraceString(ex));
        } finally {
            // Cleared unless a newer task has taken over, so a new extraction can start after
            // success, stop, early return or failure.
            if (service.task == this) {
                service.extracting = false;
            }
        }
    }
}
