package com.mitator.recognition;

import android.content.Context;
import android.graphics.Bitmap;

import com.mitator.recognition.bean.CropPoints;
import com.mitator.recognition.bean.SFActiveInfo;
import com.mitator.recognition.bean.SFAppInfo;
import com.mitator.recognition.bean.SFProductInfo;
import com.mitator.recognition.bean.SFRecognizedResult;
import com.mitator.recognition.config.SFFields;

import java.util.List;

/**
 * The recognition SDK as the app sees it. The licence comes first: checkLicense or activeDevice must
 * succeed, and init refuses while the device holds no valid licence.
 */
public abstract class SFAiFreshManager {
    private static SFAiFreshManager instance;

    /**
     * One instance per process, kept on the application context.
     */
    public static synchronized SFAiFreshManager getInstance(Context context) {
        if (instance == null) {
            SFFields.context = context.getApplicationContext();
            instance = new SFAiFreshManagerImpl(SFFields.context);
        }
        return instance;
    }

    public abstract SFErrorCode setAppAuth(String appAuth);

    public abstract void setAppInfo(SFAppInfo appInfo);

    public abstract SFErrorCode checkLicense();

    public abstract SFErrorCode activeDevice(SFActiveInfo activeInfo);

    public abstract SFErrorCode init(SFAiFreshParam param);

    public abstract SFErrorCode setCropPoints(CropPoints cropPoints);

    /**
     * Fills result with at most topN candidates, best first.
     */
    public abstract SFErrorCode recognize(Bitmap bitmap, int topN, SFRecognizedResult result);

    /**
     * Learns the product the operator picked for a recognized tray, in the background.
     */
    public abstract SFErrorCode feedback(SFRecognizedResult result, SFProductInfo product);

    /**
     * Ties the basic model's labels to the store's products by name, in the background.
     */
    public abstract SFErrorCode matchProductNameWithBasicModel(List<SFProductInfo> products);

    public abstract void release();
}
