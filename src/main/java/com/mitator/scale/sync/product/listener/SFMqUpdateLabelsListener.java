package com.mitator.scale.sync.product.listener;

/**
 * The server asks for the online labels (synLabel).
 */
public interface SFMqUpdateLabelsListener {
    void onUpdateLabels(String message);
}
