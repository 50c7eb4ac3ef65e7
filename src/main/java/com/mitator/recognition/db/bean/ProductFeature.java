/*
 * A plain mutable record of one stored product feature. Every field has a getter and setter with
 * no checks, so whoever fills the object decides what it holds, including nulls.
 */
package com.mitator.recognition.db.bean;

/**
 * One learned feature of a product: 128 floats, the model version that made it and when (epoch ms).
 */
public class ProductFeature {
    private long featureId;
    private String productCode;
    private String name;
    private String modelVersion;
    /**
     * The array is stored and returned as the same reference, not copied, so a change made to the
     * array from getFeature also changes this object.
     */
    private float[] feature;
    private long timeStamp;

    public long getFeatureId() {
        return featureId;
    }

    public void setFeatureId(long featureId) {
        this.featureId = featureId;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModelVersion() {
        return modelVersion;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public float[] getFeature() {
        return feature;
    }

    public void setFeature(float[] feature) {
        this.feature = feature;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        // Leaves out the feature array, so the text stays short whatever the feature's length.
        return "ProductFeature{featureId=" + featureId + ", productCode=" + productCode + ", name=" + name
                + ", modelVersion=" + modelVersion + ", timeStamp=" + timeStamp + "}";
    }
}
