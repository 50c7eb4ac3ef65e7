package com.mitator.recognition;

/**
 * Recognition thresholds the app sets before init, and the automatic data clean-up settings.
 */
public class SFAiFreshParam {
    /**
     * The best candidate must reach this similarity, or the result is empty.
     */
    public float compareThreshold;
    /**
     * Every candidate returned must reach this similarity.
     */
    public float baseThreshold;
    public SFAiDataAutoClearParam clearDataParam = new SFAiDataAutoClearParam();
}
