package com.mitator.recognition;

import android.graphics.Bitmap;

import com.mitator.recognition.db.bean.ProductFeature;
import com.mitator.recognition.online.upload.bean.ExceptionTaskBean;

import java.util.ArrayList;

/**
 * The SDK's own side of the manager: its services, re-extraction and loss prevention use it.
 */
public abstract class SFAiUpdateManager extends SFAiFreshManager {
    /**
     * true: the expired-data clean-up runs hourly; false: daily.
     */
    public static boolean UseNewDeleteFileStrategy = false;

    /**
     * The parameters in use, an SFAiFreshSDKParam, with defaults before init.
     */
    public abstract SFAiFreshParam getParam();

    public abstract ArrayList<String> getAllProductFeatureCode();

    public abstract void setProductNo(String productNo);

    public abstract void setTrial(boolean trial);

    /**
     * Extracts the feature of a stored product image into feature; 0 on success.
     */
    public abstract int getFeature(Bitmap bitmap, ProductFeature feature);

    public abstract String getDeviceId();

    public abstract void collectExceptionTask(ExceptionTaskBean task);
}
