/*
 * Background thread that fetches the store's "prevent_loss" product config through the SaaS
 * client, saves it as JSON in the settings config, and passes it to MqttManager's loss-prevention
 * listener. MqttManager starts one after each connect and on a "prevent_loss" productConfig
 * message, and this thread reads the manager's package-private fields.
 */
package com.mitator.scale.sync.product.mqtt;

import com.mitator.recognition.util.GsonUtils;
import com.mitator.saas.fresh.response.ProductLossConfig;
import com.mitator.scale.sync.product.log.SyncLogger;

class ProductLossConfigFetcher extends Thread {

    final MqttManager manager;

    ProductLossConfigFetcher(MqttManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        try {
            // initSaasClient reads serviceConfig, so without it the resulting exception ends up in
            // the catch below.
            if (manager.saasClient == null) {
                manager.initSaasClient();
            }

            ProductLossConfig productLossConfig = manager.saasClient.getProductConfig(
                    manager.serviceConfig.storeNo, "prevent_loss");
            // An empty string is stored when the server returns no config, and the listener still
            // receives null.
            if (productLossConfig == null) {
                //没有配置时清空
                manager.saasSettingsConfig.getProductLossConfig().setProductLossConfig("");
            } else {
                String json = GsonUtils.toJson(productLossConfig);
                manager.saasSettingsConfig.getProductLossConfig().setProductLossConfig(json);
            }
            if (manager.productPreventConfigListener != null) {
                manager.productPreventConfigListener.onConfigUpdated(productLossConfig);
            } else {
                SyncLogger.log("mq mgr process product loss listener is null");
            }
        } catch (Exception e) {
            SyncLogger.log("mq mgr process product loss exception:" + e.getMessage());
            if (manager.productPreventConfigListener != null) {
                manager.productPreventConfigListener.onConfigFailed(e.getMessage());
            }
        }
    }
}
