package com.mitator.scale.sync.product.listener;

/**
 * The server asks for an app version update (upgradeversion).
 */
public interface SFMqUpdateVersionListener {
    void onUpdateVersion(String message);
}
