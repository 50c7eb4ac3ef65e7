package com.mitator.scale.sync.product.listener;

/**
 * Feature-image products: show back (synFeatureProducts), upload (uploadFeatureProducts), update (updateFeatureProducts).
 */
public interface SFMqUpdateImageFeaturesListener {
    void onSynFeatureProducts(String message);
    void onUploadFeatureProducts(String message);
    void onUpdateFeatureProducts(String message);
}
