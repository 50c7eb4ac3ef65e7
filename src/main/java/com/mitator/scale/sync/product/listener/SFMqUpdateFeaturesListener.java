package com.mitator.scale.sync.product.listener;

/**
 * The server asks for a learning-data sync (syncFeatures).
 */
public interface SFMqUpdateFeaturesListener {
    void onUpdateFeatures(String message);
}
