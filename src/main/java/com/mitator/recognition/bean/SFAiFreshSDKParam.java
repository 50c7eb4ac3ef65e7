package com.mitator.recognition.bean;

import com.mitator.recognition.SFAiFreshParam;

/**
 * The parameters handed to the native engine: the app's thresholds plus the sample size the tray
 * image is brought to and the model files.
 */
public class SFAiFreshSDKParam extends SFAiFreshParam {
    public int sampleWidth = 640;
    public int sampleHeight = 480;
    public String algoModelFilePath;
    public String snacksModelFilePath;
    public String customizedModelFilePath;

    @Override
    public String toString() {
        return "SFAiFreshSDKParam{compareThreshold=" + compareThreshold + ", baseThreshold=" + baseThreshold
                + ", sampleWidth=" + sampleWidth + ", sampleHeight=" + sampleHeight
                + ", algoModelFilePath=" + algoModelFilePath + ", snacksModelFilePath=" + snacksModelFilePath
                + ", customizedModelFilePath=" + customizedModelFilePath + "}";
    }
}
