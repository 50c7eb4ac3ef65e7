/*
 * Keeps the loss-prevention options fetched from the server in the private preferences file
 * fresh_saas_settings. getInstance builds a new object on each call from the application context,
 * so holding an activity context does not leak it. Every instance reads and writes the same file,
 * so a value set through one is seen by the others.
 */
package com.mitator.saas.fresh.sdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings fetched from the SaaS server and kept on the device.
 */
public class FreshSaasSettingsConfig {
    private final ProductLossConfigSetting productLossConfig;

    private FreshSaasSettingsConfig(Context context) {
        SharedPreferences preferences = context.getApplicationContext().getSharedPreferences("fresh_saas_settings", Context.MODE_PRIVATE);
        productLossConfig = new ProductLossConfigSetting(preferences);
    }

    public static FreshSaasSettingsConfig getInstance(Context context) {
        return new FreshSaasSettingsConfig(context);
    }

    public ProductLossConfigSetting getProductLossConfig() {
        return productLossConfig;
    }

    /**
     * The loss-prevention options as JSON; "" when the server has none.
     */
    public static class ProductLossConfigSetting {
        private final SharedPreferences preferences;

        ProductLossConfigSetting(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public String getProductLossConfig() {
            return preferences.getString("product_loss_config", "");
        }

        /**
         * apply makes the value readable at once and writes it to disk in the background. Storing
         * an empty string looks the same as having no options.
         */
        public void setProductLossConfig(String json) {
            preferences.edit().putString("product_loss_config", json).apply();
        }
    }
}
