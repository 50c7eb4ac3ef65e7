package com.mitator.recognition;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.text.TextUtils;

import com.mitator.auth.SFAuthErrorCode;
import com.mitator.auth.SFAuthManager;
import com.mitator.auth.bean.SFAuthInfo;
import com.mitator.check.jni.ImageProc;
import com.mitator.fresh.data.collector.client.sdk.vo.FreshTaskVM;
import com.mitator.recognition.bean.CropPoints;
import com.mitator.recognition.bean.MatchResult;
import com.mitator.recognition.bean.SFActiveInfo;
import com.mitator.recognition.bean.SFAiFreshSDKParam;
import com.mitator.recognition.bean.SFAppInfo;
import com.mitator.recognition.bean.SFBaseEntity;
import com.mitator.recognition.bean.SFProductInfo;
import com.mitator.recognition.bean.SFRecognizedResult;
import com.mitator.recognition.bean.jni.NativeLabel2Sku;
import com.mitator.recognition.bean.jni.NativeRecognizedResult;
import com.mitator.recognition.bean.jni.NativeRecognizedResult.NativeRecognizedProduct;
import com.mitator.recognition.config.SFConstant;
import com.mitator.recognition.db.FeatureDatabase;
import com.mitator.recognition.db.bean.ProductFeature;
import com.mitator.recognition.online.upload.UploadDataManager;
import com.mitator.recognition.online.upload.bean.ExceptionTaskBean;
import com.mitator.recognition.online.upload.bean.UploadImageBean;
import com.mitator.recognition.online.upload.bean.UploadTaskBean;
import com.mitator.recognition.online.upload.util.UploadUtils;
import com.mitator.recognition.service.ExpiredDataClearService;
import com.mitator.recognition.service.ModelUpgradeService;
import com.mitator.recognition.util.ImageFileUtils;
import com.mitator.recognition.util.LogUtils;
import com.mitator.saas.fresh.domain.enumeration.FreshTaskFeedbackType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;

class SFAiFreshManagerImpl extends SFAiUpdateManager {
    /**
     * The product number the licence server knows this SDK by, as the camera's licence check sends it.
     */
    private static final String PRODUCT_NO = "31000";
    private static boolean openCvLoaded;
    private static long lastFeatureId;

    private final Context context;
    /**
     * Runs feedback and name matching off the caller's thread.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String appAuth;
    private String productNo = PRODUCT_NO;
    private boolean trial;
    private SFAppInfo appInfo;
    private SFAiFreshSDKParam param = new SFAiFreshSDKParam();
    private ServiceConnection upgradeConnection;
    private IModelUpgradeServiceInterface upgradeService;

    SFAiFreshManagerImpl(Context context) {
        this.context = context;
    }

    @Override
    public SFErrorCode setAppAuth(String appAuth) {
        this.appAuth = appAuth;
        if (TextUtils.isEmpty(appAuth)) {
            return SFErrorCode.APP_AUTH_EMPTY.setMessage(null);
        }
        authManager(null, null);
        return SFErrorCode.SUCCESS.setMessage(null);
    }

    @Override
    public void setAppInfo(SFAppInfo appInfo) {
        this.appInfo = appInfo;
    }

    @Override
    public SFErrorCode checkLicense() {
        if (TextUtils.isEmpty(appAuth)) {
            return SFErrorCode.APP_AUTH_EMPTY.setMessage(null);
        }
        return convert(authManager(null, null).checkLicense());
    }

    @Override
    public SFErrorCode activeDevice(SFActiveInfo activeInfo) {
        if (TextUtils.isEmpty(appAuth)) {
            return SFErrorCode.APP_AUTH_EMPTY.setMessage(null);
        }
        if (activeInfo == null || TextUtils.isEmpty(activeInfo.licenseNo)) {
            return SFErrorCode.PARAM_ERROR.setMessage(null);
        }
        return convert(authManager(activeInfo.storeNo, activeInfo.licenseNo).activeDevice(trial));
    }

    private SFAuthManager authManager(String storeNo, String licenseNo) {
        SFAuthInfo info = new SFAuthInfo();
        info.appAuth = appAuth;
        info.productNo = productNo;
        info.productVersion = appInfo == null ? null : appInfo.version;
        info.storeNo = storeNo;
        info.licenseNo = licenseNo;
        SFAuthManager manager = SFAuthManager.getInstance(context);
        manager.setAuthInfo(info);
        return manager;
    }

    /**
     * Same-named constant, carrying the licence side's message without its parentheses; BUSY has no
     * twin and becomes INVALID_STATUS.
     */
    static SFErrorCode convert(SFAuthErrorCode code) {
        SFErrorCode result;
        try {
            result = SFErrorCode.valueOf(code.name());
        } catch (IllegalArgumentException e) {
            result = SFErrorCode.INVALID_STATUS;
        }
        String message = code.getMessage();
        return result.setMessage(message.isEmpty() ? null : message.substring(1, message.length() - 1));
    }

    /**
     * Refuses without the app credential or a licence the device holds as valid; the engine is
     * loaded only behind that check.
     */
    @Override
    public SFErrorCode init(SFAiFreshParam param) {
        if (param == null) {
            return SFErrorCode.PARAM_ERROR.setMessage(null);
        }
        if (TextUtils.isEmpty(appAuth)) {
            return SFErrorCode.APP_AUTH_EMPTY.setMessage(null);
        }
        int check = ImageProc.check(context);
        if (check != 0) {
            LogUtils.print("init refused, licence check:" + check);
            return convert(SFAuthErrorCode.convertCheckResultCode(check));
        }
        return load(param);
    }

    /**
     * Loads the engine and its gallery. The app's own init (a plain SFAiFreshParam) also starts the
     * clean-up service and binds the model upgrade service; re-extraction passes its model files in
     * an SFAiFreshSDKParam.
     */
    SFErrorCode load(SFAiFreshParam given) {
        SFAiFreshSDKParam sdkParam;
        if (given instanceof SFAiFreshSDKParam) {
            sdkParam = (SFAiFreshSDKParam) given;
        } else {
            sdkParam = new SFAiFreshSDKParam();
            sdkParam.compareThreshold = given.compareThreshold;
            sdkParam.baseThreshold = given.baseThreshold;
            sdkParam.clearDataParam = given.clearDataParam;
            sdkParam.algoModelFilePath = SFConstant.getNewestModelFile();
        }
        param = sdkParam;
        SFRecognitionApi api = api();
        int ret = api.SFInit(context, sdkParam, new SFAiFreshSDKCallbackImplJNI(context));
        if (ret == 0) {
            ret = api.SFSetTrialVersion(trial);
        }
        if (ret == 0 && !TextUtils.isEmpty(sdkParam.customizedModelFilePath)) {
            ret = api.SFLoadCustomizedModel(sdkParam.customizedModelFilePath);
        }
        if (ret == 0) {
            ret = Math.min(0, api.SFLoadData());
        }
        if (ret != 0) {
            return SFErrorCode.LOAD_MODEL_ERROR.setCode(ret).setMessage(null);
        }
        if (given == sdkParam) {
            return SFErrorCode.SUCCESS.setMessage(null);
        }
        context.startService(new Intent(context, ExpiredDataClearService.class));
        if (upgradeConnection == null) {
            upgradeConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    upgradeService = IModelUpgradeServiceInterface.Stub.asInterface(binder);
                    try {
                        if (upgradeService != null) {
                            upgradeService.setAppAuth(appAuth);
                            upgradeService.setProductNo(productNo);
                            upgradeService.setIsTrial(trial);
                            upgradeService.startExtract();
                        }
                    } catch (Exception e) {
                        LogUtils.print("model upgrade service call failed:" + e.getMessage());
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    upgradeService = null;
                }
            };
            context.bindService(new Intent(context, ModelUpgradeService.class), upgradeConnection, Context.BIND_AUTO_CREATE);
        }
        return SFErrorCode.SUCCESS.setMessage(null);
    }

    /**
     * The engine's interface; OpenCV's natives are loaded before its first use.
     */
    private SFRecognitionApi api() {
        synchronized (SFAiFreshManagerImpl.class) {
            if (!openCvLoaded) {
                try {
                    System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
                } catch (UnsatisfiedLinkError e) {
                    nu.pattern.OpenCV.loadLocally();
                }
                openCvLoaded = true;
            }
        }
        return SFRecognitionApi.getInstance(context);
    }

    @Override
    public SFErrorCode setCropPoints(CropPoints cropPoints) {
        if (cropPoints == null || cropPoints.leftTopPoint == null || cropPoints.leftBottomPoint == null
                || cropPoints.rightTopPoint == null || cropPoints.rightBottomPoint == null) {
            return SFErrorCode.PARAM_ERROR.setMessage(null);
        }
        int ret = api().setCropPoints(cropPoints);
        return ret == 0 ? SFErrorCode.SUCCESS.setMessage(null) : nativeCode(ret);
    }

    @Override
    public SFErrorCode recognize(Bitmap bitmap, int topN, SFRecognizedResult result) {
        if (result == null || topN <= 0) {
            return SFErrorCode.PARAM_ERROR.setMessage(null);
        }
        if (bitmap == null) {
            return SFErrorCode.IMAGE_ERROR.setMessage(null);
        }
        SFRecognitionApi api = api();
        if (!api.SFIsInitSuccess()) {
            return SFErrorCode.SDK_NOT_INIT.setMessage(null);
        }
        Mat mat = api.getAlgoCropMat(bitmap);
        if (mat == null) {
            return SFErrorCode.IMAGE_CROP_EMPTY.setMessage(null);
        }
        NativeRecognizedResult recognized = new NativeRecognizedResult();
        int ret;
        try {
            ret = api.SFRecognize(mat.getNativeObjAddr(), topN, recognized, true);
        } finally {
            mat.release();
        }
        if (ret != 0) {
            return nativeCode(ret);
        }
        result.getMatchResults().clear();
        for (NativeRecognizedProduct product : recognized.products) {
            MatchResult match = new MatchResult();
            match.code = product.code;
            match.name = product.name;
            match.score = product.score;
            result.getMatchResults().add(match);
        }
        result.nativeResult = recognized;
        result.requestId = UUID.randomUUID().toString();
        result.featureImage = api.getFeatureImage(bitmap);
        return SFErrorCode.SUCCESS.setMessage(null);
    }

    private static SFErrorCode nativeCode(int ret) {
        SFErrorCode code;
        switch (ret) {
            case -6001:
                code = SFErrorCode.SDK_NOT_INIT;
                break;
            case -6002:
                code = SFErrorCode.LOAD_MODEL_ERROR;
                break;
            case -6003:
                code = SFErrorCode.PARAM_ERROR;
                break;
            case -6004:
                code = SFErrorCode.IMAGE_ERROR;
                break;
            case -6005:
                code = SFErrorCode.DETECT_HAND;
                break;
            case -6006:
                code = SFErrorCode.DETECT_BAG;
                break;
            case -6007:
                code = SFErrorCode.DETECT_BLANK;
                break;
            default:
                code = SFErrorCode.UNKNOWN;
        }
        return code.setCode(ret).setMessage(null);
    }

    @Override
    public SFErrorCode feedback(SFRecognizedResult result, SFProductInfo product) {
        if (result == null || result.nativeResult == null || result.nativeResult.features == null
                || product == null || TextUtils.isEmpty(product.getCode())) {
            return SFErrorCode.PARAM_ERROR.setMessage(null);
        }
        if (!api().SFIsInitSuccess()) {
            return SFErrorCode.SDK_NOT_INIT.setMessage(null);
        }
        worker.execute(() -> learn(result, product));
        return SFErrorCode.SUCCESS.setMessage(null);
    }

    /**
     * The engine learns the picked product's feature (stored through the callback) and the product
     * moves to the front of the recent SKUs; the tray image is kept encrypted under the product's
     * image folder for re-extraction, and the task and image are recorded for upload.
     */
    private void learn(SFRecognizedResult result, SFProductInfo product) {
        NativeRecognizedProduct chosen = new NativeRecognizedProduct();
        chosen.code = product.getCode();
        chosen.name = product.getName();
        int ret = api().SFFeedback(result.nativeResult.features, result.nativeResult.boxes,
                new NativeRecognizedProduct[]{chosen}, null, result.requestId, new long[1]);
        if (ret != 0) {
            LogUtils.print("feedback failed:" + ret + ", code:" + product.getCode());
            return;
        }
        FeatureDatabase db = FeatureDatabase.getInstance(context);
        ArrayList<String> recent = db.getRecentSkus();
        if (recent == null) {
            recent = new ArrayList<>();
        }
        recent.remove(product.getCode());
        recent.add(0, product.getCode());
        db.saveRecentSkus(recent);
        try {
            String imagePath = null;
            if (result.featureImage != null) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                result.featureImage.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                ImageFileUtils.encryptFile(jpeg.toByteArray(),
                        new File(SFConstant.getImageDir() + product.getCode(), System.currentTimeMillis() + ".sfjpg"));
                File upload = new File(UploadUtils.getImageFilePath(result.requestId));
                upload.getParentFile().mkdirs();
                Files.write(upload.toPath(), jpeg.toByteArray());
                imagePath = upload.getAbsolutePath();
                UploadDataManager.getInstance(context).updateFreshImageDB(
                        withDevice(new UploadImageBean(result.requestId, product.getCode(), product.getName(), imagePath)));
            }
            List<MatchResult> matches = result.getMatchResults();
            List<FreshTaskVM.EvalProduct> candidates = new ArrayList<>();
            int rank = -1;
            for (int i = 0; i < matches.size(); i++) {
                FreshTaskVM.EvalProduct candidate = new FreshTaskVM.EvalProduct();
                candidate.setCode(matches.get(i).code);
                candidate.setName(matches.get(i).name);
                candidate.setPlu(matches.get(i).code);
                candidate.setConfidence(matches.get(i).score);
                candidates.add(candidate);
                if (rank < 0 && product.getCode().equals(matches.get(i).code)) {
                    rank = i;
                }
            }
            FreshTaskVM.EvalResult evalResult = new FreshTaskVM.EvalResult();
            evalResult.setCandidates(candidates);
            FreshTaskVM.GroundTruth truth = new FreshTaskVM.GroundTruth();
            truth.setCode(product.getCode());
            truth.setName(product.getName());
            truth.setPlu(product.getCode());
            truth.setRequestId(result.requestId);
            UploadTaskBean task = withDevice(new UploadTaskBean());
            task.setRequestId(result.requestId);
            task.setCode(product.getCode());
            task.setName(product.getName());
            task.setPlu(product.getCode());
            task.setImagePath(imagePath);
            task.setEvalResult(evalResult);
            task.setGroundTruth(truth);
            task.setFeedbackType(matches.isEmpty() ? FreshTaskFeedbackType.FIRST
                    : rank >= 0 ? FreshTaskFeedbackType.RECOGNIZE : FreshTaskFeedbackType.SEARCH);
            task.setCandidateCount(matches.size());
            task.setTotal(1);
            task.setTopK(rank);
            task.setTop1(rank == 0 ? 1 : 0);
            task.setTop5(rank >= 0 && rank < 5 ? 1 : 0);
            UploadDataManager.getInstance(context).updateFreshTaskDB(task);
        } catch (Exception e) {
            LogUtils.print("feedback record failed:" + e.getMessage());
        }
    }

    private <T extends SFBaseEntity> T withDevice(T entity) {
        entity.setProductNo(productNo);
        entity.setProductVersion(appInfo == null ? null : appInfo.version);
        entity.setDeviceNo(getDeviceId());
        entity.setLicenseNo(ImageProc.getLicenseNo(context));
        entity.setStoreNo(ImageProc.getStoreNo(context));
        return entity;
    }

    /**
     * The products go to the engine as "code TAB name" lines.
     */
    @Override
    public SFErrorCode matchProductNameWithBasicModel(List<SFProductInfo> products) {
        if (products == null || products.isEmpty()) {
            return SFErrorCode.PARAM_ERROR.setMessage(null);
        }
        SFRecognitionApi api = api();
        if (!api.SFIsInitSuccess()) {
            return SFErrorCode.SDK_NOT_INIT.setMessage(null);
        }
        StringBuilder lines = new StringBuilder();
        for (SFProductInfo product : products) {
            if (product != null && !TextUtils.isEmpty(product.getCode()) && !TextUtils.isEmpty(product.getName())) {
                lines.append(product.getCode()).append('\t').append(product.getName().replaceAll("\\s", " ")).append('\n');
            }
        }
        String modelPath = param.algoModelFilePath;
        worker.execute(() -> {
            FeatureDatabase.getInstance(context).removeBasicLabelSkus();
            api.SFClearBasicLabel2SkuRelation();
            LogUtils.print("basic model labels matched:" + api.SFMatchProductNameWithBasicModel(lines.toString(), modelPath));
        });
        return SFErrorCode.SUCCESS.setMessage(null);
    }

    @Override
    public void release() {
        if (upgradeConnection != null) {
            try {
                if (upgradeService != null) {
                    upgradeService.stopExtract();
                }
            } catch (Exception e) {
                LogUtils.print("model upgrade service stop failed:" + e.getMessage());
            }
            context.unbindService(upgradeConnection);
            upgradeConnection = null;
            upgradeService = null;
        }
        api().release();
    }

    @Override
    public SFAiFreshParam getParam() {
        return param;
    }

    @Override
    public ArrayList<String> getAllProductFeatureCode() {
        return new ArrayList<>(FeatureDatabase.getInstance(context).groupFeaturesByCode().keySet());
    }

    @Override
    public void setProductNo(String productNo) {
        this.productNo = TextUtils.isEmpty(productNo) ? PRODUCT_NO : productNo;
    }

    @Override
    public void setTrial(boolean trial) {
        this.trial = trial;
    }

    /**
     * The bitmap is a stored tray image, already cropped, so it goes to the engine whole.
     */
    @Override
    public int getFeature(Bitmap bitmap, ProductFeature feature) {
        if (bitmap == null || feature == null) {
            return -6003;
        }
        SFRecognitionApi api = api();
        if (!api.SFIsInitSuccess()) {
            return -6001;
        }
        Mat mat = new Mat();
        NativeRecognizedResult recognized = new NativeRecognizedResult();
        int ret;
        try {
            Utils.bitmapToMat(bitmap, mat);
            ret = api.SFGetFeature(mat.getNativeObjAddr(), recognized);
        } finally {
            mat.release();
        }
        if (ret == 0) {
            feature.setFeature(recognized.features);
            feature.setFeatureId(newFeatureId());
            feature.setTimeStamp(System.currentTimeMillis());
        }
        return ret;
    }

    @Override
    public String getDeviceId() {
        return ImageProc.getDeviceTag(context);
    }

    @Override
    public void collectExceptionTask(ExceptionTaskBean task) {
        UploadDataManager.getInstance(context).updateExceptionTaskDB(task);
    }

    /**
     * Feature ids grow with time (ms × 1000), so the newest features have the highest ids.
     */
    static synchronized long newFeatureId() {
        lastFeatureId = Math.max(System.currentTimeMillis() * 1000, lastFeatureId + 1);
        return lastFeatureId;
    }

    /**
     * The engine's way back to the feature database.
     */
    static class SFAiFreshSDKCallbackImplJNI {
        private final Context context;

        SFAiFreshSDKCallbackImplJNI(Context context) {
            this.context = context;
        }

        /**
         * All stored features, for SFLoadData.
         */
        ProductFeature[] onLoadFeatures() {
            FeatureDatabase db = FeatureDatabase.getInstance(context);
            return db.loadAllFeatures(db.getFeatureCount()).toArray(new ProductFeature[0]);
        }

        /**
         * Stores a feature the engine learned and returns its id.
         */
        long onFeatureAdded(String code, String name, float[] feature) {
            ProductFeature productFeature = new ProductFeature();
            productFeature.setFeatureId(newFeatureId());
            productFeature.setProductCode(code);
            productFeature.setName(name);
            productFeature.setFeature(feature);
            productFeature.setModelVersion(SFConstant.getNewestModelVersion());
            productFeature.setTimeStamp(System.currentTimeMillis());
            FeatureDatabase.getInstance(context).saveFeature(productFeature);
            return productFeature.getFeatureId();
        }

        void onBasicLabelSku(int label, String sku) {
            NativeLabel2Sku labelSku = new NativeLabel2Sku();
            labelSku.label = label;
            labelSku.sku = sku;
            FeatureDatabase.getInstance(context).saveBasicLabelSku(labelSku);
        }
    }
}
