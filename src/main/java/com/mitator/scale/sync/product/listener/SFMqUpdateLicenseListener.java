package com.mitator.scale.sync.product.listener;

/**
 * The scale is unbound from its licence (unBind).
 */
public interface SFMqUpdateLicenseListener {
    void onUpdateLicense(String message);
}
