package com.mitator.scale.sync.product;

/**
 * Product sync switches of SFMqServiceConfig. updateProductOnConnect asks for one full pull on
 * the next successful connect; MqttManager clears it after that pull.
 */
public class SFProductSyncConfig {
    public boolean open;
    public boolean updateProductOnConnect = true;

    @Override
    public String toString() {
        return "{open=" + open + ", updateProductOnConnect=" + updateProductOnConnect + "}";
    }
}
