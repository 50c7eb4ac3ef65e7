package com.mitator.scale.sync.product.listener;

import com.mitator.saas.fresh.response.ProductLossConfig;

/**
 * Loss-prevention config fetched (null when the server has none) or the fetch failed.
 */
public interface SFMqProductPreventConfigListener {
    void onConfigUpdated(ProductLossConfig config);
    void onConfigFailed(String message);
}
