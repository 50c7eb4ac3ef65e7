/*
 * Receives the outcomes of the two sync directions: uploading the products succeeded or failed,
 * and a received product list or its error.
 */
package com.mitator.scale.sync.product.listener;

import com.mitator.saas.fresh.domain.commodity.CommodityResp;

import java.util.List;

/**
 * Product sync results; called on MqttManager's worker threads.
 */
public interface SFMqProductSyncListener {
    void onProductUploadSuccess();
    void onProductUploadError(Throwable throwable);
    void onProductReceived(List<CommodityResp> products);
    void onProductReceivedError(Throwable throwable);
}
