package com.mitator.scale.sync.product;

/**
 * Loss-prevention switch of SFMqServiceConfig: when open, the config is fetched on every connect
 * and on each prevent_loss message.
 */
public class SFProductLossPreventConfig {
    public boolean open;

    @Override
    public String toString() {
        return "{open=" + open + "}";
    }
}
