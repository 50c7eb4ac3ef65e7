package com.mitator.scale.sync.product;

import android.text.TextUtils;

/**
 * What MqttManager.init needs: the store and licence the topics are built from, and the app
 * credential for the SaaS token.
 */
public class SFMqServiceConfig {
    public String storeNo;
    public String licenseNo;
    public String appAuth;

    public SFProductSyncConfig productSyncConfig = new SFProductSyncConfig();
    public SFProductLossPreventConfig productLossPreventConfig = new SFProductLossPreventConfig();

    public boolean isParamInvalid() {
        return TextUtils.isEmpty(storeNo) || TextUtils.isEmpty(licenseNo) || TextUtils.isEmpty(appAuth)
                || productSyncConfig == null || productLossPreventConfig == null;
    }

    /**
     * Logged by MqttManager, so the credential is left out.
     */
    @Override
    public String toString() {
        return "SFMqServiceConfig{storeNo=" + storeNo + ", licenseNo=" + licenseNo
                + ", productSyncConfig=" + productSyncConfig
                + ", productLossPreventConfig=" + productLossPreventConfig + "}";
    }
}
